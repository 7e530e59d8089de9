/*
 * Sends the user's response to an event (check in, accept, maybe, reject) to the server and
 * mirrors a confirmed change into the local posts table. execute first turns the local event id
 * into the remote id, name and text; executeOnline puts these into a one-element events array and
 * posts it as JSON to posts/update. When the server marks the first returned id as processed,
 * onRequestOk rewrites the matching row's status and attendee lists, refreshes poster counts and
 * the post's subscription data, and notifies stream view observers. Offline, the action is queued
 * through EventActionOfflineCommand instead.
 */
package com.quanolor.event.network.commands.events;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.Utils;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.tabs.GetSubscriptionPostsCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.network.commands.util.PosterUtils;
import com.quanolor.event.network.offline.EventActionOfflineCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;
import com.quanolor.event.store.Storage;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventActionCommand extends JsonServiceCommand {

	/**
	 * Rebuilds a command in the same order writeToParcel writes it: local event id, then mode
	 * name, then receiver.
	 */
	public static final Parcelable.Creator<EventActionCommand> CREATOR = new Parcelable.Creator<EventActionCommand>() {
		public EventActionCommand createFromParcel(Parcel in) {
			return new EventActionCommand(in.readLong(), 
					EventActionMode.valueOf(in.readString()),
					(ResultReceiver) in.readParcelable(EventActionCommand.class.getClassLoader()));
		};

		public EventActionCommand[] newArray(int size) {
			return new EventActionCommand[size];
		};
	};

	public static enum EventActionMode {
		CHECKIN,
		UNKNOWN,
		MAYBE,
		REJECT,
		ACCEPT
	}

	private final EventActionMode mode;
	private final ResultReceiver receiver;
	private final long eventId;
	/**
	 * Filled by execute from the local event record; if no record is found they stay 0 and null
	 * and are sent that way.
	 */
	private long remoteEventId;
	private String name;
	private String text;

	private static final String CMD = EventActionCommand.class.getSimpleName();

	public EventActionCommand(long localId, EventActionMode mode, ResultReceiver reciever) {
		eventId = localId;
		this.receiver = reciever;
		this.mode = mode;
	}
	
	@Override
	protected String getApiPath() {
		return null;
	}
	
	@Override
	protected void executeOffline(Context context) {
		// The queued request counts as success at once, so the receiver gets RESULT_OK without a
		// server round trip.
		new EventActionOfflineCommand(context, eventId, mode).createOfflineRequest();
		sendResult(receiver, RESULT_OK);
	}
	
	
	
	@Override
	protected void execute(Context context) {
		// Loads the remote id, name and text before handing off to the superclass execute, so the
		// request is built from server-side values rather than the local id.
		LocalProviderManager.EventInfo info = LocalProviderManager.getEventInfoById(context, eventId);
		if (info != null) {
			remoteEventId = info.remoteId;
			name = info.name;
			text = info.text;
		}
		super.execute(context);
	}
	
	@Override
	protected void executeOnline(Context context) {
		Uri.Builder builder = getUriBuilder(context);
		builder.appendPath("posts").appendPath("update");
		String url = builder.build().toString();
		long stime = System.currentTimeMillis();
		// Starts as RESULT_EXCEPTION; only a request that finishes without throwing raises it to
		// RESULT_OK, and the finally block reports whichever value was reached.
		int resultCode = RESULT_EXCEPTION;
		JSONObject json = null;
		try {
			JSONObject event = new JSONObject();
			event.put("id", remoteEventId);
			event.put("name", name);
			event.put("text", text);
			
			JSONObject raw = new JSONObject();
			// Only CHECKIN and ACCEPT send iWillAttend true; MAYBE, REJECT and UNKNOWN all send
			// false.
			raw.put("iWillAttend",
					(mode == EventActionMode.CHECKIN || mode==EventActionMode.ACCEPT));
			event.put("raw_data", raw);
			
			JSONObject data = new JSONObject();
			JSONArray events = new JSONArray();
			events.put(event);
			data.put("events", events);
			
			json = data;
		} catch(JSONException ex) {
			ex.printStackTrace();
			// A JSON build failure reports here directly, because the try with the finally block
			// below is never entered.
			sendResult(receiver, resultCode);
			return;
		}
		try {
			String strdata = json.toString();
			log.d("%s req %s", this.getClass().getSimpleName(), strdata);
			HttpPost post = new HttpPost(url);
			StringEntity entity = new StringEntity(strdata, HTTP.UTF_8);
			entity.setContentType("application/json");
			post.setEntity(entity);
			json = getJsonObject(post);
			log.d("%s response: %s", this.getClass().getSimpleName(), json);

			// The change counts as applied only if the reply has a non-empty ids array whose first
			// entry has processed true; otherwise local data is left alone but RESULT_OK is still
			// reported.
			boolean ok = false;
			if (!json.isNull("ids")) {
				JSONArray ar = json.getJSONArray("ids");
				if (ar.length()>0) {
					json = ar.getJSONObject(0);
					ok = json.optBoolean("processed");
				}
			}

			if (ok == true)
				onRequestOk(context);

			resultCode = RESULT_OK;
		} catch (Exception e) {
			e.printStackTrace();
			// Returning here skips the RESULT_OK assignment, so finally sends RESULT_EXCEPTION.
			return;
		} finally {
			sendResult(receiver, resultCode);
		}
	}

	private void onRequestOk(Context context) throws JSONException {
		// update event my_status

		ContentValues values = new ContentValues();
		// CHECKIN maps to 3, REJECT to 2 and every other mode to 1; for example ACCEPT fails the
		// first test and, not being REJECT, gets 1.
		values.put("event_my_status",
				mode == EventActionMode.CHECKIN ? 3 :
					mode != EventActionMode.REJECT ? 1 : 2);

		long st = 0;
		long et = 0;
		String accepted = null;
		String checked = null;
		
		// Reads dates and attendee id lists of the row whose post_id is the remote event id; with
		// no match the lists stay null and the dates 0.
		Cursor c = context.getContentResolver().query(GlomperStore.contentUri("stream/posts"),
				new String[] {
			"start_date",
			"end_date", 
			"event_accepted_user_ids", 
			"event_checked_user_ids"
		},
		"post_id = " + remoteEventId, null, null);
		if (c.moveToFirst()) {
			st = c.getLong(0);
			et = c.getLong(1);
			accepted = c.getString(2);
			checked = c.getString(3);
		}
		c.close();

		// ACCEPT adds the current user's id to the accepted list, REJECT removes it, CHECKIN adds
		// it to the checked-in list; MAYBE and UNKNOWN change only the status fields.
		if (mode == EventActionMode.ACCEPT) {
			JsonParserHelper.UserList list = JsonParserHelper.addId2List(accepted, Storage.getUserIdFromPreference(context));
			values.put("accepted_user_count", list.count);
			values.put("event_accepted_user_ids", list.ids);
		} else if (mode == EventActionMode.REJECT) {
			JsonParserHelper.UserList list = JsonParserHelper.removeIdFromList(accepted, Storage.getUserIdFromPreference(context));
			values.put("accepted_user_count", list.count);
			values.put("event_accepted_user_ids", list.ids);
		} else if (mode == EventActionMode.CHECKIN) {
			JsonParserHelper.UserList list = JsonParserHelper.addId2List(checked, Storage.getUserIdFromPreference(context));
			values.put("event_checked_user_count", list.count);
			values.put("event_checked_user_ids", list.ids);
		}
		values.put("is_event", 1);
		values.put("my_status_timestamp", timestamp);
		context.getContentResolver().update(GlomperStore.contentUri("stream/posts"),
				values, "post_id = " + remoteEventId, null);
		PosterUtils.updateAllPosterCounts(context);

		// Checking in, or accepting while Utils.isHourBeforeStart holds for the stored start and
		// end, leads to createChekinEvent.
		if (mode == EventActionMode.CHECKIN || 
				(mode == EventActionMode.ACCEPT && Utils.isHourBeforeStart(st, et)))
			createChekinEvent(context);

		(new GetSubscriptionPostsCommand(String.valueOf(remoteEventId), null)).execute(context);
		
		// Both the single view row, keyed by local id, and the whole stream view are notified, so
		// observers of either URI reload.
		context.getContentResolver().notifyChange(
				ContentUris.withAppendedId(GlomperStore.contentUri("stream/view"), eventId), null);
		context.getContentResolver().notifyChange(GlomperStore.contentUri("stream/view"), null);
		
	}

	private void createChekinEvent(Context context) {
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(eventId);
		out.writeString(mode.name());
		out.writeParcelable(receiver, flags);
	}
}
