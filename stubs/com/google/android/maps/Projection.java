/*
 * Stand-in for Google Maps v1 (com.google.android.maps.Projection): turns points into pixels of
 * the MapView stand-in and back (spherical Mercator around the view's centre and zoom).
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
