/*
 * Stand-in for Google Maps v1 (com.google.android.maps.MapActivity), the activity that hosts a
 * MapView. The real one is a plain Activity; this one is rooted on the support library's
 * FragmentActivity (support-v4 r7, served), so that the support-library fork's
 * MapFragmentActivity (stubs/android/support/v4/app) hosts fragments with the served fragment
 * manager instead of a copy of it.
 */
package com.google.android.maps;

import android.support.v4.app.FragmentActivity;

public abstract class MapActivity extends FragmentActivity {

	protected abstract boolean isRouteDisplayed();
}
