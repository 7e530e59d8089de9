/*
 * Subclasses supply onPostExecute and start the task with execute(location); the geocoder call
 * runs in doInBackground on a worker thread, and the resulting list is handed back on the UI
 * thread.
 */
package com.quanolor.event.utils.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

/**
 * Looks up the address of a location off the UI thread, since the geocoder can block on network
 * access. getFromLocation is asked for at most 1 result; it may return an empty list, and a
 * locality that is null. The caller takes the list in onPostExecute: null when the lookup failed.
 */
public abstract class AddressLookup extends AsyncTask<Location, Void, List<Address>> {

    private final Context context;

    public AddressLookup(Context context) {
        this.context = context;
    }

    @Override
    protected List<Address> doInBackground(Location... locations) {
        // A new Geocoder is built on each run from the context stored at construction.
        Geocoder geocoder = new Geocoder(context);
        try {
            // Only locations[0] is read, so extra locations are ignored, and calling execute()
            // with none fails with an index error inside the task.
            return geocoder.getFromLocation(locations[0].getLatitude(), locations[0].getLongitude(), 1);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
