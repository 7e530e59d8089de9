/*
 * Calls an arbitrary server method given by path and JSON parameters, and stores the returned feed
 * as the contents of one poster stream. executeOnline turns each key of jsonParams into a query
 * parameter, adds the coordinates and POSTs the request. FeedAdapter splits the response into
 * users, images, dots, places and posts, which are bulk-inserted into the content provider. The
 * stream cache is then rebuilt and the poster_streams link table is refilled with this stream's
 * posts, and poster counts are updated. Listeners of UpdatePostresService.URI_NOTIFY are notified
 * on success and on failure.
 */
package com.quanolor.event.network.commands.rpc;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.quanolor.event.UpdatePostresService;
import com.quanolor.event.Utils;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.FeedAdapter;
import com.quanolor.event.network.commands.SubscriptionAdapter;
import com.quanolor.event.network.commands.util.PosterUtils;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;

import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallMethodCommand extends JsonServiceCommand {

	/**
	 * Every field is copied to and from the Parcel, so each new field needs matching code in both
	 * writeToParcel and CREATOR.
	 */
	private String apiPath;
	private String jsonParams;
	private long streamId;
	private double lat, lon;
	private ResultReceiver resultReceiver;
    /**
     * Users, places and posts use the "skipnotify" fragment plus tryToUpdate=1; dots and images
     * below only carry the fragment.
     */
    protected static final Uri URI_USERS = Uri.withAppendedPath(
            GlomperStore.CONTENT_URI, "users/user")
            .buildUpon().fragment("skipnotify")
            .appendQueryParameter("tryToUpdate", "1").build();
    protected static final Uri URI_PLACES = Uri.withAppendedPath(
            GlomperStore.CONTENT_URI, "places/place").buildUpon()
            .fragment("skipnotify")
            .appendQueryParameter("tryToUpdate", "1").build();
    protected static final Uri URI_DOTS = Uri.withAppendedPath(
            GlomperStore.CONTENT_URI, "places/dot").buildUpon()
            .fragment("skipnotify").build();
    protected static final Uri URI_STREAMS = Uri
            .withAppendedPath(GlomperStore.CONTENT_URI, "stream/posts").buildUpon().fragment("skipnotify")
            .appendQueryParameter("tryToUpdate", "1").build();
    protected static final Uri URI_IMAGES = Uri.withAppendedPath(
            GlomperStore.CONTENT_URI, "items/images").buildUpon()
            .fragment("skipnotify").build();
    /**
     * Link table pairing local post ids with a stream id.
     */
    protected static final Uri URI_POSTER_STREAMS = GlomperStore.contentUri("poster_streams");

    public CallMethodCommand (long streamId, String apiPath, String jsonParams, double lat, double lon, ResultReceiver resultReceiver) {
		this.streamId = streamId;
        this.apiPath = apiPath;
        this.jsonParams = jsonParams;
        this.lat = lat;
        this.lon = lon;
		this.resultReceiver = resultReceiver;
	}
	
	// PARCELABLE BEGIN
	
	public static final Parcelable.Creator<CallMethodCommand> CREATOR = new Parcelable.Creator<CallMethodCommand>() {
		public CallMethodCommand[] newArray(int size) {
			return new CallMethodCommand[size];
		}
		public CallMethodCommand createFromParcel(Parcel source) {
			// Read order long, string, string, double, double, receiver must stay identical to
			// writeToParcel.
			return new CallMethodCommand(source.readLong(), source.readString(),  source.readString(), 
					                     source.readDouble(), source.readDouble(),
					                     (ResultReceiver)source.readParcelable(CallMethodCommand.class.getClassLoader()));
		}
	};

	public void writeToParcel(Parcel parcel, int paramInt) {
		parcel.writeLong(streamId);
        parcel.writeString(apiPath);
        parcel.writeString(jsonParams);
		parcel.writeDouble(lat);
		parcel.writeDouble(lon);
		parcel.writeParcelable(resultReceiver, paramInt);
	}
	
	// PARCELABLE END

	@Override
	protected void executeOnline(Context context) {
        Uri.Builder builder = getUriBuilder(context);

        // appendPath encodes its argument as one segment, so a slash inside apiPath is escaped,
        // not treated as a separator.
        builder.appendPath(getApiPath());

        // Example: apiPath "search" with {"q":"cafe"} yields
        // .../search?q=cafe&latitude=...&longitude=...; values of other JSON types are turned into
        // strings by getString.
        if (!TextUtils.isEmpty(jsonParams)) {
            try {
                JSONObject js = new JSONObject(jsonParams);
                for (Iterator<String> it = js.keys(); it.hasNext();) {
                    String key = it.next();
                    String value = js.getString(key);
                    builder.appendQueryParameter(key, value);
                }
            }
            catch (JSONException e) {
                // Malformed JSON is only logged; the parameters appended before the failure stay,
                // and the request is still sent.
                e.printStackTrace();
            }
        }

        // Coordinates are always sent, whatever values the command was built with.
        builder.appendQueryParameter("latitude", Utils.toString(lat));
        builder.appendQueryParameter("longitude", Utils.toString(lon));

        String stringRequest = builder.build().toString();
        log.d("CallMethodCommand: Request to %s", stringRequest);

        ContentResolver contentResolver = context.getContentResolver();
        try {
            log.d("Users Command: Updates: start");
            JSONArray json = getJsonArray(new HttpPost(stringRequest));
            log.d("CallMethodCommand: JSON response[%d]: %s", json.length(), json);

            FeedAdapter feedAdapter = new FeedAdapter(context, -1L, timestamp, false);
            // Splits one response into arrays of rows for each table.
            SubscriptionAdapter.SubscriptonValues values = feedAdapter.toContentValues(json, false);

            // Users, images, dots and places are written before the posts that use them.
            contentResolver.bulkInsert(URI_USERS, values.users);
            contentResolver.bulkInsert(URI_IMAGES, values.items);
            contentResolver.bulkInsert(URI_DOTS, values.dots);
            contentResolver.bulkInsert(URI_PLACES, values.places);
            contentResolver.bulkInsert(URI_STREAMS, values.posts);
            log.d("Users Command: Updates: end");

            // Maps each server post id to the id of its local row, which the link rows below need.
            Map<Long, Long> serverIdIdMap = LocalProviderManager.rebuildStreamCache(context, values.posts, true);

            // No selection is passed, so the provider is asked to clear every link row before this
            // response's posts are linked to streamId.
            contentResolver.delete(URI_POSTER_STREAMS, null, null);
            for (ContentValues cv : values.posts) {
                ContentValues cv2 = new ContentValues();
                Long postId = serverIdIdMap.get(cv.getAsLong("post_id"));
                // The null test comes first so the Long is never unboxed while null; posts with no
                // local id, or id 0, get no link row.
                if ((postId == null) || (postId == 0)) {
                    continue;
                }
                cv2.put("post_id", postId);
                cv2.put("stream_id", streamId);
                contentResolver.insert(URI_POSTER_STREAMS, cv2);
            }

            PosterUtils.updateAllPosterCounts(context);

            // The poster stream view is notified only when at least one post arrived.
            if (values.posts != null && values.posts.length > 0) {
                Uri url = Uri.withAppendedPath(
                                    GlomperStore.CONTENT_URI, 
                                    "view/posterstream");
                context.getContentResolver().notifyChange(url, null);    
            }
            sendResult(resultReceiver, RESULT_OK);
        } catch (Exception e) {
            // Failures in the request, parsing or any provider call all end here with
            // RESULT_EXCEPTION, and rows already inserted stay in place.
            sendResult(resultReceiver, RESULT_EXCEPTION);
            log.e(e, "CallMethodCommand: cannot fetch data", e);
        } finally {
            // Sent in finally, so this notification goes out whether the call succeeded or failed.
            contentResolver.notifyChange(UpdatePostresService.URI_NOTIFY, null);
        }
    }

	@Override
	protected String getApiPath() {
		return apiPath;
	}

	@Override
	protected void executeOffline(Context context) {
		// Offline, the server method is not called and nothing is stored; the receiver still gets
		// RESULT_OK.
		sendResult(resultReceiver, RESULT_OK);
	}

}
