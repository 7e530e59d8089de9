/*
 * Abstract Application base that, in onCreate, sets two broadcast action names from the package
 * name, asks the subclass for its navigator, analytics and menu providers, and caches display
 * metrics, the host URL and layout sizes in static fields. Static getters expose those values to
 * the rest of the app, so they hold Java defaults (0, null) until onCreate has run. After setup it
 * starts the notification service, initialises image utilities and launches a background check of
 * the offline request queue.
 */
package com.quanolor.event;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.quanolor.event.apps.IActivityNavigator;
import com.quanolor.event.apps.IFlurryProvider;
import com.quanolor.event.apps.IMenuProvider;
import com.quanolor.event.network.offline.PlaybackOfflineQueueCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.ui.activities.SendTapjoyActionReciver;
import com.quanolor.event.ui.activities.ShareReciver;
import com.quanolor.event.utils.ConnectivityUtils;

public abstract class EventsApplication extends Application {

	public static final long DEFAULT_AUTO_REFRECH_TIME = 60000;
	private static EventsApplication app;
	private static float displayScale;
	private static int displayWidth;
	private static int displayHeight;
	private static String host;
	// Taken when the application is created, after the subclass's static Glomper.init has set the
	// debug flag and the tag.
	public final GlomperLogger log = GlomperLogger.getLogger();
	private static String hostOnly;

	private IActivityNavigator activityNavigator;
	private IFlurryProvider flurryProvider;
	private IMenuProvider menuProvider;
	public static boolean SUPPORT_STORY = false;
	public static boolean SUPPORT_EVENTS = false;
	public static boolean SUPPORT_PLANS = false;
	public static boolean SUPPORT_MENU_USER_NAM = true;
	public static final int NEARBY_DISTANCE = 10000;
	/**
	 * Evaluates to 8046; unlike NEARBY_DISTANCE it is not final, so other code may change it at
	 * run time.
	 */
	public static int DEFAULT_SEARCH_RADIUS = 5000 + 3046;
	public static long executorId;
	public static Drawable placeholder;

	@Override
	public void onCreate() {
		super.onCreate();

		ShareReciver.SHARE_ACTION = getPackageName()
				+ "ui.activities.BaseActivity.KEY_SHARING_DATA";
		SendTapjoyActionReciver.ACTION = getPackageName()
				+ "ui.activities.SendTapjoyActionReciver.ACTION_SEND";
		// Each provider is created once here from the subclass factory methods; the matching
		// getters return null before onCreate.
		activityNavigator = createActivityNavigator();
		flurryProvider = createFlurryProvider();
		menuProvider = createMenuProvider();

		GlomperStore.initStaticVariables(this);

		placeholder = getResources().getDrawable(R.drawable.empty);

		// Fixed pixel value, not scaled by display density.
		maxBitmapHeight = 298;

		int authorWidth = this.getResources().getDrawable(R.drawable.avatar_place_holder)
				.getIntrinsicWidth();

		displayWidth = getResources().getDisplayMetrics().widthPixels;
		displayHeight = getResources().getDisplayMetrics().heightPixels;

		// The cast applies to 9.33 * density before multiplying by 4; with width 1080, density 2
		// and a 100 px avatar: (int)18.66 = 18, 18 * 4 = 72, 1080 - 72 - 100 = 908.
		itemImageContainerWidth = displayWidth - (int)(9.33 * getResources().getDisplayMetrics().density)
				* 4 - authorWidth;

		displayScale = getResources().getDisplayMetrics().density;
		app = this;

		host = getResources().getString(R.string.host_url);

		// Keeps only the host part of the configured URL, without scheme, port or path.
		hostOnly = Uri.parse(host).getHost();

		NotificationService.start(this, ConnectivityManager.CONNECTIVITY_ACTION, null);
		ImageUtils.init();
		// doInBackground runs on a worker thread so the queue lookup does not block startup; the
		// task only logs and changes nothing.
		new OfflineQueueCheck().execute();

	}

	private static int maxBitmapHeight;

	public static int getMaxBitmapHeight() {
		return maxBitmapHeight;
	}

	private static int itemImageContainerWidth;

	public static int getItemImageContainerWidth() {
		return itemImageContainerWidth;
	}

	public static float getDisplayScale() {
		return displayScale;
	}

	public static EventsApplication getApplication() {
		return app;

	}

	public static int getDisplayWidth() {
		return displayWidth;
	}

	public String getHost() {
		return host;
	}

	public String getHostOnly() {
		return hostOnly;
	}

	public static int getDisplayHeight() {
		return displayHeight;
	}

	public IActivityNavigator getActivityNavigator() {
		return activityNavigator;
	}

	public IFlurryProvider getFlurryProvider() {
		return flurryProvider;
	}

	public IMenuProvider getMenuProvider() {
		return menuProvider;
	}

	protected abstract IMenuProvider createMenuProvider();

	protected abstract IActivityNavigator createActivityNavigator();

	protected abstract IFlurryProvider createFlurryProvider();

	private class OfflineQueueCheck extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {

			final Context ctx = getApplicationContext();
			// If network connection is on, but offline queue persists
			if (ConnectivityUtils.isConnected(ctx)
					&& PlaybackOfflineQueueCommand.hasOfflineRequests(ctx))
				log.w("GlomperApplication: offline queue not empty and we have network connection");

			return null;
		}

	}

}
