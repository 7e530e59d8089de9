/*
 * Withdraws the current user's attendance and check-in for an event post. executeOnline posts the
 * post id, name and text with iWillAttend false to posts/update. When the server marks the first
 * returned id as processed, updateDb sets the local row's status to 2 and removes the user's id
 * from both the checked-in and accepted lists. The stream view is notified after any reply that
 * parses, and the receiver gets one result code per run. Offline, nothing is sent and RESULT_OK is
 * reported.
 */
package com.quanolor.event.network.commands.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnchekinPostCommand extends JsonServiceCommand {
	public static final Parcelable.Creator<UnchekinPostCommand> CREATOR = new Parcelable.Creator<UnchekinPostCommand>() {

		@Override
		public UnchekinPostCommand[] newArray(int size) {
			return new UnchekinPostCommand[size];
		}

		@Override
		public UnchekinPostCommand createFromParcel(Parcel source) {
			// Reads id, name, text and receiver in the same order writeToParcel writes them.
			return new UnchekinPostCommand(source.readLong(), source.readString(), source.readString(), 
					(ResultReceiver) source.readParcelable(CreatePostCommand.class.getClassLoader()));
		}
	};

	/**
	 * Sent as the event id and matched against post_id in the posts table, not against a local
	 * _id.
	 */
	private final long postId;
	private final ResultReceiver result;
	private final String name;
	private final String text;
	
	public UnchekinPostCommand(long postId, String name, String text, ResultReceiver result) {
		this.postId = postId;
		this.result = result;
		this.name = name;
		this.text = text;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(postId);
		dest.writeString(name);
		dest.writeString(text);
		dest.writeParcelable(result, flags);
	}

	@Override
	protected void executeOnline(Context context) {
		// Starts at RESULT_OK and drops to RESULT_EXCEPTION only when the request or reply
		// handling throws; an unprocessed reply still counts as OK.
		int resultCode = RESULT_OK;

		Uri.Builder builder = getUriBuilder(context);
		builder.appendPath("posts").appendPath("update");
		
		String url = builder.build().toString();
		JSONObject json = null;
		try {
			JSONObject event = new JSONObject();
			JSONObject raw = new JSONObject();
			raw.put("iWillAttend", false);
			event.put("raw_data", raw);
			event.put("id", postId);
			event.put("name", name);
			event.put("text", text);
			
			JSONObject data = new JSONObject();
			JSONArray events = new JSONArray();
			events.put(event);
			data.put("events", events);
			
			json = data;
		} catch(JSONException ex) {
			ex.printStackTrace();
			// Replies here and returns before the network step, so the finally below does not send
			// a second result.
			result.send(RESULT_EXCEPTION, null);
			return;
		}
		try {
			String strdata = json.toString();
			log.d("UnchekinPostCommand: request %s", url);
			log.d("UnchekinPostCommand: data %s", strdata);
			HttpPost post = new HttpPost(url);
			StringEntity entity = new StringEntity(strdata, HTTP.UTF_8);
			entity.setContentType("application/json");
			post.setEntity(entity);
			json = getJsonObject(post);
			log.d("UnchekinPostCommand response: %s", json);

			// Requires a non-empty ids array whose first element has processed true; otherwise the
			// local row is kept unchanged.
			boolean ok = false;
			if (!json.isNull("ids")) {
				JSONArray ar = json.getJSONArray("ids");
				if (ar.length()>0) {
					json = ar.getJSONObject(0);
					ok = json.optBoolean("processed");
				}
			}

			if (ok == true)
				updateDb(context);
			
			// Runs whether or not the update was processed, so views reload after every reply that
			// parses.
			context.getContentResolver().notifyChange(GlomperStore.contentUri("stream/view"), null);
			
		} catch (Exception e) {
			e.printStackTrace();
			resultCode = RESULT_EXCEPTION;
			return;
		} finally {
			result.send(resultCode, null);
		}
		
	}
	
	/**
	 * Collects local _ids of the current user's kind 2 posts with empty or null text whose
	 * place_id equals this post id.
	 */
	private List<Long> getCheckinIds(Context context) {
		final Long myId = Storage.getUserLongId(context);
		List<Long> ids = new ArrayList<Long>();
		Cursor c = context.getContentResolver().query(GlomperStore.contentUri("stream/posts"), 
				new String[] {"_id"}, 
				"user_id = ? and place_id = ? and kind = 2 and (text is null or text = '')", 
		new String[] {String.valueOf(myId), String.valueOf(postId)}, null);
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}
	
	private void updateDb(Context context) {
		ContentValues values = new ContentValues();
		Cursor c = context.getContentResolver().query(GlomperStore.contentUri("stream/posts"),
				new String[] {
				"event_checked_user_ids",
				"event_accepted_user_ids"},
				"post_id = " + postId, null, null);
		String checked = null;
		String accepted = null;
		// If no row matches post_id, both lists stay null and are passed to removeIdFromList as
		// null.
		if (c.moveToFirst()) {
			checked = c.getString(0);
			accepted = c.getString(1);
		}
		c.close();
		String me = Storage.getUserIdFromPreference(context);
		JsonParserHelper.UserList l1 = JsonParserHelper.removeIdFromList(checked, me);
		JsonParserHelper.UserList l2 = JsonParserHelper.removeIdFromList(accepted, me);
		// Status 2 is the same value EventActionCommand stores for REJECT.
		values.put("event_my_status", 2);
		values.put("event_checked_user_count", l1.count);
		values.put("event_checked_user_ids", l1.ids);
		values.put("accepted_user_count", l2.count);
		values.put("event_accepted_user_ids", l2.ids);
		values.put("is_event", 1);
		values.put("my_status_timestamp", timestamp);
		context.getContentResolver().update(GlomperStore.contentUri("stream/posts"), 
				values, 
				"post_id = " + postId,
				null);
	}
	
	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", this.getClass().getSimpleName());
		sendResult(result, RESULT_OK);
	}

	@Override
	protected String getApiPath() {
		return null;
	}

}
