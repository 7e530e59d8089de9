/*
 * Shows a story list, picked by a StreamMode passed in the launching intent, inside a map-based
 * page. onCreate reads the mode and optional user, and creates the query handler and stream
 * manager that the fragment gets through the delegate getters. createPageFragment loads the saved
 * filter and places the list at the saved city or at the device location. Location updates reach
 * the list only when no city is saved, and filter results from another activity are passed on to
 * the fragment.
 */
package com.quanolor.event.ui.activities.story;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.MapFragment;
import android.view.View;

import com.quanolor.event.store.Storage;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.map.BaseMapActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.StreamAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.streams.StreamManager;

import java.util.HashSet;

public class StoriesCatalogActivity extends BaseMapActivity implements StreamFragmentownerDelegate {
	
	public static final String KEY_MODE = "key_mode";
	private StreamMode mode;
	
	
	/**
	 * The mode travels as its enum name, which onCreate turns back with valueOf. The short
	 * overload passes -1 and null for the user.
	 */
	public static void runActivity(Context context, StreamMode mode, long userId, String userName) {
		Intent iMain = new Intent(context, StoriesCatalogActivity.class);
		iMain.putExtra(KEY_MODE, mode.name());
		iMain.putExtra(ARG_KEY_USER_ID, userId);
		iMain.putExtra(ARG_KEY_USER_NAME, userName);
		context.startActivity(iMain);
	}

	public static void runActivity(Context context, StreamMode mode) {
		runActivity(context, mode, -1, null);
	}
	
	/**
	 * Replaces a stored radius of 0.
	 */
	private static final int DEFAULT_SEARCH_RADIUS = 8046; // 5 miles
	
	public static final String ARG_KEY_USER_ID = "ARG_KEY_USER_ID";
	public static final String ARG_KEY_USER_NAME = "ARG_KEY_USER_NAME";
	
	/**
	 * Overwritten by loadEventsFilter before the fragment is built.
	 */
	private int radius = 30000;
	private String cityName;
	private Location cityLoc;
	private int cityId = -1;
	
	private long userId;
	private String userName;
	
	private StreamAsyncQueryHandler loader;
	private StreamManager streamManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Throws if the extra is missing or names no StreamMode constant, so every launch needs
		// runActivity or the same extra.
		mode = StreamMode.valueOf(getIntent().getStringExtra(KEY_MODE));
		
		// -1 when absent, the same value the short overload sends.
		userId = getIntent().getLongExtra(ARG_KEY_USER_ID, -1L);
		userName = getIntent().getStringExtra(ARG_KEY_USER_NAME);
		
		loader = new StreamAsyncQueryHandler(getContentResolver());
		streamManager = new StreamManager(this);
	}
	
	
	@Override
	public MenuEnum getCurrentMenuItem() {
		MenuEnum me;
		// Any mode not listed, such as the activity feed, highlights ACTIVITY_FEED.
		switch(mode){
		case FRIENDS_STORIES:
			me = MenuEnum.FRIENDS_EVENTS;
			break;
			
		case FAV_STORIES:
			me = MenuEnum.FAV_EVENTS;
			break;
			
		case POPULAR_NEARBY:
			me = MenuEnum.POPULAR_NEARBY;
			break;
		
		default:
			me = MenuEnum.ACTIVITY_FEED;
			break;
		}
		return me;
	}
	
	@Override
	protected boolean isShowMenuButton() {
		return true;
	}
	
	@Override
	protected void onPause() {
		// The manager pauses before super and resumes after it, the reverse order of the two
		// calls.
		streamManager.onActivityPause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		streamManager.onActivityResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstance) {}
	
	private void loadEventsFilter() {
		cityId = Storage.loadEventsFilterCityId(this);
		cityName = Storage.loadEventsFilterCityName(this);
		int tempRadius = Storage.loadEventsFilterRadius(this); 
		// A stored 0 gives 8046, and a stored 12000 stays 12000.
		radius = tempRadius == 0 ? DEFAULT_SEARCH_RADIUS : tempRadius;
		
		// Coordinates are stored as millionths of a degree, so 40712800 becomes 40.7128.
		long lat = Storage.loadEventsFilterLatitude(this);
		long lon = Storage.loadEventsFilterLongitude(this);
		// Both values 0 means no saved city, and cityLoc then stays null.
		if (0L != lat || 0L != lon) {
			cityLoc = new Location(LocationManager.GPS_PROVIDER);
			cityLoc.setLatitude((double) lat / 1000000);
			cityLoc.setLongitude((double) lon / 1000000);
		}
	}

	private StoriesListFragment eventsListFragment;
	
	@Override
	protected MapFragment createPageFragment() {
		// Must run first, since the fragment is built from cityName, radius and cityLoc.
		loadEventsFilter();
		// Falls back to the current location when no city is chosen.
		eventsListFragment = StoriesListFragment.create(mode, cityName, radius, cityLoc == null ? getLocation() : cityLoc, userId, userName);
		return eventsListFragment;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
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
		// eventsListFragment is set in createPageFragment, so this needs the page to exist. A
		// saved city keeps the list fixed at that point.
		if (null != location && null == cityLoc) {
			eventsListFragment.updateLocation(location);
		}
	}
	
	
	/** filter activity result START **/
	
	public static final int FILTER_DATA_REQUESR = 2;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result notifies the stream manager, whatever the request code.
		if(resultCode == Activity.RESULT_OK){
			streamManager.onActivityResult();
			switch(requestCode){
				case FILTER_DATA_REQUESR:
					onFilterChanged(data);
					break;
			}
		}
	}
	
	public void onFilterChanged(Intent data) {
		if (null != data) {
			// Both are read from fixed keys. The mode falls back to 0, and kinds is null when the
			// extra is absent.
			int mode = data.getIntExtra("ARG_KEY_MODE", 0);
				
			@SuppressWarnings("unchecked")
			HashSet<Integer> kinds = (HashSet<Integer>) data.getSerializableExtra("ARG_KEY_KINDS");
				
			// If the page has not been built yet, the new filter is dropped.
			if (null != eventsListFragment) {
				eventsListFragment.setFilter(mode, kinds);
			}
		}
		
	}
	/** filter activity result END **/


}
