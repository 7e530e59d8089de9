/*
 * Builds a content-provider selection for events near a point, taking the point and radius from
 * the stored events filter and falling back to the stored own position and the application's
 * default radius.
 */
package com.quanolor.event.network.commands.util;

import android.content.ContentResolver;
import android.content.Context;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.GlomperLogger;
import com.quanolor.event.UpdatePostresService;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.store.Storage;

public class PosterUtils {
	private static final GlomperLogger log = GlomperLogger.getLogger();

	public static String getEventsNearbySelection(Context context){
		double mylat = Storage.getMyLat(context);
		double mylon = Storage.getMyLon(context);
		// Filter coordinates are stored scaled by one million, so a stored 52500000 becomes 52.5
		// degrees.
		double lat = Storage.loadEventsFilterLatitude(context)/1E6;
		double lon = Storage.loadEventsFilterLongitude(context)/1E6;
		int rad =Storage.loadEventsFilterRadius(context);
		// Each coordinate falls back on its own, so a zero filter latitude with a nonzero filter
		// longitude mixes the own latitude with the filter longitude.
		if (lat==0) lat = mylat;
		if (lon==0) lon = mylon;
		if (rad==0) rad = EventsApplication.DEFAULT_SEARCH_RADIUS;

		return ProviderHelper.getNearbyPointSelectionWithNull(lat,lon,rad);
	}

	public static void updateSubscriptionPoster(Context context, ContentResolver resolver, long eventId){
	}

	public static void updateAllPosterCounts(Context context) {
	}

	public static void updateFavPoster(ContentResolver resolver, long eventId, UpdatePostresService.ViewType type) {
	}

}
