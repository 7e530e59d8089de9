/*
 * Stand-in for Google Maps v1 (com.google.android.maps.MyLocationOverlay): while enabled it
 * listens to the enabled location providers and draws the last fix as a dot on the MapView
 * stand-in.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class MyLocationOverlay extends Overlay {
	private final LocationManager locationManager;
	private final MapView mapView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean enabled;
	private Location lastFix;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lastFix = location;
			mapView.postInvalidate();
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
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		paint.setColor(Color.BLUE);
	}

	/**
	 * Returns whether a provider could be listened to.
	 */
	public synchronized boolean enableMyLocation() {
		enabled = true;
		boolean listening = false;
		if (locationManager != null) {
			for (String provider : locationManager.getProviders(true)) {
				try {
					locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
					listening = true;
				} catch (SecurityException e) {
					// no permission for this provider
				}
			}
		}
		return listening;
	}

	public synchronized void disableMyLocation() {
		enabled = false;
		if (locationManager != null) {
			locationManager.removeUpdates(listener);
		}
	}

	public synchronized boolean isMyLocationEnabled() {
		return enabled;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Location fix = lastFix;
		if (!shadow && enabled && fix != null) {
			Point p = mapView.getProjection().toPixels(
					new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6)), null);
			canvas.drawCircle(p.x, p.y, 8f, paint);
		}
	}
}
