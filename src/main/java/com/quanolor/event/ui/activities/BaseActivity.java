/*
 * Hosts every screen in a two-page ViewPager: page 0 is a MenuFragment and page 1 is the main
 * fragment that subclasses supply through createPageFragment, and a swipe or the menu button moves
 * between them. Selecting page 0 runs onMenuOpened and any other page runs onMenuClosed. The
 * lifecycle methods share the isServicesCanceled flag with TaskUtils: the task root starts
 * background services in onCreate, onPause or onStop stops them once when this app's task is no
 * longer current, and onResume restarts them. Between onResume and onPause a connectivity receiver
 * and the LocationFinder are active. A missing stored token sends the user to SplashActivity, and
 * the main fragment is saved and restored across recreation.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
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
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.menu.MenuSupportActivity;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.utils.ConnectivityUtils;
import com.quanolor.event.utils.TaskUtils;

import java.util.Calendar;

public class BaseActivity extends FragmentActivity implements LocationListener, MenuSupportActivity {
    public static final int PICK_DATE_REQUEST = 1;
    /**
     * Bundle key that onSaveInstanceState writes the main fragment under and
     * onRestoreInstanceState reads it back from.
     */
    private static final String KEY_MAIN_FRAGMENT = "KEY_MAIN_FRAGMENT";
    /**
     * Intent extra holding the name of a MenuEnum constant; onNewIntent parses it with valueOf, so
     * an unknown name throws IllegalArgumentException.
     */
    public static final String KEY_NAVIGATION = "KEY_NAVIGATION";
    /**
     * Intent extra read in onNewIntent; when it is absent or false, ignoreResetOnPause becomes
     * true.
     */
    public static final String KEY_IN_ROOT = "KEY_IN_ROOT";
    public static final String KEY_SHOW_DASH_ACTION = "showDashAction";
    /**
     * This and DIST_TO_UPDATE are the thresholds passed to LocationFinder.getLastKnownLocation in
     * onResume.
     */
    private static long TIME_TO_UPDATE = 216000L;
    private static int DIST_TO_UPDATE = 50;

    protected static final GlomperLogger log = GlomperLogger.getLogger();

    private HScrollableViewPager viewPager;
    private ActivityManager activityManager;
    /**
     * True after this activity stopped the services on leaving the task. It keeps onPause and
     * onStop from stopping them twice and tells onResume to start them again.
     */
    private boolean isServicesCanceled;

    /**
     * When true, onPause and onStop leave the services running.
     */
    protected boolean doNotCancelServices;

    private ConnectivityReceiver connectivityReceiver;

    /**
     * Main fragment recovered in onRestoreInstanceState; the adapter uses it in place of a new
     * createPageFragment result.
     */
    private Fragment restoredMainFragment;
    /**
     * Written only by onNewIntent in this class.
     */
    protected boolean ignoreResetOnPause;

    private LocationFinder locationFinder;
    private Location location;
    private ImageButton menuBtn;

    protected MenuEnum navigationMenu;
    /**
     * Set by onBackPressed and never cleared here, so isOnBack stays true for the rest of this
     * instance's life.
     */
    private boolean onBack = false;

    protected boolean inNewIntent;

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        if (intent!=null){
            if(intent.getExtras()!=null&&intent.getExtras().containsKey(KEY_NAVIGATION)){
                navigationMenu =MenuEnum.valueOf(intent.getStringExtra(KEY_NAVIGATION));
                inNewIntent =true;
                // Inverse of KEY_IN_ROOT: an intent without that extra gives true.
                ignoreResetOnPause  = !intent.getBooleanExtra(KEY_IN_ROOT, false);
                ((EventsApplication)getApplication()).getActivityNavigator().runActivity(this, navigationMenu);
            }else{
                // Resetting all three fields means a later plain intent does not inherit an
                // earlier navigation request.
                navigationMenu=null;
                inNewIntent =false;
                ignoreResetOnPause =false;
                closeMenu();
            }
        }
    }
    /**
     * Subclasses should call this first, because the pager, the LocationFinder and activityManager
     * are all set up here and the other lifecycle methods use them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFormat(PixelFormat.RGBA_8888);
        super.onCreate(savedInstanceState);
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        locationFinder = new LocationFinder(this, this);

        boolean startSendEvent = false;
        if (getIntent() != null) {
            // A share (ACTION_SEND) intent changes how the missing-token case below is handled.
            startSendEvent = Intent.ACTION_SEND.equals(getIntent().getAction());
        }

        final String token = Storage.getTokenFromPreference(getApplicationContext());

        // With no stored token the splash screen is started. For a share intent the activity is
        // not finished; otherwise finish is requested, but the rest of onCreate still runs,
        // because finish does not leave the method.
        if (TextUtils.isEmpty(token)) {
            SplashActivity.start(this, startSendEvent);
            if (!startSendEvent) {
                finish();
            }
        }

        setContentView(R.layout.menu_swipe_activity);

        viewPager = (HScrollableViewPager) findViewById(R.id.menu_swipe_pager);
        // A negative page margin makes neighbouring pages overlap by menu_page_margin.
        viewPager.setPageMargin(-(int) getResources().getDimension(R.dimen.menu_page_margin));

        viewPager.setAdapter(new MenuPagerAdapter());
        // Starts on page 1 so the main content shows first and the menu sits to its left.
        viewPager.setCurrentItem(1);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int pos) {
                if (pos == 0) {
                    onMenuOpened();
                } else {
                    onMenuClosed();
                }
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        log.d("BaseActivity.onCreate(): isTaskRoot()=%s", (Object) isTaskRoot());
        // Only the root activity of the task starts the services, so activities opened on top of
        // it do not start them again.
        if (isTaskRoot()) {
            log.d("BaseActivity.onCreate(): startServices()");
            TaskUtils.startServices(getApplicationContext());
        }
        collectFlurry();
    }

    protected Fragment getPage(){
        // Reads the adapter's cached page field directly instead of calling getItem, so it never
        // creates a fragment and returns null until getItem(1) has run.
        return viewPager.getAdapter()==null?null:((MenuPagerAdapter)viewPager.getAdapter()).page;
    }
    public void onBackPressed(){
        onBack=true;
        super.onBackPressed();
    }
    public boolean isOnBack(){
        return onBack;
    }
    @Override
    protected void onDestroy() {
        // Services are stopped only when the root activity goes away and TaskUtils counts at most
        // one activity of this package.
        if (isTaskRoot() && TaskUtils.getActivitiesNumber(activityManager, getPackageName()) <= 1) {
            TaskUtils.stopServices(getApplicationContext());
        }
        super.onDestroy();
    }

    protected void collectFlurry() {
        FlurryUtils.onScreenOpened(this);
    }

    /**
     * Base value; subclasses return the menu entry they stand for.
     */
    public MenuEnum getCurrentMenuItem() {
        return MenuEnum.NONE;
    }

    /**
     * Needs a layout that contains btn_menu, and does nothing if it does not. A hidden button
     * still gets its click listener.
     */
    public void initMenuButton() {
        menuBtn = (ImageButton) findViewById(R.id.btn_menu);
        if(menuBtn!=null){
            if (!isShowMenuButton()) {
                menuBtn.setVisibility(View.GONE);
            }
            menuBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The button toggles: on the menu page it closes the menu, and on any other
                    // page it opens it.
                    if (viewPager.getCurrentItem() == 0) {
                        closeMenu();
                    } else {
                        openMenu();
                    }
                }
            });
        }
    }

    protected boolean isShowMenuButton() {
        return false;
    }

    //================================================================================================
    // Menu init
    //================================================================================================

    private MenuFragment getMenuFragment() {
        // Goes through getItem(0), which creates and caches a MenuFragment when none exists yet.
        return (MenuFragment) ((MenuPagerAdapter) viewPager.getAdapter()).getItem(0);
    }

    protected Fragment getMainFragment() {
        // Goes through getItem(1), so it can call createPageFragment and may return null.
        return ((MenuPagerAdapter) viewPager.getAdapter()).getItem(1);
    }

    protected void onMenuOpened() {
        Fragment page=getPage();
        // Before the menu shows, an open create panel on the main fragment is closed and the soft
        // keyboard is hidden.
        if(page!=null&& page  instanceof CreatePanelView.CreatePanelSupportedFragment){
            (( CreatePanelView.CreatePanelSupportedFragment)page).closeCreatePanel();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);

        MenuFragment menuFragment = getMenuFragment();
        menuFragment.closePopup();
        menuFragment.updateMenuCounters();
    }

    protected void onMenuClosed() {
        MenuFragment menuFragment = getMenuFragment();
        // Runs each time the pager leaves the menu page.
        menuFragment.resetUpdates();
    }

    public void openMenu() {
        viewPager.setCurrentItem(0);
    }

    public final void closeMenu() {
        viewPager.setCurrentItem(1);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 0 with a result other than RESULT_OK finishes the activity; every
        // other combination goes to super.
        if (requestCode != 0 || resultCode == Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, intent);
        } else {
            finish();
        }
    }

    protected void onStop() {
        // Stops services once, unless a subclass opted out or this app's task is still current.
        // onPause runs the same check, and the flag stops the second call.
        if (!isServicesCanceled && !doNotCancelServices && !TaskUtils.isThisTaskCurrent(activityManager, getPackageName())) {
            isServicesCanceled = true;
            TaskUtils.stopServices(getApplicationContext());
        }
        super.onStop();
    }

    protected void onStart() {
        super.onStart();
        // Each return to the foreground starts on the main page with the menu closed.
        closeMenu();

        FacebookHelper.tryToUpdateFacebookToken(this);
    }

    //================================================================================================
    // Swipe support
    //================================================================================================

    public void setScrollableArea(View... views) {
        viewPager.setScrollableView(views);
    }

    /**
     * Subclasses return their main page here. getItem(1) calls it while no page is cached and no
     * restored fragment exists.
     */
    protected Fragment createPageFragment() {
        return null;
    }

    //================================================================================================
    // Activity activities
    //================================================================================================

    protected void onResume() {
        super.onResume();

        log.d("BaseActivity.onResume(): isTaskRoot()=%s", (Object) isTaskRoot());

        // Restarts services that onPause or onStop stopped, and clears the flag so they can be
        // stopped again later.
        if (isServicesCanceled) {
            isServicesCanceled = false;
            TaskUtils.startServices(getApplicationContext());
        }

        // A new receiver is made on each resume and unregistered in onPause, so the two calls must
        // stay paired.
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Checks the connection state right away instead of waiting for a broadcast.
        ConnectivityUtils.checkConnectivity(this);

        locationFinder.onResume();
        // Seeds location with a recent known fix; onLocationChanged replaces it later.
        location=locationFinder.getLastKnownLocation(DIST_TO_UPDATE, TIME_TO_UPDATE);
    }



    protected void onPause() {
        log.d("BaseActivity.onPause()");

        // Dismisses any popup the menu fragment is showing before the activity leaves the
        // foreground.
        getMenuFragment().closePopup();

        unregisterReceiver(connectivityReceiver);
        locationFinder.onPause();
        if (!isServicesCanceled && !doNotCancelServices && !TaskUtils.isThisTaskCurrent(activityManager, getPackageName())) {
            isServicesCanceled = true;
            TaskUtils.stopServices(getApplicationContext());
        }

        super.onPause();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected int getBaseActivityTitleFeature() {
        return Window.FEATURE_NO_TITLE;
    }

    /**
     * Final so every screen routes menu choices the same way. It tells the navigator whether the
     * choice is the activity feed and whether the current screen is MyStreamActivity.
     */
    public final void onMenuSelected(MenuEnum menuItem) {
        ((EventsApplication)getApplication()).getActivityNavigator().runFromRootActivity(this, menuItem,
                menuItem == MenuEnum.ACTIVITY_FEED,
                this instanceof MyStreamActivity);
    }

    public Calendar getCurSelectedDate(){
        // Base value is the current moment; screens with a date picker can override it.
        return Calendar.getInstance();
    }

    //================================================================================================
    // Menu Pager Adapter
    //================================================================================================

    private class MenuPagerAdapter extends FragmentPagerAdapter {
        private MenuFragment menu;
        private Fragment page;

        public MenuPagerAdapter() {
            super(BaseActivity.this.getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int pos) {
            if (pos == 0) {
                if (menu == null) {
                    menu = new MenuFragment();
                }

                return menu;
            }

            if (page == null) {
                // A fragment restored from saved state is reused in place of a new one, so the
                // main page keeps its state across recreation.
                if(restoredMainFragment==null){
                    page=createPageFragment();
                }else{
                    page=restoredMainFragment;
                }
                return page;
            }

            return page;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation, FragmentPagerAdapter can return a fragment it finds in the
            // fragment manager without calling getItem. Copying it into menu keeps getMenuFragment
            // pointing at the attached instance.
            Object item = super.instantiateItem(container, position);
            if (position == 0 && item instanceof MenuFragment) {
                menu = (MenuFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }


    //================================================================================================
    // onSavedInstanceState
    //================================================================================================

    protected void onSaveInstanceState(Bundle outState) {
        // getMainFragment can create the page here if it does not exist yet.
        Fragment page = getMainFragment();
        if (page != null) {
            getSupportFragmentManager().putFragment(outState, BaseActivity.KEY_MAIN_FRAGMENT, page);
        }

        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(Bundle saveInstanceState) {
        super.onRestoreInstanceState(saveInstanceState);

        // Read after super so the fragment manager has already restored its fragments; the result
        // is null when nothing was saved.
        restoredMainFragment = getSupportFragmentManager().getFragment(saveInstanceState, KEY_MAIN_FRAGMENT);
    }

    //================================================================================================
    // Location support
    //================================================================================================

    public void onLocationChanged(Location location) {
        // Callback from LocationFinder; the newest fix replaces the stored one.
        this.location = location;
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public Location getLocation() {
        // May be null until a known or live fix arrives.
        return location;
    }

    //================================================================================================
    // Indicator support
    //================================================================================================

    public void showUpdatesIndicator() {
        if(menuBtn!=null){
            // Drawable level 1 on the menu button shows the updates indicator and level 0 hides
            // it; with no button both calls do nothing.
            menuBtn.setImageLevel(1);
        }
    }

    public void hideUpdatesIndicator() {
        if(menuBtn!=null){
            menuBtn.setImageLevel(0);
        }
    }

    public ImageButton getMenuBtn() {
        return menuBtn;
    }
}
