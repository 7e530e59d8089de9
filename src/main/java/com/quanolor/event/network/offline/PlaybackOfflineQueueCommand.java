/*
 * Replays queued offline requests oldest first, handing each to the OfflineCommand subclass named
 * by its operation column and recording the outcome in the row's state. Success marks the row
 * SENT, a false result puts it back to NEW for a later playback, and an exception marks it FAILED;
 * after the loop, SENT and FAILED rows are deleted. A static flag lets only one playback run at a
 * time across all instances.
 */
package com.quanolor.event.network.offline;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.offline.OfflineCommand.State;
import com.quanolor.event.store.GlomperStore;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlaybackOfflineQueueCommand extends ServiceCommand {
	private static AtomicBoolean running = new AtomicBoolean(false);
	private static final Uri URI_OFFLINE_QUEUE = GlomperStore.contentUri("offline/queue");

	/**
	 * Operation strings are the commands' simple class names; an unknown one throws, which the
	 * loop turns into FAILED.
	 */
	private OfflineCommand getOfflineCommand(Context context, String operation) {
		OfflineCommand command = null;
		if (EventActionOfflineCommand.OPERATION.equals(operation))
			command = new EventActionOfflineCommand(context);
		else if (RatingOfflineCommand.OPERATION.equals(operation))
			command = new RatingOfflineCommand(context);
		else if (CreatePostOfflineCommand.OPERATION.equals(operation))
			command = new CreatePostOfflineCommand(context);
		else
			throw new IllegalArgumentException("Unsupported operation '"
					+ operation + "'");

		return command;
	}

	/**
	 * Counts rows in any state; a null cursor counts as empty.
	 */
	public static boolean hasOfflineRequests(Context context) {
		boolean out = false;

		Cursor cursor = context.getContentResolver().query(URI_OFFLINE_QUEUE,
				new String[] { "count(*)" }, null, null, null);
		if (cursor == null) return out;

		if (cursor.moveToFirst()) {
			out = cursor.getInt(0) > 0;
		}
		cursor.close();

		return out;
	}

	@Override
	protected void execute(Context context) {
		// compareAndSet admits one caller; others log and return, and finally clears the flag even
		// when processing throws.
		if (running.compareAndSet(false, true)) {
			try {
				processQueue(context);
			}
			finally {
				running.set(false);
			}
		}
		else {
			log.w("PlaybackOfflineQueueCommand: another request in progress");
		}
	}

	private void processQueue(Context context) {
		// StatusResultReceiver needs a Looper on this thread; prepare throws when the thread
		// already has one, which is logged and ignored.
		try {
			Looper.prepare();
		}
		catch (Exception e) {
			log.w(e, "PlaybackOfflineQueueCommand: Cannot prepare looper");
		}

		ContentResolver resolver = context.getContentResolver();

		Cursor cursor = resolver.query(URI_OFFLINE_QUEUE, new String[] {
				"operation", "guid", "created_at" }, null, null, "created_at");
		if (cursor.moveToFirst()) {
			final int indexOperation = cursor.getColumnIndex("operation");
			final int indexGUID = cursor.getColumnIndex("guid");

			// The first row runs without a network check; afterwards the loop stops once the
			// connection drops, leaving unreached rows NEW for the next playback.
			do {
				UUID guid = UUID.fromString(cursor.getString(indexGUID));
				try {
					setState(resolver, guid, State.IN_PROGRESS);
					OfflineCommand command = getOfflineCommand(context,
							cursor.getString(indexOperation));
					boolean success = command.execute(guid);
					if (success)
						setState(resolver, guid, State.SENT);
					else
						setState(resolver, guid, State.NEW);
				}
				catch (Exception e) {
					log.e(e,
							"PlaybackOfflineQueueCommand: Cannot execute command %s",
							guid);
					setState(resolver, guid, State.FAILED);
				}
			}
			while (hasNetworkConnection(context) && cursor.moveToNext());
		}
		cursor.close();

		// purge processed requests
		resolver.delete(URI_OFFLINE_QUEUE, "state = ? or state = ?", new String[] { Integer.toString(State.SENT.ordinal()), Integer.toString(State.FAILED.ordinal()) });
	}

	private void setState(ContentResolver resolver, UUID guid, State state) {
		ContentValues values = new ContentValues();
		values.put("state", state.ordinal());
		// Addresses the row by appending the guid to the queue URI instead of using a selection.
		resolver.update(Uri.withAppendedPath(URI_OFFLINE_QUEUE, guid.toString()), values, null, null);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<PlaybackOfflineQueueCommand> CREATOR = new Parcelable.Creator<PlaybackOfflineQueueCommand>() {

		@Override
		public PlaybackOfflineQueueCommand[] newArray(int size) {
			return new PlaybackOfflineQueueCommand[size];
		}

		@Override
		public PlaybackOfflineQueueCommand createFromParcel(Parcel source) {
			return new PlaybackOfflineQueueCommand();
		}
	};

}
