/*
 * Logs screen views to Flurry as a "SCREEN" event whose "Title" argument names the screen. On the
 * first activity call, a static map from activity class to title is filled once by the
 * application's Flurry provider. Activities absent from the map are not logged. Fixed screens such
 * as favorites and own profile are logged directly by title.
 */
package com.quanolor.event.flurry;

import android.app.Activity;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.quanolor.event.EventsApplication;

import java.util.HashMap;

public class FlurryUtils {
    public static String API_KEY = "YOUR_FLURRY_API_KEY";

    private static HashMap<Class, String> screens;
    public static String SCREEN_FAVORITE_EVENTS = "Favorite Events";
    private static final String SCREEN_MY_PROFILE = "My Profile";

    public static void onScreenOpened(Activity activity) {
        // The map is built only on the first call and then kept in the static field for the rest
        // of the process.
        if (screens == null) {
            screens = new HashMap<Class, String>();
            ((EventsApplication) activity.getApplication()).getFlurryProvider().initActionMap(screens);
        }

        // An activity with no entry in the map produces no event.
        if (screens.containsKey(activity.getClass())) {
            onScreenOpened(screens.get(activity.getClass()));
        }
    }

    private static void onScreenOpened(final String screen) {
        // A null or empty title is skipped, so a class mapped to "" is never logged.
        if (!TextUtils.isEmpty(screen)) {
            HashMap<String, String> args = new HashMap<String, String>();
            args.put(SCREEN_TITLE, screen);
            FlurryAgent.logEvent(EVENT_SCREEN, args);
        }
    }

    public static void onFavEventsOpened() {
        onScreenOpened(SCREEN_FAVORITE_EVENTS);
    }

    public static void onMyProfileOpened() {
        onScreenOpened(SCREEN_MY_PROFILE);
    }

    private static final String EVENT_SCREEN = "SCREEN";
    private static final String SCREEN_TITLE = "Title";
}
