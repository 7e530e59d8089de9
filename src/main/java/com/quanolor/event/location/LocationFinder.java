/*
 * Finds the device position in two steps. getLastKnownLocation keeps the best cached fix from all
 * providers. If that fix is too old or too coarse, it registers a broadcast receiver and asks the
 * best enabled provider for updates through a PendingIntent. The first broadcast stops the
 * updates, unregisters the receiver, stores the position in Storage and notifies the listener only
 * if the position moved enough. onPause cancels a request that is still pending.
 */
package com.quanolor.event.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.Utils;
import com.quanolor.event.store.Storage;

import java.util.List;

public class LocationFinder {
    private static final GlomperLogger log = GlomperLogger.getLogger();
    private final Context context;
    private final LocationManager manager;
    private final LocationListener locationListener;
    /**
     * Fine accuracy is the criterion used to pick the provider for a fresh update.
     */
    private Criteria criteria;

    protected static String ACTION_SINGLE_LOCATION_UPDATE = "com.glomper.android.location.ACTION_SINGLE_LOCATION_UPDATE";
    private PendingIntent singleUpdate;
    /**
     * Shared by the receiver and onPause, so the receiver is unregistered only while it is
     * registered.
     */
    private boolean registered = false;

    /**
     * Survives across calls, so a fix found earlier is the baseline for later comparisons and for
     * the receiver's distance filter.
     */
    private Location bestLastResult = null;

    protected BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // requestLocationUpdates keeps delivering updates. Removing them on the first
            // broadcast turns the request into a single update.
            manager.removeUpdates(singleUpdate);
            // Unregistering failures are only logged, so the fix below is still processed.
            if (registered) {
                try {
                    context.unregisterReceiver(singleUpdateReceiver);
                } catch (Exception e) {
                    log.w(e, "cannot unregister listener");
                }
                registered = false;
            }
            Location location = (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
            log.d("location changed: %s", location);
            if (location != null) {
                // The position is stored even when the listener is not notified below.
                Storage.saveMyLocation(context, (float)location.getLatitude(), (float)location.getLongitude());
            }
            // The listener fires when there is no cached baseline, or when Utils.getDistance from
            // the baseline is at least MIN_DISTANCE.
            if (locationListener!=null&&location!=null&&(bestLastResult==null||Utils.getDistance(bestLastResult.getLatitude(), bestLastResult.getLongitude(), location.getLatitude(), location.getLongitude())>= MIN_DISTANCE)){
                locationListener.onLocationChanged(location);
            }
        }
    };
    public static final int MIN_DISTANCE = 50;

    public LocationFinder(Context context, LocationListener locationListener) {
        this.context = context;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.locationListener = locationListener;
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        Intent updateIntent = new Intent(ACTION_SINGLE_LOCATION_UPDATE);
        // The same PendingIntent is later passed to removeUpdates, so removal cancels exactly the
        // request made with it.
        singleUpdate = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * minTime is the largest acceptable age of a fix in milliseconds. minDistance is the largest
     * acceptable accuracy value. Both are also passed on as the update interval and distance.
     */
    public Location getLastKnownLocation(final int minDistance, final long minTime) {
        List<String> matchingProviders = manager.getAllProviders();
        for (String provider: matchingProviders){
            Location location = manager.getLastKnownLocation(provider);
            // Each provider's cached fix competes with bestLastResult, which may still hold the
            // winner of an earlier call.
            if ( location != null && isBetterLocation(location, bestLastResult, minTime) ){
                bestLastResult = location;
            }
        }
        //if the result is not good enough, request a single update
        if (locationListener!=null
                &&(System.currentTimeMillis() - (bestLastResult == null ? 0 : bestLastResult.getTime()) > minTime
                || (bestLastResult == null ? Float.MAX_VALUE : bestLastResult.getAccuracy()) > minDistance)) {
            // For example, with minTime 60000 and minDistance 100, a fix 30 s old with accuracy
            // 150 still triggers a request, because 150 > 100. With no fix at all, the age is
            // measured from 0 and the accuracy counts as Float.MAX_VALUE, so both tests pass. No
            // request is made without a listener.
            IntentFilter locIntentFilter = new IntentFilter(ACTION_SINGLE_LOCATION_UPDATE);
            // The receiver is registered before the request, so the first broadcast has somewhere
            // to go.
            context.registerReceiver(singleUpdateReceiver, locIntentFilter);
            registered = true;
            final String bestSuitableProvider = manager.getBestProvider(criteria, true);
            log.d("Best suitable provider: %s", bestSuitableProvider);
            // If no enabled provider matches, the receiver stays registered with no request behind
            // it until onPause.
            if (bestSuitableProvider!=null)
                manager.requestLocationUpdates(bestSuitableProvider, minTime, minDistance, singleUpdate);
            log.d("Requested single location update for %s", criteria);
        }
        // The return value is null when no provider had a cached fix, and then nothing is stored.
        if (bestLastResult!=null){
            Storage.saveMyLocation(context, (float)bestLastResult.getLatitude(), (float)bestLastResult.getLongitude());
        }
        return bestLastResult;
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected static boolean isBetterLocation(Location location, Location currentBestLocation, final long minTime) {
        // The rule: a fix newer than the current one by more than minTime wins, and one older by
        // more than minTime loses. Within that window, accuracy and provider decide.
        boolean result = false;
        if ( currentBestLocation == null ) {
            // A new location is always better than no location
            result = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > minTime;
            boolean isSignificantlyOlder = timeDelta < -minTime;
            boolean isNewer = timeDelta > 0;
            if (isSignificantlyNewer) {
                result = true;
            } else if (isSignificantlyOlder) {
                result = false;
            } else {
                // A smaller accuracy value is better. The int cast truncates, so 10.5 against 10.2
                // gives 0, which counts as neither more nor less accurate.
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // A loss of more than 200 in accuracy is tolerated for no newer fix.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Example: a fix 5 s newer with accuracy 150 against 20 gives a delta of 130. It
                // is less accurate but not significantly so, so it wins only if both fixes come
                // from the same provider.
                result = isMoreAccurate
                        || isNewer && !isLessAccurate
                        || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
            }
        }
        return result;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null provider names count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public void onResume() {
    }

    /**
     * Stops a pending single update. Unlike the receiver, this path does not catch unregister
     * failures.
     */
    public void onPause() {
        if (registered) {
            manager.removeUpdates(singleUpdate);
            context.unregisterReceiver(singleUpdateReceiver);
            registered = false;
        }
    }

}
