/*
 * Stand-in for Google Maps v1 (com.google.android.maps.MapController): moves the centre and zoom
 * of its MapView stand-in (no tiles, no animation: animateTo moves at once).
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}
}
