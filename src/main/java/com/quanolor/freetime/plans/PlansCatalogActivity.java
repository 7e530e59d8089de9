/*
 * Shows a list of plans for the stream mode named in the launching intent, inside a map-based
 * page. The list fragment is built from the saved events filter (city, radius, coordinates),
 * falling back to the current device location when no saved coordinates exist. Location updates,
 * filter results, back presses and date queries are routed to that fragment. The stream loader and
 * manager are created in onCreate and handed to fragments through the delegate getters, and the
 * manager is paused and resumed with the activity. A share receiver exists only in one
 * start-screen/mode combination and is registered only between onStart and onStop.
 */
package com.quanolor.freetime.plans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.MapFragment;
import android.view.View;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.flurry.FlurryUtils;
import com.quanolor.event.store.Storage;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.ShareReciver;
import com.quanolor.event.ui.activities.map.BaseMapActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.StreamAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.streams.StreamManager;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

public class PlansCatalogActivity extends BaseMapActivity implements
		StreamFragmentownerDelegate, LocationListFragment.LocaleActivitySupport {

	/**
	 * Extra holding the StreamMode's name; onCreate parses it with valueOf, so a missing or
	 * unknown name makes onCreate throw.
	 */
	public final static String KEY_STREAM_MODE = "KEY_STREAM_MODE";

	private StreamAsyncQueryHandler loader;
	private StreamManager streamManager;

	private PlansListFragment plansListFragment;

	private StreamMode mode;
	private Location cityLoc;
	private String cityName;
	/**
	 * Holds the default until loadEventsFilter replaces it with the saved radius.
	 */
	private int radius = EventsApplication.DEFAULT_SEARCH_RADIUS;
	private Locale locale;
	private int cityId = -1;
	private ShareReciver receiver;
	private IntentFilter intentFilter;
	/**
	 * Tracks receiver registration so onStart never registers it twice and onStop never
	 * unregisters one that is not registered.
	 */
	private boolean registered;

	public static void runActivity(Context context, StreamMode mode) {
		Intent intent = new Intent(context, PlansCatalogActivity.class);
		intent.putExtra(KEY_STREAM_MODE, mode.name());
		// SINGLE_TOP with CLEAR_TOP reuses an existing instance and drops activities above it
		// instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void runActivity(Context context, StreamMode mode,
			MenuEnum navigationMenu, boolean runMyself) {
		Intent intent = new Intent(context, PlansCatalogActivity.class);
		intent.putExtra(KEY_STREAM_MODE, mode.name());
		// The navigation extra is added only for a real menu item and only when the caller is not
		// launching this activity itself.
		if (navigationMenu != null && navigationMenu != MenuEnum.NONE && !runMyself) {
			intent.putExtra("KEY_NAVIGATION", navigationMenu.name());
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mode = StreamMode.valueOf(getIntent().getStringExtra(KEY_STREAM_MODE));

		// Only this combination creates the receiver; otherwise it stays null and onStart and
		// onStop skip registration.
		if ((Storage.getStartActivityId(this) == MenuEnum.POPULAR_NEARBY)&&(mode == StreamMode.NEARBY_PLANS)) {
			receiver = new ShareReciver(this);
			intentFilter = new IntentFilter(ShareReciver.SHARE_ACTION);
		}

		locale = Locale.getDefault();

		loader = new StreamAsyncQueryHandler(getContentResolver());
		streamManager = new StreamManager(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (receiver != null && !registered) {
			registerReceiver(receiver, intentFilter);
			registered = true;
		}
	}

	@Override
	protected void onStop() {
		if (receiver != null && registered) {
			unregisterReceiver(receiver);
			registered = false;
		}
		super.onStop();
	}

	/**
	 * Is this a favorites stream.
	 * 
	 * @return true if it is
	 */
	public boolean isFavorite() {
		return mode == StreamMode.FAV_PLANS || mode == StreamMode.FAV_STORIES;
	}

	@Override
	protected void collectFlurry() {
		// check for fav events opened
		if (isFavorite()) {
			FlurryUtils.onFavEventsOpened();
		} else {
			super.collectFlurry();
		}
	}

	@Override
	public MenuEnum getCurrentMenuItem() {
		// One-shot: the first call after the flag is set returns navigationMenu and clears the
		// flag, so later calls use the mode mapping below.
		if (inNewIntent) {
			inNewIntent = false;
			return navigationMenu;
		}

		// NEARBY_PLANS and POPULAR_NEARBY both map to POPULAR_NEARBY, FAV_PLANS maps to
		// FAV_EVENTS, and every other mode, FAV_STORIES included, maps to NONE.
		return (mode == StreamMode.NEARBY_PLANS ? MenuEnum.POPULAR_NEARBY
				: mode == StreamMode.FAV_PLANS ? MenuEnum.FAV_EVENTS
						: mode == StreamMode.POPULAR_NEARBY ? MenuEnum.POPULAR_NEARBY
								: MenuEnum.NONE);
	}

	@Override
	protected boolean isShowMenuButton() {
		return true;
	}

	@Override
	protected void onPause() {
		// The stream manager is paused before super and resumed after super, so it runs only while
		// the activity is fully active.
		streamManager.onActivityPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		streamManager.onActivityResume();
	}

	/**
	 * Writes nothing to the bundle and does not call super.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	private void loadEventsFilter() {
		cityId = Storage.loadEventsFilterCityId(this);
		cityName = Storage.loadEventsFilterCityName(this);
		int tempRadius = Storage.loadEventsFilterRadius(this);
		// A stored radius of 0 is treated as unset and replaced with the default.
		if (tempRadius == 0) {
			tempRadius = EventsApplication.DEFAULT_SEARCH_RADIUS;
		}
		radius = tempRadius;
		// coordinates are stored in microdegrees
		long latitude = Storage.loadEventsFilterLatitude(this);
		long longitude = Storage.loadEventsFilterLongitude(this);
		// Both values zero means no saved coordinates and leaves cityLoc null; otherwise
		// microdegrees become degrees, e.g. 55750000 / 1E06 = 55.75.
		if (0L != latitude || 0L != longitude) {
			cityLoc = new Location("gps");
			cityLoc.setLatitude(latitude / 1E06);
			cityLoc.setLongitude(longitude / 1E06);
		}
	}

	@Override
	protected MapFragment createPageFragment() {
		loadEventsFilter();
		// Saved city coordinates take precedence over the current device location.
		plansListFragment = PlansListFragment.create(cityName, radius,
				cityLoc != null ? cityLoc : getLocation(),
				mode, null);
		return plansListFragment;
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
	}

	@Override
	public StreamAsyncQueryHandler getStreamLoader() {
		return loader;
	}

	@Override
	public StreamManager getStreamManager() {
		return streamManager;
	}

	@Override
	public void setScrollableArea(View... view) {
		super.setScrollableArea(view);
	}

	@Override
	public void onLocationChanged(Location location) {

		super.onLocationChanged(location);
		// Forwarded only when no saved city location exists, so a fixed city filter is not moved
		// by device location changes.
		if (location != null && cityLoc == null && plansListFragment != null) {
			plansListFragment.updateLocation(location);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {

			// Every successful result notifies the stream manager; request code 2 also carries a
			// new filter.
			streamManager.onActivityResult();
			switch (requestCode) {
			case 2:
				onFilterChanged(data);
				break;
			}
		}
	}

	@Override
	public Calendar getCurSelectedDate() {
		// A date picked in the list takes priority over the base class selection.
		if (plansListFragment != null && plansListFragment.getPickedDate() != null) {
			return plansListFragment.getPickedDate();
		}

		return super.getCurSelectedDate();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open create panel and consumes the press; only a later press
		// reaches super.
		if (plansListFragment != null && plansListFragment.isCreatePanelOpened()) {
			plansListFragment.closeCreatePanel();
			return;
		}

		super.onBackPressed();
	}

	public void onFilterChanged(Intent data) {
		if (data != null) {
			// This local shadows the field; it defaults to 0 when absent, and kinds is null when
			// its extra is missing.
			int mode = data.getIntExtra("ARG_KEY_MODE", 0);
			@SuppressWarnings("unchecked")
			HashSet<Integer> kinds = (HashSet<Integer>) data
					.getSerializableExtra("ARG_KEY_KINDS");

			if (plansListFragment != null) {
				plansListFragment.setFilter(mode, kinds);
			}
		}
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

}
