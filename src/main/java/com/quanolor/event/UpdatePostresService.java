/*
 * Refreshes poster streams. A repeating alarm delivers ACTION_UPDATE to this IntentService, which
 * reads the filters of every poster row and loads each one through udaptePoster.
 * getStreamPosterInfo turns a filter string into a PosterInfo whose stream id is the filter's
 * hashCode and whose request is the first RequestMethodParams among its parsed params.
 * udaptePoster starts a CallMethodCommand when that request exists and a GetAllEventsCommand on
 * the filter otherwise. Screens may call these two directly with their own ResultReceiver; the
 * alarm path passes none.
 */
package com.quanolor.event;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.rpc.CallMethodCommand;
import com.quanolor.event.network.commands.tabs.GetAllEventsCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.streams.StreamFilters;
import com.quanolor.event.ui.activities.streams.StreamFilters.Params;
import com.quanolor.event.ui.activities.streams.StreamFilters.RequestMethodParams;

import java.util.List;

/**
 * Keeps the poster streams up to date: while started, an alarm has the service reload the posts
 * of every poster that has filters. A poster stream's id is its filter's hashCode (the id its
 * list selects by); its posts come from the API method its filter names, or else from the feed
 * with the filter.
 */
public class UpdatePostresService extends IntentService {

	/** notified after each poster stream load */
	public static final Uri URI_NOTIFY = ServiceCommand.buildNotifyUri(UpdatePostresService.class);

	/** stream id of the "events nearby" load; server poster ids are positive */
	public static final long FILTER_JUST_EVENTS_STREAM_ID = -1;

	/** The kinds of poster view (the poster type column, the server's view_type). */
	public enum ViewType {
	}

	/**
	 * Private, so the action only arrives through the PendingIntent built by
	 * getUpdatePendingIntent.
	 */
	private static final String ACTION_UPDATE = UpdatePostresService.class.getName() + ".ACTION_UPDATE";

	private static final int FEED_COUNT = 20;

	private static final GlomperLogger log = GlomperLogger.getLogger();

	public UpdatePostresService() {
		super("[Glomper UpdatePostresService]");
	}

	/** What a poster stream is loaded from. */
	public static final class PosterInfo {
		private final long streamId;
		private final String filter;
		private final RequestMethodParams request;

		private PosterInfo(long streamId, String filter, RequestMethodParams request) {
			this.streamId = streamId;
			this.filter = filter;
			this.request = request;
		}
	}

	/**
	 * Starts the periodic poster updates (the first one now).
	 */
	public static void start(Context context) {
		final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A trigger time of now makes the first update fire at once. Calling start again replaces
		// the existing alarm, because the PendingIntent is equivalent, and RTC does not wake a
		// sleeping device.
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), EventsApplication.DEFAULT_AUTO_REFRECH_TIME,
				getUpdatePendingIntent(context));
	}

	/**
	 * Stops the periodic poster updates.
	 */
	public static void cancel(Context context) {
		final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getUpdatePendingIntent(context));
	}

	private static PendingIntent getUpdatePendingIntent(Context context) {
		final Intent intent = new Intent(context, UpdatePostresService.class).setAction(ACTION_UPDATE);
		// The fixed request code and identical intent let start and cancel address the same alarm.
		return PendingIntent.getService(context.getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * The poster stream of the filter, or null when there is no filter.
	 */
	public static PosterInfo getStreamPosterInfo(String filter) {
		if (TextUtils.isEmpty(filter)) {
			return null;
		}
		RequestMethodParams request = null;
		final List<Params> params = StreamFilters.getParams(filter);
		if (params != null) {
			for (Params p : params) {
				// Only the first RequestMethodParams counts; any later ones are ignored.
				if (p instanceof RequestMethodParams) {
					request = (RequestMethodParams) p;
					break;
				}
			}
		}
		// Equal filter strings always map to the same stream id, so posters with identical filters
		// share one stream. The id may be negative, since String.hashCode covers the whole int
		// range.
		return new PosterInfo(filter.hashCode(), filter, request);
	}

	/**
	 * Loads the poster stream; the receiver gets the result (65535 at once when there is no
	 * stream).
	 */
	public static void udaptePoster(Context context, PosterInfo info, ResultReceiver receiver) {
		if (info == null) {
			if (receiver != null) {
				// A waiting receiver is still answered, with RESULT_EXCEPTION and an empty bundle,
				// so a screen is not left waiting.
				receiver.send(ServiceCommand.RESULT_EXCEPTION, new Bundle());
			}
			return;
		}
		if (info.request != null) {
			// API-method streams also send the stored latitude and longitude with the request.
			new CallMethodCommand(info.streamId, info.request.getApiMethod(), info.request.getRequestParams(),
					Storage.getMyLat(context), Storage.getMyLon(context), receiver).start(context);
		} else {
			new GetAllEventsCommand(info.streamId, info.filter, null, FEED_COUNT, 0, true, receiver).start(context);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_UPDATE.equals(intent.getAction())) {
			log.w("UpdatePostresService: unsupported action: %s", intent);
			return;
		}
		// Only posters that have filters are loaded; the single column is read by index 0.
		final Cursor cursor = getContentResolver().query(GlomperStore.contentUri("poster"),
				new String[] { "filters" }, "filters is not null", null, null);
		// The resolver may return null, and then there is nothing to update.
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				// An empty filter gives a null PosterInfo, which udaptePoster skips because no
				// receiver is passed here.
				udaptePoster(this, getStreamPosterInfo(cursor.getString(0)), null);
			}
		} finally {
			// The cursor closes even if starting a command throws.
			cursor.close();
		}
	}
}
