/*
 * Hosts a map-backed list of one user's events, chosen by the user id, name and friend flag that
 * runActivity puts in the intent. onCreate loads the saved events filter before reading the
 * intent, so createPageFragment can pass the city name, radius and either the saved city location
 * or the current location to the fragment. The query handler and stream manager are shared with
 * the fragment through the delegate getters, and the manager follows onResume and onPause.
 */
package com.quanolor.event.ui.activities.events;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.MapFragment;
import android.view.View;

import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.map.BaseMapActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.StreamAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.streams.StreamManager;

public class UserEventsListActivity extends BaseMapActivity implements StreamFragmentownerDelegate {
	
	public static final String  KEY_USER_ID = "user_id";
	public static final String  KEY_USER_NAME = "user_name";
    public static final String  KEY_IS_FRIEND = "is_friend";
	
    // events filter property
    private int radius = DEFAULT_SEARCH_RADIUS;
    private String cityName;
    private static final int DEFAULT_SEARCH_RADIUS = 8046;
    /**
     * Holds -1 until loadEventsFilter replaces it with the stored city id.
     */
    private int cityId = -1;
    /**
     * Stays null when no filter coordinates are stored; while null, the fragment starts from
     * getLocation() and later location fixes are forwarded to it.
     */
    private Location cityLoc;

    private long userId;
    private boolean isFriend;
    private String userName;

    private UserEventsListFragment eventsListFragment;
	private StreamAsyncQueryHandler loader;
	private StreamManager streamManager;

	
	public static void runActivity(Context from, long userId, String userName, boolean isFriend) {
		Intent i = new Intent(from, UserEventsListActivity.class);
		i.putExtra(KEY_USER_ID, userId);
		i.putExtra(KEY_USER_NAME, userName);
        i.putExtra(KEY_IS_FRIEND, isFriend);
		from.startActivity(i);	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        loadEventsFilter();
        userId = getIntent().getLongExtra(KEY_USER_ID, 0);
        userName = getIntent().getStringExtra(KEY_USER_NAME);
        isFriend = getIntent().getBooleanExtra(KEY_IS_FRIEND, false);
		loader = new StreamAsyncQueryHandler(this.getContentResolver());
        streamManager = new StreamManager(this);
	}
	
	@Override
	public MenuEnum getCurrentMenuItem() {
		return MenuEnum.NONE;
	}

    @Override
    protected boolean isShowMenuButton() {
        return true;
    }

    @Override
	protected void onPause() {
		streamManager.onActivityPause();
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
	}

    private void loadEventsFilter() {
        cityId = Storage.loadEventsFilterCityId(this);
        cityName = Storage.loadEventsFilterCityName(this);
        radius = Storage.loadEventsFilterRadius(this);
        // A stored radius of 0 counts as unset and falls back to DEFAULT_SEARCH_RADIUS.
        radius = radius == 0 ? DEFAULT_SEARCH_RADIUS : radius;
        long lat = Storage.loadEventsFilterLatitude(this);
        long lon = Storage.loadEventsFilterLongitude(this);

        // Coordinates are stored as whole numbers scaled by 1E6, so a stored latitude of 52520000
        // becomes 52.52; when both are 0 no city location is built.
        if (0 != lat || 0 != lon) {
            cityLoc = new Location(LocationManager.GPS_PROVIDER);
            cityLoc.setLatitude((double) lat / 1E6);
            cityLoc.setLongitude((double) lon / 1E6);
        }
    }

	@Override
	protected MapFragment createPageFragment() {
		 // A saved city location wins over getLocation(), so the fragment receives exactly one of
		 // the two.
		 eventsListFragment = UserEventsListFragment.create(userId, userName, isFriend, cityName, radius, cityLoc == null ? getLocation() : cityLoc);
		 return eventsListFragment;
	}




	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		streamManager.onActivityResume();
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
    public void setScrollableArea(View... vs) {
        super.setScrollableArea(vs);
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // Fixes go to the fragment only while no filter city is set, so a chosen city is never
        // replaced by the device position.
        if (null != location && null == cityLoc) {
            eventsListFragment.updateLocation(location);
        }
    }
}
