/*
 * Downloads a user's places from the server and stores each place with its dots and categories in
 * the content provider, then sends a single change notification for that user's places.
 * executeOnline builds the URL with getRequestUrl, reads a JSON array and hands it to
 * parsePlacesList. parsePlacesList writes rows through URIs that carry a skipnotify fragment and
 * calls notifyChange once, after the loop. Offline execution reports RESULT_OK without touching
 * storage. writeToParcel and CREATOR must keep the same field order.
 */
package com.quanolor.event.network.commands.users;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.places.GetPlacesNearbyCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserPlacesCommand extends JsonServiceCommand {
	private static final GlomperLogger log = GlomperLogger.getLogger();

	/**
	 * Only the place URI carries the tryToUpdate=1 query parameter; the dot and category URIs have
	 * just the skipnotify fragment.
	 */
	private static final Uri URI_PLACE_SKIP_NOTIFY = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/place")
			.buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
	private static final Uri URI_DOTS_SKIP_NOTIFY = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/dot")
			.buildUpon().fragment("skipnotify").build();
	private static final Uri URI_CATEGORIES_SKIP_NOTIFY = Uri.withAppendedPath(GlomperStore.CONTENT_URI,
			"places/category").buildUpon().fragment("skipnotify").build();

	/**
	 * Any value below 1 requests the "self" path, but the raw value is still stored as
	 * temp_user_id and used in the notification URI.
	 */
	private long userId;
	private Location location;
	private final ResultReceiver result;

	public GetUserPlacesCommand(long userId, Location location, ResultReceiver result) {
		this.userId = userId;
		this.result = result;
		this.location = location;
	}

	@Override
	protected String getApiPath() {
		return null;
	}

	@Override
	protected void executeOffline(Context context) {
		sendResult(result, RESULT_OK);
	}

	@Override
	protected void executeOnline(Context context) {
		// resultCode stays RESULT_OK unless something throws, and the finally block sends it, so
		// the receiver gets exactly one result per run.
		int resultCode = RESULT_OK;
		final long stime = System.currentTimeMillis();
		String uri = getRequestUrl(context);
		log.d("GetUserPlacesCommand.Request to %s", uri);
		try {
			JSONArray json = getJsonArray(new HttpGet(uri));
			log.d("GetUserPlacesCommand.Response: %s", json);
			parsePlacesList(context, json);
		} catch (final Exception e) {
			// If parsing fails partway, the places already inserted stay in the store and the
			// final notifyChange is skipped.
			log.e(e, "GetUserPlacesCommand.Cannot load data");
			resultCode = RESULT_EXCEPTION;
		} finally {
			log.d("GetUserPlacesCommand.Elapsed %s millis [%d]", (System.currentTimeMillis() - stime), Thread
					.currentThread().getId());
			sendResult(result, resultCode);
		}
	}

	private String getRequestUrl(Context context) {
		Uri.Builder builder = getUriBuilder(context);
		builder.appendPath("users");

		// Example: userId 0 or -1 gives .../users/self/places, and userId 42 gives
		// .../users/42/places.
		if (userId < 1) {
			builder.appendPath("self");
		} else {
			builder.appendPath(String.valueOf(userId));
		}

		builder.appendPath("places");

		return builder.build().toString();
	}

	/**
	 * Every element must have an int "id" and "dots" and "categories" arrays, because getInt and
	 * getJSONArray throw on a missing key and abort the whole loop.
	 */
	private void parsePlacesList(Context context, JSONArray places) throws JSONException {
		ContentResolver resolver = context.getContentResolver();
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			// The id is read first because every dot and category row built below refers to it.
			int placeId = place.getInt("id");
			ContentValues placeValues = JsonParserHelper.buildPlaceContentValues(place);
			ContentValues[] dots = getDots(placeId, place.getJSONArray("dots"));
			ContentValues[] categories = GetPlacesNearbyCommand.getCategories(placeId, placeValues, place
					.getJSONArray("categories"));

			// temp_user_id is added only after the categories are built, and just before the place
			// row is inserted.
			placeValues.put("temp_user_id", userId);
			// The place row goes in before its dots and categories are bulk inserted.
			resolver.insert(URI_PLACE_SKIP_NOTIFY, placeValues);

			resolver.bulkInsert(URI_DOTS_SKIP_NOTIFY, dots);
			resolver.bulkInsert(URI_CATEGORIES_SKIP_NOTIFY, categories);

		}
		if (location != null) {
			places.length();
		}
		// For a self request this notifies, for example, places/user/-1 rather than the logged-in
		// user's real id.
		resolver.notifyChange(Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/user/" + userId),
				null /* observer */);
	}

	/**
	 * Builds one row per dot with place_id, longitude, latitude and radius. A null array gives an
	 * empty array, so bulkInsert receives zero rows. Each dot must have all three doubles or
	 * getDouble throws.
	 */
	private ContentValues[] getDots(int placeId, JSONArray dots) throws JSONException {
		if (dots == null) {
			return new ContentValues[0];
		}
		final int dotsSize = dots.length();
		ContentValues[] result = new ContentValues[dotsSize];
		for (int j = 0; j < dotsSize; j++) {
			ContentValues data = new ContentValues();
			JSONObject dot = dots.getJSONObject(j);
			data.put("place_id", placeId);
			data.put("longitude", dot.getDouble("longitude"));
			data.put("latitude", dot.getDouble("latitude"));
			data.put("radius", dot.getDouble("radius"));
			result[j] = data;
		}
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is userId, a presence flag, the optional location, then the receiver.
		// createFromParcel reads them in this order, relying on Java's left-to-right argument
		// evaluation.
		dest.writeLong(userId);
		dest.writeInt(location != null ? 1 : 0);
		// the location is only read back when the flag above is set
		if (location != null) {
			dest.writeParcelable(location, flags);
		}
		dest.writeParcelable(result, flags);
	}

	public static final Parcelable.Creator<GetUserPlacesCommand> CREATOR = new Parcelable.Creator<GetUserPlacesCommand>() {
		@Override
		public GetUserPlacesCommand[] newArray(int size) {
			return new GetUserPlacesCommand[size];
		}

		@Override
		public GetUserPlacesCommand createFromParcel(Parcel source) {
			// A flag of 1 selects the location read and 0 yields null, matching what writeToParcel
			// wrote.
			return new GetUserPlacesCommand(source.readLong(), source.readInt() > 0 ? (Location) source
					.readParcelable(null) : null, (ResultReceiver) source.readParcelable(GetUserPlacesCommand.class
					.getClassLoader()));
		}
	};
}
