/*
 * Runs the background refresh of the subscription stream as an IntentService driven by three
 * actions: refresh now, schedule the next refresh alarm, and cancel it. A refresh broadcasts START
 * within the package, cancels any pending alarm, and starts GetSubscriptionCommand and
 * GetNotificationsCommand. The subscription result goes to BgRefreshResultReceiver, which
 * broadcasts FINISH, sends ACTION_SCHEDULE_REFRESH back to the service and saves the stream update
 * time. Each refresh therefore arms one new one-shot alarm, and that alarm is only set while a
 * token is stored.
 */
package com.quanolor.event;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.quanolor.event.network.commands.notification.GetNotificationsCommand;
import com.quanolor.event.network.commands.tabs.GetSubscriptionCommand;
import com.quanolor.event.store.Storage;

/**
 * Refreshes the subscription (plans) stream periodically by alarm, the way NotificationService
 * refreshes notifications; listeners get START and FINISH broadcasts around each refresh.
 */
public class SchedulerService extends IntentService {

	/**
	 * Prefixing with the fully qualified class name keeps these action and extra strings apart
	 * from other components' intents.
	 */
	private static final String PREFIX = SchedulerService.class.getName();

	public static final String ACTION_SCHEDULE_REFRESH = PREFIX + ".ACTION_SCHEDULE_REFRESH";
	public static final String ACTION_CANCEL_REFRESH = PREFIX + ".ACTION_CANCEL_REFRESH";
	public static final String ACTION_REFRESH_SUBSCRIPTION = PREFIX + ".ACTION_REFRESH_SUBSCRIPTION";

	public static final String ACTION_REFRESH_NOTIFY_START = PREFIX + ".ACTION_REFRESH_NOTIFY_START";
	public static final String ACTION_REFRESH_NOTIFY_FINISH = PREFIX + ".ACTION_REFRESH_NOTIFY_FINISH";
	public static final String EXTRA_REFRESH_NOTIFY_DATA = PREFIX + ".EXTRA_REFRESH_NOTIFY_DATA";
	public static final String EXTRA_REFRESH_NOTIFY_CODE = PREFIX + ".EXTRA_REFRESH_NOTIFY_CODE";

	/** extra of ACTION_REFRESH_SUBSCRIPTION: the refresh notifies the subscription stream */
	private static final String EXTRA_NOTIFY = "notify";

	private static final int REFRESH_LIMIT = 20;

	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class.
	 * BgRefreshResultReceiver delivers its results through it, so onReceiveResult runs on that
	 * thread and not on the IntentService worker.
	 */
	private static final Handler handler = new Handler();

	private final GlomperLogger log = GlomperLogger.getLogger();

	public SchedulerService() {
		super("[Glomper SchedulerService]");
	}

	/**
	 * Sends the action (with the extras, which may be null) to the service.
	 */
	public static void start(Context context, String action, Bundle extras) {
		// The intent names this class explicitly, so only this service receives the action.
		final Intent intent = new Intent(context, SchedulerService.class).setAction(action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents to this method one at a time on its worker thread, so
		// schedule and cancel never run at the same time as a refresh.
		final String action = intent.getAction();

		if (ACTION_REFRESH_SUBSCRIPTION.equals(action)) {
			// Alarm-fired refreshes come from getRefreshPendingIntent, which sets no extras, so
			// they always run with notify false.
			handleRefreshSubscription(intent.getBooleanExtra(EXTRA_NOTIFY, false));
		}
		else if (ACTION_SCHEDULE_REFRESH.equals(action)) {
			handleScheduleRefresh();
		}
		else if (ACTION_CANCEL_REFRESH.equals(action)) {
			handleCancelRefresh();
		}
		else {
			log.w("SchedulerService: unsupported action: %s", intent);
		}
	}

	private void handleRefreshSubscription(boolean notify) {
		log.d("SchedulerService: handleRefreshSubscription");
		final Intent startNotify = new Intent(ACTION_REFRESH_NOTIFY_START);
		// setPackage limits the broadcast to receivers inside this app.
		startNotify.setPackage(getPackageName());
		sendBroadcast(startNotify);

		// The next refresh is scheduled when this one reports its result.
		handleCancelRefresh();

		// The receiver keeps the application context because its callback can arrive after
		// IntentService has stopped this instance once its queue emptied.
		new GetSubscriptionCommand(notify, true, REFRESH_LIMIT, new BgRefreshResultReceiver(getApplicationContext()))
					.start(getApplicationContext());
		// The notifications are refreshed with the stream; nothing else polls them while the app runs.
		new GetNotificationsCommand().start(getApplicationContext());
	}

	private PendingIntent getRefreshPendingIntent() {
		final Context context = getApplicationContext();
		final Intent intent = new Intent(context, SchedulerService.class);
		intent.setAction(ACTION_REFRESH_SUBSCRIPTION);
		// The same explicit intent and request code 0 always yield an equivalent PendingIntent.
		// That is what lets handleCancelRefresh cancel the alarm handleScheduleRefresh set, and
		// lets a new set() replace the old alarm.
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void handleScheduleRefresh() {
		final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Being logged in means a non-empty stored token. Without one, no alarm is set, so
		// periodic refreshes stop until something schedules again.
		final boolean loggedIn = !TextUtils.isEmpty(Storage.getTokenFromPreference(getApplicationContext()));
		if (!loggedIn) {
			log.d("Not logged in yet, not scheduling refresh");
		}
		else {
			// RTC does not wake a sleeping device; the refresh runs when the device next wakes.
			// The delay comes from NotificationService.getRefreshIntervalMillis, with
			// DEFAULT_AUTO_REFRECH_TIME as its fallback.
			am.set(AlarmManager.RTC, System.currentTimeMillis()
					+ NotificationService.getRefreshIntervalMillis(this, EventsApplication.DEFAULT_AUTO_REFRECH_TIME), getRefreshPendingIntent());
		}
	}

	private void handleCancelRefresh() {
		final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(getRefreshPendingIntent());
	}

	/**
	 * On the refresh result: broadcasts FINISH within the package, schedules the next refresh and
	 * records the update time.
	 */
	private static class BgRefreshResultReceiver extends ResultReceiver {
		private final Context context;

		public BgRefreshResultReceiver(Context context) {
			super(handler);
			this.context = context;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			final Intent result = new Intent(ACTION_REFRESH_NOTIFY_FINISH);
			result.setPackage(context.getPackageName());
			result.putExtra(EXTRA_REFRESH_NOTIFY_CODE, resultCode);
			result.putExtra(EXTRA_REFRESH_NOTIFY_DATA, resultData);
			context.sendBroadcast(result);

			// The next refresh is scheduled whatever resultCode is, so a failed refresh still arms
			// another one.
			start(context, ACTION_SCHEDULE_REFRESH, null);

			// The update time is saved after the FINISH broadcast has been sent, and for failed
			// results too.
			Storage.saveLastStreamUdpateTime(context);
		}
	}
}
