/*
 * Loads places around a location or matching a text query and mirrors them, with their dots and
 * categories, into the local content provider. executeOnline builds the request from the fields,
 * then builds the place row and its child rows for each returned place. getCategories copies the
 * first category onto the place row before that row is inserted. On nearby loads, places already
 * flagged are re-marked before the inserts, and every row left above 1 is reset to 0 after them.
 * In every outcome the receiver then gets RESULT_OK.
 */
package com.quanolor.event.network.commands.places;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPlacesNearbyCommand extends JsonServiceCommand {

    /**
     * placesUri, dotsUri and categoriesUri carry the skipnotify fragment, and placesUri also
     * carries tryToUpdate=1. The two plain URIs here are the ones notified after a non-empty load.
     */
    private static final Uri URI_PLACES_NEARBY =
            Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/nearby");
    private static final Uri URI_PLACES_BASE =
            Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/place");
    private static final Uri placesUri =
            URI_PLACES_BASE.buildUpon()
            .fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
    private static final Uri dotsUri =
            Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/dot")
            .buildUpon().fragment("skipnotify").build();
    private static final Uri categoriesUri =
            Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/category").buildUpon()
            .fragment("skipnotify").build();

    /**
     * Request inputs: partial is the text query and location the centre. distance -1 means no
     * distance parameter, exceptPlaceId names a place left out of storage, and placesIds is an id
     * list passed through as given.
     */
    private String partial;
    private Location location;
    private boolean nearby;
    private int distance;
    private long exceptPlaceId;
    private String placesIds;

    private final ResultReceiver receiver;

    public GetPlacesNearbyCommand(Location location, String placesPartial, boolean nearby, int distance, long exceptPlaceId,
                                  String placesIds, ResultReceiver receiver) {
        this.location = location;
        this.partial = placesPartial;
        this.nearby = nearby;
        this.distance = distance;
        this.receiver = receiver;
        this.exceptPlaceId = exceptPlaceId;
        this.placesIds = placesIds;
    }

    /**
     * Location-based form: no query, the default distance, and 0 as the excluded place id.
     */
    public GetPlacesNearbyCommand(Location location, boolean nearby, String placesIds, ResultReceiver receiver) {
        this(location, null, nearby, EventsApplication.NEARBY_DISTANCE, 0, placesIds, receiver);
    }

    /**
     * Query-only form: with no location, only the query, the scaled default distance and the
     * nearby flag shape the request.
     */
    public GetPlacesNearbyCommand(String placePartial, ResultReceiver receiver) {
        this(null, placePartial, true, EventsApplication.NEARBY_DISTANCE, 0, null, receiver);
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", this.getClass().getSimpleName());
        sendResult(receiver, RESULT_OK);
    }

    @Override
    protected void executeOnline(Context context) {
        long stime = System.currentTimeMillis();
        try {
            Uri.Builder uriBuilder = getUriBuilder(context)
                    .appendPath("places")
                    .appendPath("nearby");
            if (location != null) {
                uriBuilder.appendQueryParameter("latitude", Double.toString(location.getLatitude()));
                uriBuilder.appendQueryParameter("longitude", Double.toString(location.getLongitude()));
            }
            // A text query widens the radius twentyfold: a distance of 500 sends 10000, while a
            // plain nearby search sends 500.
            if (distance != -1) {
                uriBuilder.appendQueryParameter("distance",
                        String.valueOf((partial != null) ? distance * 20 : distance));
            }
            if (partial != null) {
                uriBuilder.appendQueryParameter("query", partial);
            }
            if (!TextUtils.isEmpty(placesIds)) {
                uriBuilder.appendQueryParameter("placesIds", placesIds);
            }

            String uri = uriBuilder.build().toString();
            log.d("GetPlacesNearbyCommand: Request to %s", uri);

            JSONArray jsonPlaces = getJsonArray(new HttpPost(uri));
            log.d("GetPlacesNearbyCommand: JSON response: %s", jsonPlaces);

            ContentResolver resolver = context.getContentResolver();
            int length = jsonPlaces.length();

            // Before writing, rows flagged by an earlier nearby load get a new _nearby value in
            // one update. This step is skipped for an empty response, so the old nearby set stays
            // untouched when nothing came back.
            if (nearby && length > 0) {
                ContentValues cv = new ContentValues(1);
                cv.put("_nearby", "_nearby+1");
                resolver.update(placesUri, cv, "_nearby>0", null);
            }

            for (int i = 0; i < length; i++) {
                JSONObject place = jsonPlaces.getJSONObject(i);
                // Compared with exceptPlaceId after widening to long; the convenience constructors
                // pass 0, so there only a place with id 0 would be skipped.
                int place_id = place.getInt("id");

                if (place_id != exceptPlaceId) {
                    // Update for each place
                    ContentValues v = getPlace(place);
                    ContentValues[] dotValues = getDots(place_id, place.getJSONArray("dots"));
                    // getCategories runs before the insert below because it writes _category_id
                    // and _category_name into v.
                    ContentValues[] categoryValues = getCategories(place_id, v, place.getJSONArray("categories"));

                    // A JSON error in one place aborts the loop: places stored before it stay,
                    // later ones are not written, and no change notification is sent.
                    resolver.insert(placesUri, v);
                    resolver.bulkInsert(dotsUri, dotValues);
                    resolver.bulkInsert(categoriesUri, categoryValues);
                }
            }

            if (length > 0) {
                // Cleanup
                if (nearby) {
                    // Every row whose _nearby is above 1 is reset to 0, while rows written in this
                    // pass carry 1 from getPlace.
                    ContentValues cv = new ContentValues(1);
                    cv.put("_nearby", 0);
                    resolver.update(placesUri, cv, "_nearby>1", null);
                }
                resolver.notifyChange(URI_PLACES_BASE, null);
                resolver.notifyChange(URI_PLACES_NEARBY, null);
            }
        } catch (Exception e) {
            log.e(e, "GetPlacesNearbyCommand: Cannot load data");
            e.printStackTrace();
            log.e("trace: " , Log.getStackTraceString(e));
        } finally {
            log.d(String.format("Create place - Elapsed: [%d]", System.currentTimeMillis() - stime));
            // Runs on success and failure alike, so the receiver always sees RESULT_OK and the
            // elapsed time is logged either way.
            sendResult(receiver, RESULT_OK);
        }
    }

    /**
     * Builds the place row with the shared helper and, when nearby is set, adds _nearby=1, the
     * value the cleanup step leaves in place.
     */
    private ContentValues getPlace(JSONObject place) throws JSONException {
        ContentValues v = JsonParserHelper.buildPlaceContentValues(place);
        if (nearby) {
            v.put("_nearby", 1);
        }
        return v;
    }

    /**
     * One row per dot, each tied to place_id. longitude, latitude and radius are required, and a
     * missing one throws JSONException; an empty array gives an empty result.
     */
    private ContentValues[] getDots(int place_id, JSONArray dots) throws JSONException {
        // Create dots
        int dotsLength = dots.length();
        ContentValues[] dotValues = new ContentValues[dotsLength];
        for (int j = 0; j < dotsLength; j++) {
            ContentValues dcv = new ContentValues();
            JSONObject dot = dots.getJSONObject(j);
            dcv.put("place_id", place_id);
            dcv.put("longitude", dot.getDouble("longitude"));
            dcv.put("latitude", dot.getDouble("latitude"));
            dcv.put("radius", dot.getDouble("radius"));
            dotValues[j] = dcv;
        }
        return dotValues;
    }

    /**
     * One row per category: _id comes from the first entry of its category_groups, and name
     * defaults to an empty string; an empty category_groups throws. The first category's group id
     * and name are also written onto the place row v. For example, categories
     * [{category_groups:[7],name:"Cafe"}] give _category_id 7 and _category_name Cafe. With no
     * categories, v is left unchanged.
     */
    public static ContentValues[] getCategories(int place_id, ContentValues v, JSONArray categories)
            throws JSONException {
        int categoryLength = categories.length();
        ContentValues[] categoryValues = new ContentValues[categoryLength];
        for (int j = 0; j < categoryLength; j++) {
            JSONObject category = categories.getJSONObject(j);
            ContentValues ccv = new ContentValues();
            JSONArray category_groups = category.getJSONArray("category_groups");
            ccv.put("_id", category_groups.getInt(0));
            ccv.put("place_id", place_id);
            ccv.put("name", category.optString("name", ""));
            categoryValues[j] = ccv;
        }
        if (categoryLength > 0) {
            JSONObject category = categories.getJSONObject(0);
            JSONArray category_groups = category.getJSONArray("category_groups");
            v.put("_category_id", category_groups.getInt(0));
            v.put("_category_name", category.optString("name"));
        }
        return categoryValues;
    }

    @Override
    protected String getParams() {
        return "";
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the argument reads in CREATOR.createFromParcel; nearby
        // travels as an int, 1 or 0.
        dest.writeParcelable(location, flags);
        dest.writeString(partial);
        dest.writeInt(nearby ? 1 : 0);
        dest.writeInt(distance);
        dest.writeLong(exceptPlaceId);
        dest.writeString(placesIds);
        dest.writeParcelable(receiver, flags);
    }

    public static final Parcelable.Creator<GetPlacesNearbyCommand> CREATOR = new Parcelable.Creator<GetPlacesNearbyCommand>() {
        @Override
        public GetPlacesNearbyCommand[] newArray(int size) {
            return new GetPlacesNearbyCommand[size];
        }

        @Override
        public GetPlacesNearbyCommand createFromParcel(Parcel source) {
            // Java evaluates the arguments left to right, so the reads follow the write order
            // exactly. Location is read with a null class loader, which is enough for a framework
            // class.
            return new GetPlacesNearbyCommand(
                    (Location) source.readParcelable(null),  /* Location */
                    source.readString(),            /* String */
                    source.readInt() > 0,       /* boolean */
                    source.readInt(),           /* int */
                    source.readLong(),          /* long */
                    source.readString(),            /* String */
                    (ResultReceiver) source.readParcelable(GetPlacesNearbyCommand.class.getClassLoader())     /* ResultReceiver */
            );
        }
    };
}
