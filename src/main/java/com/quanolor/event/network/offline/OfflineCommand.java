/*
 * Base for commands that persist an operation in the offline queue provider and replay it later. A
 * subclass encodes its arguments into an OfflineRequest in createOfflineRequest and stores it with
 * add; playback then builds a fresh instance by operation name and calls execute with the row's
 * guid, which reads the row back through get.
 */
package com.quanolor.event.network.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.store.GlomperStore;

import java.util.UUID;

public abstract class OfflineCommand {
	/**
	 * Stored as ordinals, so reordering these constants changes the meaning of rows already
	 * queued.
	 */
	public static enum State {
		NEW, IN_PROGRESS, SENT, FAILED
	}

	private static final Uri URI_OFFLINE_QUEUE = GlomperStore.contentUri("offline/queue");

	protected final Context context;

	protected OfflineCommand(Context context) {
		this.context = context;
	}

	public abstract UUID createOfflineRequest();

	public abstract boolean execute(UUID guid);

	protected UUID add(OfflineRequest request) {
		UUID guid = UUID.randomUUID();
		return add(request, guid);
	}

	protected UUID add(OfflineRequest request, UUID guid) {
		ContentValues values = new ContentValues();
		values.put("guid", guid.toString());
		// created_at sets the order in which playback replays rows.
		values.put("created_at", System.currentTimeMillis());
		values.put("state", State.NEW.ordinal());
		values.put("operation", request.operation);
		values.put("data", request.data);
		values.put("extra", request.extra);

		context.getContentResolver().insert(URI_OFFLINE_QUEUE, values);

		return guid;
	}

	protected OfflineRequest get(UUID guid) {
		OfflineRequest out = null;

		Cursor cursor = context.getContentResolver().query(URI_OFFLINE_QUEUE,
				null, "guid=?", new String[] { guid.toString() }, null);
		// Returns null when no row has this guid.
		if (cursor.moveToFirst()) {
			out = new OfflineRequest(cursor.getString(cursor.getColumnIndex("operation")), 
				cursor.getString(cursor.getColumnIndex("data")), cursor.getString(cursor.getColumnIndex("extra")));
		}
		cursor.close();

		return out;
	}

	public static class OfflineRequest {
		public final String operation, data, extra;

		public OfflineRequest(String operation, String data) {
			this(operation, data, null);
		}
		
		public OfflineRequest(String operation, String data, String extra) {
			this.operation = operation;
			this.data = data;
			this.extra = extra;
		}
	}

	/**
	 * Captures the result code of a synchronously run command; its Handler binds to the calling
	 * thread's Looper, so that thread needs one.
	 */
	protected static class StatusResultReceiver extends ResultReceiver {
		private boolean success = false;

		public StatusResultReceiver() {
			super(new Handler());
		}

		public boolean getStatus() {
			return success;
		}

		@Override
		public void send(int resultCode, Bundle resultData) {
			// Recorded before dispatch so getStatus is right as soon as the command returns,
			// without waiting for onReceiveResult.
			success = ServiceCommand.RESULT_OK == resultCode;
			super.send(resultCode, resultData);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			success = ServiceCommand.RESULT_OK == resultCode;
		}
	}

}
