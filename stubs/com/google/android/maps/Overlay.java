/*
 * Stand-in for Google Maps v1 (com.google.android.maps.Overlay): something drawn over the
 * MapView stand-in that may take taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
