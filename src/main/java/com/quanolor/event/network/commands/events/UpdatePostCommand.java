/*
 * Sends one edit or deletion of a post to the server and, once the server confirms it, mirrors the
 * change into the local content provider. The fields hold the whole command; writeToParcel and
 * CREATOR write and read them in the same order so the command can be passed as a Parcelable.
 * executeOnline maps the local post to its remote id, builds a one-element "events" JSON array,
 * posts it, and calls updateDb only when the first returned id entry reports processed. The result
 * receiver is told the outcome on every path. A kind of -1, a time of 0 and a placeId of 0 or less
 * mean "not set" throughout.
 */
package com.quanolor.event.network.commands.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.quanolor.event.Utils;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;
import com.quanolor.event.store.Storage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePostCommand extends JsonServiceCommand {
	
	// kind, name, text, edit
	public UpdatePostCommand(long localPostId, int kind, String name, String text, ResultReceiver result) {
		this.kind = kind;
		this.localPostId = localPostId;
		this.result = result;
		this.name = name;
		this.text = text;
		// startTime, endTime and placeId stay 0 and users stays null, so the request carries no
		// dates, place or invite data, and kind stays -1.
		this.delete = false;
	}

	// name, text, edit; only name and text are kept
	public UpdatePostCommand(long localPostId, String name, String text, long startTime, long endTime, long placeId,
			List<Long> users, ResultReceiver result) {
		this.localPostId = localPostId;
		this.result = result;
		this.name = name;
		this.text = text;
		this.delete = false;
	}

	// delete / edit
	public UpdatePostCommand(long localPostId, boolean delete, ResultReceiver result) {
		this.localPostId = localPostId;
		this.result = result;
		// With name and text null, JSONObject.put removes those keys, so a delete request sends
		// neither field.
		this.name = null;
		this.text = null;
		this.delete = delete;
	}
	
	public UpdatePostCommand(long localPostId, int kind, String name, String text, 
			boolean delete, long startTime, long endTime, long placeId, String placeName, ArrayList<Long> users, 
			boolean myStatus,
			ResultReceiver result) {

		this.localPostId = localPostId;
		this.name = name;
		this.text = text;
		this.delete = delete;
		this.startTime = startTime;
		this.endTime = endTime;
		this.placeId = placeId;
		this.placeName = placeName;
		this.users = users;
		this.result = result;
		this.myStatus = myStatus;
		this.kind = kind;
	}
	
	public static final Parcelable.Creator<UpdatePostCommand> CREATOR = new Parcelable.Creator<UpdatePostCommand>() {

		public UpdatePostCommand createFromParcel(Parcel in) {
			final long localPostId = in.readLong();
			final String name = in.readString();
			final String text = in.readString();
			// Booleans travel as ints 1/0 and must be decoded in the same order writeToParcel
			// used.
			final boolean delete = (in.readInt() == 1) ? true : false;			
			final int kind = in.readInt();
			final long startTime = in.readLong();
			final long endTime = in.readLong();
			final long placeId = in.readLong();
			final String placeName = in.readString();
			// Must stay at this position to match writeSerializable in writeToParcel; reading out
			// of order would misalign every later field.
			ArrayList<Long> users = (ArrayList<Long>)in.readSerializable();
			final boolean myStatus = (in.readInt() == 1) ? true : false;
			final ResultReceiver result = in.readParcelable(CreatePostCommand.class.getClassLoader());
			
			return new UpdatePostCommand(localPostId, kind, name, text, delete, startTime, endTime, placeId, placeName, users, myStatus, result);
		}

		public UpdatePostCommand[] newArray(int size) {
			return new UpdatePostCommand[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.localPostId);
		dest.writeString(this.name);
		dest.writeString(this.text);
		dest.writeInt(this.delete ? 1 : 0);
		dest.writeInt(kind);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
		dest.writeLong(placeId);
		dest.writeString(placeName);
		dest.writeSerializable(users);
		dest.writeInt(myStatus ? 1 : 0);
		dest.writeParcelable(this.result, flags);
	}

	@Override
	protected void executeOnline(Context context) {
		// A null here means the local post is unknown, so the command fails before any network
		// call.
		LocalProviderManager.PostInfo pinfo = LocalProviderManager.getPostInfoById(context, localPostId);
		if(pinfo == null) {
			result.send(RESULT_EXCEPTION, null);
			return;
		}
		int code = RESULT_OK;

		final long myId = Storage.getUserLongId(context);
		// Formats epoch milliseconds in the device's default time zone, with a numeric zone offset
		// such as +0200.
		final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		
		Uri.Builder request = getUriBuilder(context);
		request.appendPath("posts").appendPath("update");
		String uri = request.build().toString();
		String requestBody = null;
		JSONObject json, postObj;
		try {
			postObj = new JSONObject();
			postObj.put("id", pinfo.remoteId);
			postObj.put("name", name);
			postObj.put("text", text);
			if(kind != -1) { postObj.put("kind", kind); }
			postObj.put("mark_deleted", delete);
			if(startTime != 0) {
				postObj.put("start_date", sdfDate.format(startTime));
			}
			if(endTime != 0) {
				postObj.put("end_date", sdfDate.format(endTime));
			}
			// A positive placeId sends the id; otherwise a non-empty placeName sends an explicit
			// null id plus free text; with neither, no place keys are sent.
			if(placeId > 0) {
				postObj.put("place_id", placeId);
			} else {
				if(!TextUtils.isEmpty(placeName)) {
					postObj.put("place_id", JSONObject.NULL);
					postObj.put("place_string", placeName);
				}
			}
			
			json = new JSONObject();
			// raw_data always carries the attendance flag, even when no users are attached.
			json.put("iWillAttend", myStatus);
			// Users are sent only with a start time and a non-empty list: a future start sends
			// them as invitations, a past start as checked-in ids.
			if(startTime != 0 && users != null && users.size() > 0) {
				if(Utils.isFuture(startTime)) {
					json.put("invites", new JSONArray(users));
					
					JSONArray usersA = new JSONArray();
					JSONObject currUser;
					
					// Example: users [5, 9] with myId 9 gives
					// [{user_id:5,state:0},{user_id:9,state:1}].
					for(long userId : users) {
						currUser = new JSONObject();
						currUser.put("user_id", userId);
						currUser.put("state", (userId == myId ? 1 : 0)); // the current user is marked as accepted
						usersA.put(currUser);
					}
					
					// This put replaces the plain id array stored under the same key above, so the
					// request carries the object form.
					json.put("invites", usersA);
				} else {
					json.put("checked_user_ids", new JSONArray(users));
				}
			}
			postObj.put("raw_data", json);

			json = new JSONObject();
			JSONArray posts = new JSONArray();
			posts.put(postObj);
			// The server takes a list of events; this command always sends exactly one.
			json.put("events", posts);
			requestBody = json.toString();			
		} catch(JSONException e) {
			e.printStackTrace();
			sendResult(result, RESULT_EXCEPTION);
			return;
		}

		try {
			log.d("%s req %s", getClass().getSimpleName(), requestBody);
						
			HttpPost httpPost = new HttpPost(uri);
			
			StringEntity body = new StringEntity(requestBody, "UTF-8");
			body.setContentType("application/json");
			httpPost.setEntity(body);

			json = getJsonObject(httpPost);
			log.d("%s response: %s", getClass().getSimpleName(), json);
			
			boolean remotePostProcessed = false;
			// isNull is true for a missing key as well as a JSON null, and optBoolean gives false
			// when "processed" is absent, so either case skips the local update.
			if(!json.isNull("ids")) {
				JSONArray ids = json.getJSONArray("ids");
				if(ids.length() > 0) {
					json = ids.getJSONObject(0);
					remotePostProcessed = json.optBoolean("processed");
				}
			}
			
			// When the server does not confirm, the local rows are left unchanged but code stays
			// RESULT_OK.
			if(remotePostProcessed) {
				updateDb(context, pinfo.remoteId, pinfo.originalId, pinfo.isEvent);				
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Network, HTTP, JSON parsing and provider errors all end here; finally then sends
			// exactly one result.
			code = RESULT_EXCEPTION;
		} finally {
			sendResult(result, code);		
		}
	}

	/**
	 * Deletion records a deleted-flag row and adjusts the parent post; an edit rewrites the post's
	 * columns. Both locate the post by its remote id.
	 */
	private void updateDb(Context context, long remotePostId, long originalId, boolean isEvent) {	
		if(delete) {
			ContentValues values = new ContentValues();
			values.put("post_id", remotePostId);
			values.put("is_deleted", 1);
			values.put("is_event", isEvent ? 1 : 0);
			context.getContentResolver().insert(GlomperStore.contentUri("stream/posts"), values);
			
			// originalId > 0 means the post hangs off another local post. That parent's
			// comments_count is lowered by one, e.g. 3 becomes 2; a count of 0 is left alone.
			if(originalId > 0L) {
				int commentsCount = 0;
				Cursor c = context.getContentResolver().query(GlomperStore.contentUri("stream/posts"), new String[] {"comments_count"},  "_id = " + originalId, null, null);
				if(c.moveToFirst()) { commentsCount = c.getInt(0); }
				c.close();
				
				if(commentsCount > 0) {
					commentsCount--;
					values.clear();
					values.put("comments_count", commentsCount);
					context.getContentResolver().update(GlomperStore.contentUri("stream/posts"), values, "_id = " + originalId, null);
				}
								
				values.clear();
				
				// Rebuilt after the count change so the parent's cached data reflects it.
				LocalProviderManager.rebuildPostCache(context, originalId);
			}
			
			// notify the view explicitly
			context.getContentResolver().notifyChange(GlomperStore.contentUri("stream/view"), null);
		} else {
			ContentValues values = new ContentValues();
			values.put("event_name", name);
			values.put("text", text);
			// A kind of -1 keeps whatever kind is already stored.
			if(kind != -1) { values.put("kind", kind); }
			// All date, place and user columns are written only when a start time exists. endTime
			// is written as given, even when it is 0.
			if(startTime > 0 ) {
				values.put("start_date", startTime);
				values.put("end_date", endTime);
				values.put("start_date_only", Utils.cutTime(startTime));
				values.put("end_date_only", Utils.cutTime(endTime));
				values.put("place_id", placeId);
				values.put("place_string", placeName);
				if(users != null) {
					// Matches the request's future/past split. Unlike the request, an empty list
					// is still written here, with a count of 0.
					if(Utils.isFuture(startTime)) {
						values.put("event_accepted_user_ids", JsonParserHelper.collectionToString(users));
						values.put("accepted_user_count", users.size());
					} else {
						values.put("event_checked_user_ids", JsonParserHelper.collectionToString(users));
						values.put("event_checked_user_count", users.size());
					}
				}
			}
			// Rows are matched by the server's post_id, not by the local _id used to look the post
			// up.
			context.getContentResolver().update(GlomperStore.contentUri("stream/posts"), values, "post_id = " + remotePostId, null);
		}
	}

	@Override
	protected void executeOffline(Context context) {
		// Offline mode changes nothing locally and still reports RESULT_OK.
		log.w("%s no offline support yet", getClass().getSimpleName());
		sendResult(result, RESULT_OK);
		return;
	}

	@Override
	protected String getApiPath() {
		// The endpoint path is appended in executeOnline instead.
		return null;
	}

	private final long localPostId;
	
	private final String name, text;
	private final boolean delete;
	/**
	 * Not final because the shorter constructors leave these at their defaults of 0, null and
	 * false.
	 */
	private long startTime, endTime, placeId;
	private String placeName;
	private ArrayList<Long> users;
	private boolean myStatus;
	
	/**
	 * -1 stays in place unless a constructor that takes kind assigns it.
	 */
	private int kind = -1;
	
	private final ResultReceiver result;

}
