/*
 * Lets a caller register for location updates while overriding only the callback it needs,
 * typically onLocationChanged; status and provider-state changes are otherwise ignored.
 */
package com.quanolor.event.utils.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * LocationListener with empty methods, so a listener overrides only the callbacks it needs.
 */
public class LocationListenerAdapter implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
