/*
 * Keeps one one-shot alarm that triggers a notifications fetch while the user has a stored token,
 * a network is connected or connecting and background data is allowed. start sends an action to
 * the service, and onHandleIntent dispatches it on the IntentService worker thread to schedule,
 * cancel or run a refresh. A refresh broadcasts a start event, cancels the pending alarm and runs
 * GetNotificationsCommand. Its result receiver broadcasts the finish event, sends
 * ACTION_SCHEDULE_REFRESH back to the service and records the update time, so each result arms the
 * next alarm. The delay grows as the battery drains.
 */
package com.quanolor.event;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.quanolor.event.network.commands.notification.GetNotificationsCommand;
import com.quanolor.event.store.Storage;

public class NotificationService extends IntentService {

	private static final String PACKAGE = NotificationService.class.getPackage().getName();

	public static final String ACTION_SCHEDULE_REFRESH = PACKAGE + ".ACTION_SCHEDULE_REFRESH";
	public static final String ACTION_CANCEL_REFRESH = PACKAGE + ".ACTION_CANCEL_REFRESH";
	public static final String ACTION_REFRESH_SUBSCRIPTION = PACKAGE + ".ACTION_REFRESH_SUBSCRIPTION";

	public static final String EXTRA_REFRESH_INTERVAL_MILLIS = PACKAGE + ".EXTRA_REFRESH_INTERVAL_MILLIS";

	public static final String ACTION_REFRESH_NOTIFY_START = PACKAGE + ".ACTION_REFRESH_NOTIFY_START";
	public static final String ACTION_REFRESH_NOTIFY_FINISH = PACKAGE + ".ACTION_REFRESH_NOTIFY_FINISH";
	public static final String EXTRA_REFRESH_NOTIFY_DATA = PACKAGE + ".EXTRA_REFRESH_NOTIFY_DATA";
	public static final String EXTRA_REFRESH_NOTIFY_CODE = PACKAGE + ".EXTRA_REFRESH_NOTIFY_CODE";

	/**
	 * Base delay of one minute; getRefreshIntervalMillis scales it up when running on battery.
	 */
	private static final long DEFAULT_REFRESH_INTERVAL_MILLIS = 60 * 1000;

	/**
	 * Created when the class loads, so result callbacks run on the looper of the thread that first
	 * touches this class.
	 */
	private static final Handler handler = new Handler();

	private final GlomperLogger log = GlomperLogger.getLogger();

	public NotificationService() {
		super("[Glomper NotificationService]");
	}

	/**
	 * Sends the action (with the extras, which may be null) to the service.
	 */
	public static void start(Context context, String action, Bundle extras) {
		final Intent intent = new Intent(context, NotificationService.class).setAction(action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		final String action = intent.getAction();

		if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(action)) {
			handleBackgroundDataSettings();
		}
		else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			handleConnectivityChange(intent.getExtras());
		}
		else if (ACTION_REFRESH_SUBSCRIPTION.equals(action)) {
			handleRefreshSubscription();
		}
		else if (ACTION_SCHEDULE_REFRESH.equals(action)) {
			handleScheduleRefresh();
		}
		else if (ACTION_CANCEL_REFRESH.equals(action)) {
			handleCancelRefresh();
		}
		else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
			log.d("NotificationService: battery low, canceling refresh");
			handleCancelRefresh();
		}
		else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
			log.d("NotificationService: battery OK, scheduling refresh");
			handleScheduleRefresh();
		}
		else {
			log.w("NotificationService: unsupported action: %s", intent);
		}
	}

	private void handleBackgroundDataSettings() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final boolean backgroundData = cm.getBackgroundDataSetting();
		if (backgroundData) {
			log.d("NotificationService: background data enabled, scheduling refresh");
			handleScheduleRefresh();
		}
		else {
			log.d("NotificationService: background data disabled, canceling refresh");
			handleCancelRefresh();
		}
	}

	private void handleConnectivityChange(Bundle extras) {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final boolean backgroundData = cm.getBackgroundDataSetting();
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		// A null network counts as a lost connection and cancels the alarm; the extras are not
		// read, because the state comes from ConnectivityManager.
		if (ni != null && ni.isConnectedOrConnecting()) {
			if (backgroundData) {
				log.d("NotificationService: connectivity enabled, scheduling refresh");
				handleScheduleRefresh();
			}
			else {
				log.d("NotificationService: connectivity enabled, but background data disabled, no refresh");
			}
		}
		else {
			log.d("NotificationService: connectivity disabled, canceling refresh");
			handleCancelRefresh();
		}
	}

	private void handleRefreshSubscription() {
		log.d("NotificationService: handleRefreshSubscription");
		// setPackage limits the start and finish broadcasts to this app's own receivers.
		final Intent startNotify = new Intent(ACTION_REFRESH_NOTIFY_START);
		startNotify.setPackage(getPackageName());
		sendBroadcast(startNotify);

		// Clears any pending alarm, so the next one is armed only by BgRefreshResultReceiver once
		// the fetch returns.
		handleCancelRefresh();

		new GetNotificationsCommand(new BgRefreshResultReceiver(getApplicationContext()))
					.start(getApplicationContext());
	}

	/**
	 * Request code 0, with the same component and action, makes every call match one
	 * PendingIntent, so handleCancelRefresh cancels the alarm that handleScheduleRefresh set.
	 * Extras do not count in that match, and FLAG_UPDATE_CURRENT only rewrites them.
	 */
	private PendingIntent getRefreshPendingIntent(long refreshIntervalMillis) {
		final Context context = getApplicationContext();
		final Intent intent = new Intent(context, NotificationService.class);
		intent.setAction(ACTION_REFRESH_SUBSCRIPTION);
		intent.putExtra(EXTRA_REFRESH_INTERVAL_MILLIS, refreshIntervalMillis);
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void handleScheduleRefresh() {
		final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// A missing or empty stored token counts as logged out, and nothing is scheduled; an alarm
		// that is already pending is left as is.
		final boolean loggedIn = !TextUtils.isEmpty(Storage.getTokenFromPreference(getApplicationContext()));
		if (!loggedIn) {
			log.d("Not logged in yet, not scheduling refresh");
		}
		else {
			// RTC fires at a wall-clock time without waking the device, and set with the same
			// PendingIntent replaces the earlier alarm. Example: not charging at 50% gives now
			// plus 120 s.
			am.set(AlarmManager.RTC, System.currentTimeMillis() + getRefreshIntervalMillis(this, DEFAULT_REFRESH_INTERVAL_MILLIS), getRefreshPendingIntent(DEFAULT_REFRESH_INTERVAL_MILLIS));
		}
	}

	/**
	 * Example: at 40% battery and not charging, the interval is 60 s × 3 = 180 s. Charging, or no
	 * battery info, gives the 60 s default. SchedulerService backs off the same way from its own default.
	 */
	static long getRefreshIntervalMillis(Context context, long defaultIntervalMillis) {
		// Passing a null receiver only reads the last sticky ACTION_BATTERY_CHANGED intent;
		// nothing stays registered.
		final Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null) {
			final int batteryStatus = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// A missing status (-1) and a full battery both count as not charging and go through
			// the scaling.
			if (BatteryManager.BATTERY_STATUS_CHARGING != batteryStatus) {
				// battery level in percent
				final float batteryPct = 100f * battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// Below 35% the default is multiplied by 5, below 45% by 3, below 60% by 2, and
				// from 60% up it stays as is; at 20% the 60 s default becomes 300 s. If level and
				// scale are both missing, -1/-1 reads as 100% and the default stays.
				long interval = defaultIntervalMillis;
				if (batteryPct < 35) {
					interval *= 5;
				}
				else if (batteryPct < 45) {
					interval *= 3;
				}
				else if (batteryPct < 60) {
					interval *= 2;
				}
				GlomperLogger.getLogger().d("battery: %f, refresh interval: %d millis", batteryPct, interval);
				return interval;
			}
		}
		return defaultIntervalMillis;
	}

	private void handleCancelRefresh() {
		final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Matches the alarm by intent, so the interval extra passed here has no effect on what is
		// cancelled.
		am.cancel(getRefreshPendingIntent(DEFAULT_REFRESH_INTERVAL_MILLIS));
	}

	/**
	 * Holds the application context, because the IntentService stops itself once its queue is
	 * empty and the result can arrive after that.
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

			// Any result code, success or failure, re-arms the alarm through the service, which
			// checks the login token again.
			start(context, ACTION_SCHEDULE_REFRESH, null);

			Storage.saveLastStreamUdpateTime(context);
		}
	}

}
