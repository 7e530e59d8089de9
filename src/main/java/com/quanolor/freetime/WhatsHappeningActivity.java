/*
 * Hosts the plans stream on top of the base map activity, in the stream mode named by the
 * launching intent. onCreate reads that mode and creates the stream loader and manager.
 * createPageFragment then reads the saved city and radius filter and builds the plans list
 * fragment, which the later location, filter-result, back-press and date callbacks forward to. A
 * share receiver is registered between onStart and onStop unless the start screen is the nearby
 * list.
 */
package com.quanolor.freetime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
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
import com.quanolor.freetime.plans.LocationListFragment;
import com.quanolor.freetime.plans.PlansListFragment;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

public class WhatsHappeningActivity extends BaseMapActivity implements StreamFragmentownerDelegate, LocationListFragment.LocaleActivitySupport {

	public static final String KEY_STREAM_MODE = "KEY_STREAM_MODE";

	private StreamManager streamManager;
	private StreamAsyncQueryHandler loader;
	private Location cityLoc;
	private String cityName;
	private int radius = EventsApplication.DEFAULT_SEARCH_RADIUS;
	private int cityId = -1;
	private IntentFilter intentFilter;
	private boolean registered;
	private StreamMode mode;
	private Locale locale;
	private ShareReciver receiver;
	private PlansListFragment plansListFragment;

	/**
	 * Both launchers store the mode by enum name, which onCreate turns back with valueOf.
	 * SINGLE_TOP with CLEAR_TOP reuses an instance already in the task, drops the activities above
	 * it and delivers the intent through onNewIntent.
	 */
	public static void runActivity(Context context, StreamMode mode) {
		Intent intent = new Intent(context, WhatsHappeningActivity.class);
		intent.putExtra(KEY_STREAM_MODE, mode.name());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	public static void runActivity(Context context, StreamMode mode, MenuEnum navigationMenu, boolean runMyself) {
		Intent intent = new Intent(context, WhatsHappeningActivity.class);
		intent.putExtra(KEY_STREAM_MODE, mode.name());
		// The navigation extra is sent only for a real menu item and only when runMyself is false.
		if (navigationMenu != null && navigationMenu != MenuEnum.NONE && !runMyself) {
			intent.putExtra("KEY_NAVIGATION", navigationMenu.name());
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With the nearby list as start screen no receiver is made, and receiver stays null, which
		// onStart and onStop check.
		if (Storage.getStartActivityId(this) != MenuEnum.POPULAR_NEARBY) {
			receiver = new ShareReciver(this);
	        intentFilter = new IntentFilter(ShareReciver.SHARE_ACTION);
		}
		
        this.locale = Locale.getDefault();
		// valueOf throws if the extra is missing, so the activity must be started through
		// runActivity or with KEY_STREAM_MODE set.
		this.mode = StreamMode.valueOf(getIntent().getStringExtra(KEY_STREAM_MODE));
		
		loader =  new StreamAsyncQueryHandler(getContentResolver());
		streamManager = new StreamManager(this);
	}
	
	public boolean isFavorite() {
		return mode == StreamMode.FAV_PLANS || mode == StreamMode.FAV_STORIES;
	}
	
	@Override
	protected void collectFlurry() {
		if (isFavorite()) {
			FlurryUtils.onFavEventsOpened();
		} else {
			super.collectFlurry();
		}
	}
	
	public MenuEnum getCurrentMenuItem() {
		// Right after a new intent, the inherited navigation item is returned once and the flag is
		// cleared. After that the item comes from the mode: FAV_PLANS gives FAV_EVENTS,
		// POPULAR_NEARBY gives POPULAR_NEARBY, and any other mode, FAV_STORIES included, gives
		// WHATS_HAPPENING.
		if (inNewIntent) {
			inNewIntent = false;
			return navigationMenu;
		}
		return mode == StreamMode.FAV_PLANS ? MenuEnum.FAV_EVENTS : 
			(mode == StreamMode.POPULAR_NEARBY ? 
					MenuEnum.POPULAR_NEARBY : MenuEnum.WHATS_HAPPENING);
	}
	
	@Override
	protected boolean isShowMenuButton() {
		return true;
	}
	
	protected void onPause() {
		// The stream manager is paused before the base class and resumed after it, so it is
		// stopped first and started last.
		streamManager.onActivityPause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		streamManager.onActivityResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
	private void loadEventsFilter() {
		cityId = Storage.loadEventsFilterCityId(this);
    	cityName = Storage.loadEventsFilterCityName(this);
    	int tempRadius = Storage.loadEventsFilterRadius(this);
    	// A stored radius of 0 means none was saved, so the application default is used, which
    	// FreeTimeApplication sets to 30000.
    	if (tempRadius == 0) {
    		tempRadius = EventsApplication.DEFAULT_SEARCH_RADIUS;
    	}
    	radius = tempRadius;
    	long latitude = Storage.loadEventsFilterLatitude(this);
    	long longitude = Storage.loadEventsFilterLongitude(this);
    	// Coordinates are stored as millionths of a degree, so 52520000 becomes 52.52. When both
    	// are 0, cityLoc is left as it was, and the device location is used if cityLoc is null.
    	if (0 != latitude || 0 != longitude)  {
    		cityLoc = new Location(LocationManager.GPS_PROVIDER);
    		cityLoc.setLatitude(latitude / 1000000.0);
    		cityLoc.setLongitude(longitude / 1000000.0);
    	}
	}
	
	@Override
	protected MapFragment createPageFragment() {
		loadEventsFilter();
		// A fixed city location wins over the device location, and the new fragment is handed to
		// the stream manager before it is returned.
		plansListFragment = PlansListFragment.create(cityName, radius, cityLoc == null ? getLocation():cityLoc, mode, null);
		streamManager.refresh(plansListFragment);
		return plansListFragment;
	}
	
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The registered flag keeps the receiver from being registered twice, or unregistered when
		// it never was registered.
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
	
	@Override
	public StreamAsyncQueryHandler getStreamLoader() {
		return loader;
	}
	
	@Override
	public StreamManager getStreamManager() {
		return streamManager;
	}
	
	@Override
	public void setScrollableArea(View... views) {
		super.setScrollableArea(views);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		// Device updates reach the list only while no city location is fixed, so a list built for
		// a filtered city keeps that city's location.
		if (location != null && cityLoc == null) {
			if (plansListFragment != null) {
				plansListFragment.updateLocation(location);
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any successful result refreshes the stream manager, and a filter result also updates the
		// list's filter.
		if (resultCode == Activity.RESULT_OK) {
			streamManager.onActivityResult();

			switch (requestCode) {
			case PlansListFragment.FILTER_DATA_REQUESR:
				onFilterChanged(data);
				break;
			}
		}
	}
	
	@Override
	public Calendar getCurSelectedDate() {
		if (plansListFragment != null && plansListFragment.getPickedDate() != null) {
			return plansListFragment.getPickedDate();
		}
		return super.getCurSelectedDate();
	}
	
	@Override
	public void onBackPressed() {
		if (plansListFragment != null && plansListFragment.isCreatePanelOpened()) {
			plansListFragment.closeCreatePanel();
		} else {
			super.onBackPressed();
		}
	}
	
	public void onFilterChanged(Intent data) {
		if (data != null) {
			// Missing extras fall back to mode 0 and a null kinds set, which are passed to the
			// fragment unchanged.
			int mode = data.getIntExtra("ARG_KEY_MODE", 0);
			HashSet<Integer> kinds = (HashSet<Integer>) data.getSerializableExtra("ARG_KEY_KINDS");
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
