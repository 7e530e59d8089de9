/*
 * Static helpers over StreamFilters. The two builders wrap Filter objects into one JSON string,
 * and updateFilterLocation changes near-point filters in place, so a caller can serialise them
 * again for a new position.
 */
package com.quanolor.event.ui.activities.streams;

import android.location.Location;

import com.quanolor.event.ui.activities.streams.StreamFilters.EventsFilter;
import com.quanolor.event.ui.activities.streams.StreamFilters.Filter;
import com.quanolor.event.ui.activities.streams.StreamFilters.NearPointFilter;

/**
 * Builds and updates the stream filters (the JSON of StreamFilters) for the events lists.
 */
public final class StreamFilterUtils {

	private StreamFilterUtils() {
	}

	/**
	 * Events only: {"what":[{"dataIndex":"is_event","value":1}],...}.
	 */
	public static String getEventsFilter() {
		return StreamFilters.toJsonString(new Filter[] { new EventsFilter(true) });
	}

	/**
	 * Events within radius metres of the point: is_event plus a "where" with the radius and the
	 * center "lat,lon".
	 */
	public static String getEventsFilter(double latitude, double longitude, int radius) {
		return StreamFilters.toJsonString(new Filter[] { new EventsFilter(true),
				new NearPointFilter(latitude, longitude, radius) });
	}

	/**
	 * Moves each near-point filter to the location (only mutual filters follow it) and gives it
	 * the radius; a null location or a radius of 0 leaves that part as it is.
	 */
	public static void updateFilterLocation(Filter[] filters, Location location, int radius) {
		// A null array is ignored, and filters of other kinds in the array are left untouched.
		if (filters == null) {
			return;
		}
		for (Filter filter : filters) {
			if (filter instanceof NearPointFilter) {
				final NearPointFilter near = (NearPointFilter) filter;
				// Latitude and longitude always change together, so the center never mixes an old
				// and a new coordinate.
				if (location != null) {
					near.setLatitude(location.getLatitude());
					near.setLongitude(location.getLongitude());
				}
				// A negative radius is ignored as well; only a value above 0 replaces the range.
				if (radius > 0) {
					near.setRange(radius);
				}
			}
		}
	}
}
