/*
 * Base activity for the map screens: a two-page swipe pager puts a menu fragment on page 0 and the
 * main content fragment on page 1, and each page change runs onMenuOpened or onMenuClosed.
 * Subclasses supply the content through createPageFragment and call initMenuButton and initMap
 * once their layout holds those views. Background services start in onCreate when this is the task
 * root. They stop in onPause or onStop when this task is no longer current and restart in
 * onResume. LocationFinder reports to this class as its LocationListener, and each fix recenters
 * the map.
 */
package com.quanolor.event.ui.activities.map;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.MapFragment;
import android.support.v4.app.MapFragmentActivity;
import android.support.v4.app.MapFragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.GlomperLogger;
import com.quanolor.event.R;
import com.quanolor.event.flurry.FlurryUtils;
import com.quanolor.event.location.LocationFinder;
import com.quanolor.event.network.ConnectivityReceiver;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.FacebookHelper;
import com.quanolor.event.ui.activities.HScrollableViewPager;
import com.quanolor.event.ui.activities.SplashActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.menu.MenuSupportActivity;
import com.quanolor.event.ui.activities.streams.AbsAutoRefreshListMapFragment;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.utils.ConnectivityUtils;
import com.quanolor.event.utils.TaskUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.util.Calendar;

public class BaseMapActivity extends MapFragmentActivity implements LocationListener, MenuSupportActivity {
	protected static final GlomperLogger log = GlomperLogger.getLogger();
	public static final String KEY_SHOW_DASH_ACTION = "showDashAction";
	/**
	 * Intent extra holding the name of a MenuEnum constant; onNewIntent turns it back into the
	 * constant with valueOf, so it must match a constant name exactly.
	 */
	public static final String KEY_NAVIGATION = "KEY_NAVIGATION";
	/**
	 * Bundle key that onSaveInstanceState and onRestoreInstanceState use to carry the main content
	 * fragment across recreation.
	 */
	private static final String KEY_MAIN_FRAGMENT = "KEY_MAIN_FRAGMENT";
	

	private HScrollableViewPager viewPager;
	private ConnectivityReceiver connectivityReceiver;
	/**
	 * Set when onPause or onStop stops the services, so they are stopped only once per trip to the
	 * background; onResume clears it and starts them again.
	 */
	private boolean isServicesCanceled;
	private ActivityManager activityManager;
	private LocationFinder locationFinder;
	private Location location;
	/**
	 * Passed with DIST_TO_UPDATE as the time and distance bounds of getLastKnownLocation in
	 * onResume.
	 */
	private static long TIME_TO_UPDATE = 216000L;
	private static int DIST_TO_UPDATE = 55;
	/**
	 * Filled by onRestoreInstanceState; the pager adapter hands it out as page 1 in place of a new
	 * createPageFragment result.
	 */
	private MapFragment restoredMainFragment;
	/**
	 * When true, onPause and onStop leave the services running; subclasses set it.
	 */
	protected boolean doNotCancelServices;
	protected boolean inNewIntent;
	private ImageButton menuBtn;
	protected MenuEnum navigationMenu;
	public static final String COORDINATE_LATITUDE = "latitude";
	public static final String COORDINATE_LONGITUDE = "longitude";
	private MapView mapView;
	private MyLocationOverlay myLocationOverlay;
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// Without the navigation extra, the stored menu choice is cleared and the pager goes
			// back to the content page.
			if ((intent.getExtras() != null) && (intent.getExtras().containsKey(KEY_NAVIGATION))) {
				navigationMenu = MenuEnum.valueOf(intent.getStringExtra(KEY_NAVIGATION));
				inNewIntent = true;

				((EventsApplication) getApplication()).getActivityNavigator().runActivity(this, navigationMenu);
			} else {
				navigationMenu = null;
				inNewIntent = false;
				closeMenu();
			}
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		locationFinder = new LocationFinder(this, this);
		
		
		// Without a stored token go back to the splash screen
		String accessToken = Storage.getTokenFromPreference(getApplicationContext());
		// With no stored access token the user is sent to the splash screen and this activity is
		// finished.
		if (TextUtils.isEmpty(accessToken)) {
			SplashActivity.start(this);
			finish();
		}

		setContentView(R.layout.menu_swipe_activity);

		viewPager = (HScrollableViewPager) findViewById(R.id.menu_swipe_pager);
		// A negative margin makes neighbouring pages overlap by menu_page_margin; a 40 px
		// dimension becomes -40, so the pages overlap by 40 px.
		viewPager.setPageMargin(-(int) getResources().getDimension(R.dimen.menu_page_margin));
		viewPager.setAdapter(new MenuPagerAdapter());

		// Opens on the content page; the menu sits on page 0, to its left.
		viewPager.setCurrentItem(1);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(final int pos) {
				if (pos == 0) {
					onMenuOpened();
				} else {
					onMenuClosed();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		log.d("BaseMapActivity.onCreate(): isTaskRoot()=%s", isTaskRoot());
		// Only the root activity of the task starts the services, so activities opened on top of
		// it do not start them a second time.
		if (isTaskRoot()) {
			log.d("BaseMapActivity.onCreate(): startServices()");
			TaskUtils.startServices(getApplicationContext());
		}
		
		collectFlurry();
	}

	protected MapFragment getPage() {
		// Reads the adapter's cached page field and never creates a fragment, so it stays null
		// until getItem(1) has run; getMainFragment creates the page instead.
		return (viewPager.getAdapter() == null) ? null : ((MenuPagerAdapter) viewPager.getAdapter()).page;
	}

	protected void collectFlurry() {
		FlurryUtils.onScreenOpened(this);
	}

	@Override
	protected void onDestroy() {
		// Stops the services only when this is the task root and no more than one activity of this
		// package is left, which is this one.
		if (isTaskRoot() && (TaskUtils.getActivitiesNumber(activityManager, getPackageName()) <= 1)) {
			TaskUtils.stopServices(getApplicationContext());
		}
		super.onDestroy();
	}

	public MenuEnum getCurrentMenuItem() {
		// Default for the menu support interface; subclasses return their own entry.
		return MenuEnum.NONE;
	}
	
	public void initMenuButton() {
		menuBtn = (ImageButton) findViewById(R.id.btn_menu);
		if (menuBtn != null) {
			// isShowMenuButton is false here, so the button is hidden unless a subclass overrides
			// it; the click listener is attached in either case.
			if (!isShowMenuButton()) {
				menuBtn.setVisibility(View.GONE);
			}
			menuBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button toggles the pager: on the menu page it closes the menu, otherwise
					// it opens it.
					if (viewPager.getCurrentItem() == 0) {
						closeMenu();
					} else {
							openMenu();
					}
				}
			});
		}
	}
	
	public void initMap(){
		mapView = (MapView) findViewById(R.id.map_view);
		// Zoom 14 is set on every call; the map is centred only if a location is already known.
		mapView.getController().setZoom(14);
		if (location != null){
			// GeoPoint takes microdegrees: latitude 52.52 becomes 52520000, and the int cast drops
			// any fraction.
			mapView.getController().setCenter(new GeoPoint((int) (location.getLatitude() * 1E6),(int) (location.getLongitude() * 1E6)));
		}
		// Guarded so that repeated calls add the my-location overlay once; onResume and onPause
		// enable and disable it afterwards.
		if (myLocationOverlay==null){
			myLocationOverlay = new MyLocationOverlay(this, mapView);
			mapView.getOverlays().add(myLocationOverlay);
			myLocationOverlay.enableMyLocation();
		}
	}

	protected boolean isShowMenuButton() {
		return false;
	}

	protected void onMenuOpened() {
        // Hides the soft keyboard when the menu opens, so it does not cover the menu.
        InputMethodManager imm = (InputMethodManager)getSystemService(
        	      Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
		MapFragment page = getPage();
		if (page != null && page instanceof CreatePanelView.CreatePanelSupportedFragment) {
			((CreatePanelView.CreatePanelSupportedFragment) page).closeCreatePanel();
		}

		getMenuFragment().closePopup();

		runMenuUpdater();

		// With no arguments an empty array is passed to the pager's scrollable views.
		setScrollableArea();
	}

	public MapMenuFragment getMenuFragment() {
		// getItem(0) creates the menu fragment on first use, so this returns the adapter's menu
		// instance.
		return (MapMenuFragment) ((MenuPagerAdapter) viewPager.getAdapter()).getItem(0);
	}

	protected MapFragment getMainFragment() {
		// On first use this can call createPageFragment, which returns null in this class.
		return ((MenuPagerAdapter) viewPager.getAdapter()).getItem(1);
	}

	public void runMenuUpdater() {
		MapMenuFragment fr = (MapMenuFragment) ((MenuPagerAdapter) viewPager.getAdapter()).getItem(0);
		if (fr != null) {
			fr.updateMenuCounters();
		}
	}

	protected void onMenuClosed() {
		MapMenuFragment menuFragment = getMenuFragment();
		menuFragment.resetUpdates();
		MapFragment fr = getPage();
		// Only an auto-refresh list fragment provides scrollable views; for any other page the
		// current scrollable area is kept.
		if (fr instanceof AbsAutoRefreshListMapFragment) {
			AbsAutoRefreshListMapFragment absFr = (AbsAutoRefreshListMapFragment) fr;
			setScrollableArea(absFr.getScrollabelsAres());
		}
	}

	public void openMenu() {
		viewPager.setCurrentItem(0);
	}

	/**
	 * Final because onNewIntent and onStart depend on page 1 being the content page.
	 */
	public final void closeMenu() {
		viewPager.setCurrentItem(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With request code 0, any result other than RESULT_OK finishes the activity, and the
		// result is not passed on to super.
		if (requestCode == 0 && resultCode != RESULT_OK) {
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		// Same rule as in onPause; isServicesCanceled keeps a second stop from running when onStop
		// follows onPause.
		if (!isServicesCanceled && !doNotCancelServices
				&& !TaskUtils.isThisTaskCurrent(activityManager, getPackageName())) {
			isServicesCanceled = true;
			TaskUtils.stopServices(getApplicationContext());
		}
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start shows the content page, so the menu is never left open when the activity
		// comes back.
		closeMenu();
		FacebookHelper.tryToUpdateFacebookToken(this);
	}

	public void setScrollableArea(View... v) {
		viewPager.setScrollableView(v);
	}

	protected MapFragment createPageFragment() {
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		log.d("BaseMapActivity.onResume(): isTaskRoot()=%s", isTaskRoot());
		// Restarts services that onPause or onStop stopped while the task was in the background.
		if (isServicesCanceled) {
			isServicesCanceled = false;
			TaskUtils.startServices(getApplicationContext());
		}

		// A new receiver is registered on each resume and unregistered in onPause, so the two
		// calls must stay paired.
		connectivityReceiver = new ConnectivityReceiver();
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		ConnectivityUtils.checkConnectivity(this);
		locationFinder.onResume();
		// Refreshes the cached location, which can be null; initMap reads it to centre the map.
		location = locationFinder.getLastKnownLocation(DIST_TO_UPDATE, TIME_TO_UPDATE);
		if (myLocationOverlay != null && !myLocationOverlay.isMyLocationEnabled()){
			myLocationOverlay.enableMyLocation();	
		}
	}

	@Override
	protected void onPause() {
		log.d("BaseMapActivity.onPause()");
		// Through MapMenuFragment this also resets the stored last notification time.
		getMenuFragment().closePopup();
		unregisterReceiver(connectivityReceiver);
		locationFinder.onPause();
		if (myLocationOverlay != null && myLocationOverlay.isMyLocationEnabled()){
			myLocationOverlay.disableMyLocation();	
		}

		if (!isServicesCanceled && !doNotCancelServices
				&& !TaskUtils.isThisTaskCurrent(activityManager, getPackageName())) {
			isServicesCanceled = true;
			TaskUtils.stopServices(getApplicationContext());
		}
		super.onPause();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected int getBaseActivityTitleFeature() {
		return Window.FEATURE_NO_TITLE;
	}

	/**
	 * Fixed two-page adapter that caches both fragments in fields, so repeated getItem calls
	 * return the same instances.
	 */
	private class MenuPagerAdapter extends MapFragmentPagerAdapter {
		private MapMenuFragment menu;
		private MapFragment page;

		public MenuPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public MapFragment getItem(int pos) {
			MapFragment fr;
			if (pos == 0) {
				if (menu == null) {
					fr = menu = new MapMenuFragment();
				} else {
					fr = menu;
				}
			} else {
				if (page == null) {
					// A fragment restored from saved state takes priority over a new one from
					// createPageFragment.
					fr = page = (restoredMainFragment == null) ? createPageFragment() : restoredMainFragment;
				} else {
					fr = page;
				}
			}
			return fr;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base adapter may return a fragment other than the cached one, so page 0's result
			// is stored back in menu for getMenuFragment to use.
			Object item = super.instantiateItem(container, position);
			if (position == 0 && item instanceof MapMenuFragment) {
				menu = (MapMenuFragment) item;
			}
			return item;
		}

		@Override
		public int getCount() {
			return 2;
		}

	}

	@Override
	public final void onMenuSelected(MenuEnum menuItem) {
		((EventsApplication) getApplication()).getActivityNavigator().runFromRootActivity(this, menuItem,
				menuItem == MenuEnum.ACTIVITY_FEED, false);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		MapFragment fragment = getMainFragment();
		if (fragment != null) {
			// Saved as a fragment manager reference under KEY_MAIN_FRAGMENT and read back in
			// onRestoreInstanceState.
			getSupportFragmentManager().putFragment(outState, KEY_MAIN_FRAGMENT, fragment);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Null when nothing was saved under the key; getItem then falls back to
		// createPageFragment.
		restoredMainFragment = (MapFragment) getSupportFragmentManager().getFragment(savedInstanceState,
				KEY_MAIN_FRAGMENT);
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		// Recentres the map on each fix, but only after initMap has set mapView.
		if (location != null && mapView != null){
			mapView.getController().setCenter(new GeoPoint((int) (location.getLatitude() * 1E6),(int) (location.getLongitude() * 1E6)));
		}	
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void removeScrollableArea(View... v) {
		viewPager.removeScrollableArea(v);
		
	}
		public Location getLocation() {
			return location;
		}

		public Calendar getCurSelectedDate() {
			// Always the current date and time.
			return Calendar.getInstance();
		}

		@Override
		public void showUpdatesIndicator() {
			if (menuBtn != null) {
				// Image level 1 shows the updates state on the menu button; hideUpdatesIndicator
				// sets level 0 to clear it.
				menuBtn.setImageLevel(1);
			}	
		}

		@Override
		public void hideUpdatesIndicator() {
			if (menuBtn != null) {
				menuBtn.setImageLevel(0);
			}	
		}

		public boolean isMapShown() {
			MapFragment fragment = getMainFragment();
			// True only when the main fragment is an auto-refresh list fragment that reports its
			// map as shown.
			return (fragment != null && fragment instanceof AbsAutoRefreshListMapFragment) && ((AbsAutoRefreshListMapFragment) fragment).isMapShown();
		}
}
