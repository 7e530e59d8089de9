/*
 * Replacement for the support-library fork's android.support.v4.app.MapFragmentActivity (a
 * MapActivity that hosts fragments; the fork is not served). The Google Maps v1 stand-in
 * MapActivity (stubs/com/google/android/maps) is itself a FragmentActivity of the served
 * support-v4 r7 jar, so this activity hosts MapFragments through that jar's fragment manager
 * (getSupportFragmentManager(): transactions, putFragment/getFragment, lifecycle dispatch).
 */
package android.support.v4.app;

import com.google.android.maps.MapActivity;

public class MapFragmentActivity extends MapActivity {

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
