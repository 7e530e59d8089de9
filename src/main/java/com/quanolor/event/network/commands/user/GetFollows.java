/*
 * Loads the users that a user follows, or the users following them, and syncs that list into the
 * local users table. executeOnline fetches users/{id}/follows or users/{id}/followers and upserts
 * each returned user stamped with the inherited timestamp. It then clears is_friend (follows) or
 * is_friend_me (followers) on rows with an older timestamp whose id is not in the returned list.
 * Both writes run under ThreadPoolService.friendsLock; afterwards friend statistics are recomputed
 * and one change notification is sent.
 */
package com.quanolor.event.network.commands.user;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.ThreadPoolService;
import com.quanolor.event.network.commands.util.FriendsUtil;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command for loading followed or followers (fans) by the given user.
 * 
 */
public class GetFollows extends JsonServiceCommand {

	/**
	 * True loads followers, false loads followed users; the flag picks both the path segment and
	 * the column that gets cleared.
	 */
	private boolean followers;

	private final ResultReceiver result;
	private final long userId;
	private static final Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user")
			.buildUpon().appendQueryParameter("tryToUpdate", "1").build();
	/**
	 * The same users/user URI with tryToUpdate=1 plus a skipnotify fragment. The writes go through
	 * it, and the single notifyChange at the end uses URI_USERS.
	 */
	private static final Uri URI_USERS_NO_NOTIFY = Uri
			.withAppendedPath(GlomperStore.CONTENT_URI, "users/user").buildUpon()
			.fragment("skipnotify")
			.appendQueryParameter("tryToUpdate", "1").build();
	
	/**
	 * Creates the command for the given user.
	 * 
	 * @param userId
	 */
	public GetFollows(long userId, boolean followers, ResultReceiver result) {
		this.userId = userId;
		this.result = result;
		this.followers = followers;
	}

	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());
		sendResult(result, RESULT_OK);
	}

	@Override
	protected void executeOnline(Context context) {

		long stime = System.currentTimeMillis();
		boolean success = true;

		Uri.Builder builder = getUriBuilder(context);
		builder.appendPath("users");
		builder.appendPath(Long.toString(userId));
		builder.appendPath(followers ? "followers" : "follows");

		final String url = builder.build().toString();
		log.d("GetFollows: load user info from %s", url);

		try {
			log.d("Users Command: Get: start");
			JSONArray result = getJsonArray(new HttpGet(url));
			log.d("GetFollows: response %s", result);
			ContentResolver resolver = context.getContentResolver();
			
			JsonParserHelper.UserList followIds = JsonParserHelper.toIdsString(result, null);
			final ContentValues[] friendsValues = getFriends(result);
			
			ContentValues values = new ContentValues();
			if(followers){
				values.put("is_friend_me", 0);
			}else{
				values.put("is_friend", 0);
			}
			values.put("timestamp", timestamp);
			
			// The lock covers only the two writes and is released in finally, so a failed insert
			// or update still frees it.
			ThreadPoolService.friendsLock.lock();
			try{
				resolver.bulkInsert(URI_USERS_NO_NOTIFY, friendsValues);
				// Rows just inserted carry the current timestamp, so "timestamp < ?" leaves them
				// alone. A null id list is bound as an empty string.
				resolver.update(URI_USERS_NO_NOTIFY, values, "timestamp < ? and _id not in(?)", new String [] {Long.toString(timestamp), followIds.ids==null?"":followIds.ids});
				long stime2 = System.currentTimeMillis();
			}finally{
				ThreadPoolService.friendsLock.unlock();
			}

			log.d("Users Command: Get: end");
			log.d("FriendsUtil: start from Follows");
			FriendsUtil.calculateStatistics(context);
			// The notification comes after the statistics, so observers read recalculated data.
			resolver.notifyChange(URI_USERS, null);
		} catch (Exception e) {
			success = false;
			log.e(e, "GetFollows: cannot load user %d info", userId);
		} finally {
			log.d("GetFollows - Elapsed %s millis [%d]", System.currentTimeMillis() - stime, Thread
					.currentThread().getId());
			
			sendResult(result, success?RESULT_OK:RESULT_EXCEPTION);
		}

	}

	private ContentValues[] getFriends(
			final JSONArray response) throws JSONException {
		final int size = response.length();
		ContentValues [] friendsValues = new ContentValues[size];
		for(int i=0;i<size;i++){
			JSONObject friendJsonObject = response.getJSONObject(i);
			// Each user object becomes one row stamped with this command's timestamp; the
			// stale-row update relies on that stamp.
			friendsValues[i] = JsonParserHelper.buildUserContentValues(friendJsonObject, timestamp);
		}
		return friendsValues;
	}

	@SuppressWarnings("unused")
	@Override
	protected String getApiPath() {
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(userId);
		dest.writeInt(followers?1:0);
		dest.writeParcelable(result, flags);
	}
	
	public static final Parcelable.Creator<GetFollows> CREATOR = new Parcelable.Creator<GetFollows>() {
		@Override
		public GetFollows[] newArray(int size) {
			return new GetFollows[size];
		}

		@Override
		public GetFollows createFromParcel(Parcel source) {
			// Reads back in writeToParcel's order; any positive int counts as followers.
			return new GetFollows(source.readLong(), source.readInt()>0,
					(ResultReceiver) source.readParcelable(GetFollows.class.getClassLoader()));
		}
	};
}
