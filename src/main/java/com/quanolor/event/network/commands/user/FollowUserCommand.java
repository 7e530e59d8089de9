/*
 * Sends a follow or unfollow request for one user and mirrors the outcome in the local store.
 * executeOnline posts to users/{id}/follow or users/{id}/unfollow. It then rewrites the
 * comma-separated user_ids of the "follows" group through setFollowIds, sets is_friend and the
 * inherited timestamp on the user row, and recomputes friend data with FriendsUtil. Last, it adds
 * or removes the friends/friend row for the logged-in user. The receiver gets the user id and a
 * follow flag giving the state the user ends up in.
 */
package com.quanolor.event.network.commands.user;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.FriendsUtil;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;

import java.util.StringTokenizer;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * Follows activity command: follow or unfollow given user.
 * 
 */
public class FollowUserCommand extends JsonServiceCommand {

	/**
	 * The online path sends to this receiver directly in its finally block.
	 */
	private final ResultReceiver result;

	private final long userId;
	/**
	 * True to follow, false to unfollow; it picks the URL segment, the edit made to the group list
	 * and the stored is_friend value.
	 */
	private final boolean follow;
	public static final String FOLLOW_USER_ID = "user_id";
	public static final String FOLLOW_EXTRA = "follow";

	public FollowUserCommand(long userId, boolean follow, ResultReceiver result) {
		this.userId = userId;
		this.result = result;
		this.follow = follow;
	}

	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());
		Bundle resultData = new Bundle();
		resultData.putBoolean("offline", true);
		// Nothing is sent to the server, yet RESULT_OK is reported with offline=true and the
		// follow flag set back to the state before the request.
		resultData.putBoolean(FOLLOW_EXTRA, !follow);
		resultData.putLong(FOLLOW_USER_ID, userId);
		sendResult(result, RESULT_OK, resultData);
	}

	@Override
	protected void executeOnline(Context context) {
		long stime = System.currentTimeMillis();
		boolean success = true;

		Uri.Builder builder = getUriBuilder(context);
		builder.appendPath("users");
		builder.appendPath(Long.toString(userId));
		if (follow) {
			builder.appendPath("follow");
		} else {
			builder.appendPath("unfollow");
		}

		final String url = builder.build().toString();
		log.d("follow %s user uri %s ", String.valueOf(follow), url);

		try {
			log.d("Users Command: Follow: id=%d start", userId);
			// This local JSONObject shadows the result field only inside the try block, so the
			// finally block below still sends to the receiver. A response without a "user" object
			// throws, and the command then counts as failed.
			JSONObject result = getJsonObject(new HttpPost(url));
			JSONObject user = result.getJSONObject("user");
			log.d("user %d followed %s: %s", userId, String.valueOf(follow), user);
			ContentResolver resolver = context.getContentResolver();

			/** update groups and friends */
			Cursor cursor = resolver.query(Uri.withAppendedPath(GlomperStore.CONTENT_URI, "groups"), null,
					"name='follows'", null, null);
			// If no "follows" group row exists, this stays null and setFollowIds treats it as an
			// empty list.
			String followsIds = null;
			if (cursor.moveToFirst()) {
				followsIds = cursor.getString(cursor.getColumnIndex("user_ids"));
			}
			cursor.close();

			followsIds = setFollowIds(followsIds);
			ContentValues values = new ContentValues();
			values.put("user_ids", followsIds);
			resolver.update(Uri.withAppendedPath(GlomperStore.CONTENT_URI, "groups"), values, "name='follows'",
					null);
			values.clear();
			
			values.put("is_friend", follow?1:0);
			values.put("timestamp", timestamp);
			
			resolver.update(GlomperStore.contentUri("users/user", userId), values, null, null);

			FriendsUtil.calculateAndSaveOnly(context);
			resolver.notifyChange(GlomperStore.contentUri("users/user"), null);

			log.d("Users Command: Follow: id=%d end", userId);

			if (follow) {
				values.clear();
				// On follow, a row pairing the logged-in user with the target is inserted. On
				// unfollow, that user's friend rows whose friend_id equals the target are deleted.
				values.put("user_id", Storage.getUserLongId(context));
				values.put("friend_id", userId);
				resolver
						.insert(GlomperStore.noNotifyUriTryToUpdate("friends/friend"), values);
			} else {
				resolver.delete(GlomperStore.contentUri("friends/friend", Storage.getUserLongId(context)),
						"friend_id = " + userId, null);
			}

		} catch (Exception e) {
			// Network, JSON and store failures all land here; store writes made before the throw
			// are kept.
			success = false;
			log.e(e, "cannot follow %s user %d", String.valueOf(follow), userId);
		} finally {
			log.d("Follow %s user - Elapsed %s millis [%d]", String.valueOf(follow),
					System.currentTimeMillis() - stime, Thread.currentThread().getId());
			Bundle resultData = new Bundle();
			// On success the flag echoes follow; on failure it holds the opposite, which is the
			// state before the request.
			resultData.putBoolean(FOLLOW_EXTRA, success?follow: !follow);
			resultData.putLong(FOLLOW_USER_ID, userId);
			result.send(success ? RESULT_OK : RESULT_EXCEPTION, resultData);
		}
	}

	/**
	 * Returns the list with userId added on follow or removed on unfollow. With userId 7: follow
	 * on "3,9" gives "3,9,7", follow on "3,7" returns it unchanged, and unfollow on "3,7,9" gives
	 * "3,9". Follow on null or "" gives "7", while unfollow returns null or "" as given.
	 */
	private String setFollowIds(String followsIds) {
		String userIdStr = String.valueOf(userId);
		StringBuilder followsString = new StringBuilder();
		if (follow) {
			if (TextUtils.isEmpty(followsIds)) {
				return userIdStr;
			}
			StringTokenizer tokenizer = new StringTokenizer(followsIds, ",");
			boolean contains = false;
			while (tokenizer.hasMoreTokens()) {
				final String token = tokenizer.nextToken();
				if (token.equals(userIdStr)) {
					contains = true;
					break;
				}
			}
			if (contains) {
				return followsIds;
			}
			followsString.append(followsIds);
			followsString.append(",");
			followsString.append(userIdStr);
		} else {
			if (TextUtils.isEmpty(followsIds)) {
				return followsIds;
			}
			StringTokenizer tokenizer = new StringTokenizer(followsIds, ",");
			while (tokenizer.hasMoreTokens()) {
				final String token = tokenizer.nextToken();
				// Every token equal to the id is dropped, and commas go only between kept tokens,
				// so the result never starts or ends with one.
				if (!token.equals(userIdStr)) {
					if (followsString.length() > 0) {
						followsString.append(",");
					}
					followsString.append(token);
				}
			}
		}
		return followsString.toString();
	}

	@SuppressWarnings("unused")
	@Override
	protected String getApiPath() {
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(userId);
		dest.writeInt(follow ? 1 : 0);
		dest.writeParcelable(result, flags);
	}

	public static final Parcelable.Creator<FollowUserCommand> CREATOR = new Parcelable.Creator<FollowUserCommand>() {
		@Override
		public FollowUserCommand[] newArray(int size) {
			return new FollowUserCommand[size];
		}

		@Override
		public FollowUserCommand createFromParcel(Parcel source) {
			// Reads back in writeToParcel's order: the id, follow stored as 1 or 0, then the
			// receiver.
			return new FollowUserCommand(source.readLong(), source.readInt() == 1,
					(ResultReceiver) source.readParcelable(FollowUserCommand.class
							.getClassLoader()));
		}
	};
}
