/*
 * Fetches the trending posts near the stored location and turns each post, its recent comments,
 * users, place, dot and attached items into ContentValues, then writes them to the GlomperStore
 * provider. executeOnline parses the response and fills the five collection fields as it loops;
 * bulkInsert flushes them only once every post has parsed. It waits for
 * ThreadPoolService.createSemaphore before any write. A result bundle is then sent to the
 * ResultReceiver and the notify URI is signalled. Only the receiver goes through the Parcel, so an
 * unparceled command starts with empty collections.
 */
package com.quanolor.event.network.commands.tabs;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import com.quanolor.event.Glomper;
import com.quanolor.event.Utils;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.ThreadPoolService;
import com.quanolor.event.network.commands.ProviderManager;
import com.quanolor.event.network.commands.SubscriptionPostAdapter;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.network.commands.util.PosterUtils;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;
import com.quanolor.event.store.Storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPopularStroryCommand extends JsonServiceCommand {

    public static final Uri URI_NOTIFY = JsonServiceCommand.buildNotifyUri(GetPopularStroryCommand.class);

    protected static final Uri URI_EVENTS_TRY_TO_UPDATE = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/posts").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
    protected static final Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
    protected static final Uri URI_PLACES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/place").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
    protected static final Uri URI_DOTS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/dot").buildUpon().fragment("skipnotify").build();

    private static final Uri URI_IMAGES = GlomperStore.noNotifyUri("items/images");
    public static final int DEFAULT_VALUE = 0;

    /**
     * A HashSet, so a user row that is equal by contents is stored once. This matters because the
     * author, accepted users and checked users of the same or different posts can overlap.
     */
    private final Set<ContentValues> users = new HashSet<ContentValues>();
    /**
     * Keyed by the place "_id": a place shared by several posts is inserted once, with the last
     * post's values winning. Dots are kept in a plain list and are not deduplicated this way.
     */
    private final Map<String, ContentValues> places = new HashMap<String, ContentValues>();
    private final List<ContentValues> dots = new ArrayList<ContentValues>();
    private final List<ContentValues> items = new ArrayList<ContentValues>();
    /**
     * Holds both posts and their comments, since comments are stored as post rows. None of these
     * collections is ever cleared, so running the same instance twice would resend earlier rows.
     */
    private final List<ContentValues> postValues = new ArrayList<ContentValues>();
    private final ResultReceiver receiver;

    public GetPopularStroryCommand(ResultReceiver reciever) {
        super();
        receiver = reciever;
    }

    @Override
    public void execute(Context context) {
        super.execute(context);
    }

    @Override
    protected void executeOnline(Context context) {
        double myLat = Storage.getMyLat(context);
        double myLon = Storage.getMyLon(context);
        long stime = System.currentTimeMillis();
        // Stays -1 when the request or parsing fails before the array is read, is 0 for an empty
        // "posts" array, and is otherwise the number of posts; it is reported as "count".
        int responseCount = -1;
        int resultCode = RESULT_OK;

        try {
            Uri.Builder builder = getUriBuilder(context);
            builder.appendPath("posts");
            builder.appendPath("trending");
            builder.appendQueryParameter("days", "60");
            builder.appendQueryParameter("distance", "30000");
            builder.appendQueryParameter("longitude", Utils.toString(myLon));
            builder.appendQueryParameter("latitude", Utils.toString(myLat));

            ContentResolver resolver = context.getContentResolver();

            String url = builder.build().toString();
            log.d("GetPopularStroryCommand: Request to %s", url);

            HttpPost request = new HttpPost(url);

            JSONObject resp = getJsonObject(request);
            // getJSONArray and getJSONObject throw when the key is missing, so both "posts" and
            // "rates" are required. A missing key ends in RESULT_EXCEPTION.
            JSONArray events = resp.getJSONArray("posts");
            JSONObject rates = resp.getJSONObject("rates");
            
            if (Glomper.DEBUG) {
                log.d("GetPopularStroryCommand: JSON response[%d]: %s", events.length(), events);
            }
            if (events == null || events.length() == 0) {
                responseCount = 0;
            }

            if ((events != null) && (events.length() > 0)) {
                responseCount = events.length();
                for (int i = 0; i < events.length(); i++) {
                    JSONObject eventJson = events.getJSONObject(i);

                    // Build and collect events
                    SubscriptionPostAdapter adapter = new SubscriptionPostAdapter(context, timestamp, false);

                    SubscriptionPostAdapter.PostValues fullEvent = adapter.toContentValues(eventJson, -1L, false, -1L);
                    ContentValues event = fullEvent.post;
                    // The rate is looked up by the post id as a string key, defaulting to 0. With
                    // rates {"17": 5}, post 17 gets rate 5 and any other post gets 0.
                    event.put("rate", rates.optInt(event.getAsString("post_id"), 0));
                    
                    // Make associations
                    adapter.buildWithValues(context, event, eventJson.optJSONArray("invites"), eventJson.optJSONArray("checked_users"));

                    // Collect those users

                    if (!eventJson.isNull("accepted_users")) {
                        List<ContentValues> acceptedUsers = JsonParserHelper.buildUserContentValues(eventJson.getJSONArray("accepted_users"), timestamp);
                        users.addAll(acceptedUsers);                 	
                    }

                    if (!eventJson.isNull("checked_users")) {
                        users.addAll(JsonParserHelper.buildUserContentValues(
                                eventJson.getJSONArray("checked_users"), timestamp));
                    }
                    collectEventItem(fullEvent);
                    postValues.add(event);
                    // "user" is required. Since nothing is written until after the loop, one
                    // malformed post discards the whole response.
                    ContentValues user = JsonParserHelper.buildUserContentValues(eventJson.getJSONObject("user"), timestamp);
                    if (user != null) {
                        users.add(user);
                    }

                    if (!eventJson.isNull("place")) {
                        JSONObject placeJson = eventJson.getJSONObject("place");
                        ContentValues place = JsonParserHelper.buildPlaceContentValues(placeJson);
                        if (place != null) {
                            places.put(place.getAsString("_id"), place);

                            ContentValues dot = JsonParserHelper.buildDotsContentValues(placeJson);
                            if (dot != null) {
                                dots.add(dot);
                            }
                        }
                    }

                    // "recent_comments" must be present as an array, even an empty one, or the
                    // whole batch is dropped as above.
                    buildCommentsContentValues(context, event.getAsLong("post_id"), eventJson.getJSONArray("recent_comments"));
                }
                // All messages and users and events were collected
                if (ThreadPoolService.createSemaphore.availablePermits() == 0) {
                    log.d("GetPopularStroryCommand: createSemaphore isLocked");
                    ThreadPoolService.createSemaphore.acquire();
                    ThreadPoolService.createSemaphore.release();
                }

                log.d("GetPopularStroryCommand: createSemaphore isUnLocked");
                PosterUtils.updateAllPosterCounts(context);

                ContentValues[] eventsValues = new ContentValues[postValues.size()];
                postValues.toArray(eventsValues);

                bulkInsert(eventsValues, resolver);
                log.d("GetPopularStroryCommand: Updates: end");
                // Gets the same array that was just inserted, comments included.
                LocalProviderManager.rebuildStreamCache(context, eventsValues, true);
                if ((eventsValues != null) && (eventsValues.length > 0)) {
                    // Signals the stream view directly, because the insert URIs are built with the
                    // "skipnotify" fragment.
                    resolver.notifyChange(GlomperStore.contentUri("stream/view"), null);
                }
            }

        } catch (Exception e) {
            log.e(e, "GetPopularStroryCommand: Cannot load data");
            e.printStackTrace();
            log.e("trace: ", Log.getStackTraceString(e));
            // Rows already collected are not written when the failure happens before bulkInsert.
            // The receiver still gets a bundle, through finally.
            resultCode = RESULT_EXCEPTION;
        } finally {
            long endTime = System.currentTimeMillis();
            log.d(String.format("GetPopularStroryCommand - Elapsed: [%d]", (endTime - stime)));
            Bundle data = new Bundle();
            data.putInt("count", responseCount);
            // Always false: the request has no paging parameters, so one call returns the whole
            // trending set.
            data.putBoolean("hasMore", false);
            sendResult(receiver, resultCode, data);
        }
        // The path segment is DEFAULT_VALUE, so listeners watch URI_NOTIFY/0. executeOffline
        // signals the same URI.
        context.getContentResolver().notifyChange(Uri.withAppendedPath(GetPopularStroryCommand.URI_NOTIFY, String.valueOf(DEFAULT_VALUE)), null);
    }

    @Override
    protected String getApiPath() {
        // Returns null because executeOnline builds its own path ("posts/trending") on
        // getUriBuilder.
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the receiver is written. createFromParcel must read exactly this one Parcelable,
        // using this class's loader.
        dest.writeParcelable(receiver, flags);
    }

    public static final Parcelable.Creator<GetPopularStroryCommand> CREATOR = new Parcelable.Creator<GetPopularStroryCommand>() {
        @Override
        public GetPopularStroryCommand[] newArray(int size) {
            return new GetPopularStroryCommand[size];
        }

        @Override
        public GetPopularStroryCommand createFromParcel(Parcel in) {
            return new GetPopularStroryCommand((ResultReceiver) in.readParcelable(GetPopularStroryCommand.class.getClassLoader()));
        }
    };

    /**
     * Users, images, dots and places are inserted first, each as its own bulkInsert. Posts follow
     * in a single batch, so the rows they refer to already exist.
     */
    private void bulkInsert(ContentValues[] posts, ContentResolver resolver) {
        ContentValues[] listUsers = new ContentValues[users.size()];
        ContentValues[] listPlaces = new ContentValues[places.size()];
        ContentValues[] listDots = new ContentValues[dots.size()];
        ContentValues[] listItems = new ContentValues[items.size()];

        long time = System.currentTimeMillis();

        resolver.bulkInsert(URI_USERS, users.toArray(listUsers));
        resolver.bulkInsert(URI_IMAGES, items.toArray(listItems));
        resolver.bulkInsert(URI_DOTS, dots.toArray(listDots));
        resolver.bulkInsert(URI_PLACES, places.values().toArray(listPlaces));

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // This update has no selection, so it sets rate to 0 on every row the provider matches for
        // this URI. The inserts queued after it then restore rates for posts in this response.
        // Posts that are no longer trending keep 0.
        ContentProviderOperation.Builder revertUpdate = ContentProviderOperation.newUpdate(URI_EVENTS_TRY_TO_UPDATE);
        revertUpdate.withValue("rate", DEFAULT_VALUE);
        operations.add(revertUpdate.build());

        // Appends the post and comment rows to the same operation list after the reset, so the
        // reset always applies first.
        ProviderManager.bulkInsert(operations, URI_EVENTS_TRY_TO_UPDATE, posts);

        try {
        	resolver.applyBatch(GlomperStore.AUTHORITY, operations);
        } catch (RemoteException e) {
        	e.printStackTrace();
        } catch (OperationApplicationException e) {
        	e.printStackTrace();
        }

        if (Glomper.DEBUG) {
            Log.d("TIME", "GetAllEvents: insert = " + (System.currentTimeMillis() - time));
        }
    }

    /**
     * Each comment becomes a post row that points at its parent through server_original_id and is
     * flagged _is_subscription = 1. Its attached items join the shared items list for the images
     * insert. One adapter serves all comments of a post.
     */
    private void buildCommentsContentValues(Context context, long postId, JSONArray recentComments) throws JSONException {
        int size = recentComments.length();
        SubscriptionPostAdapter adapter = new SubscriptionPostAdapter(context, timestamp, false);
        for (int i = 0; i < size; i++) {
            JSONObject commentJson = recentComments.getJSONObject(i);
            
            SubscriptionPostAdapter.PostValues fullComment = adapter.toContentValues(commentJson);
            ContentValues comment = fullComment.post;
            ContentValues[] commentItems = fullComment.items;
            comment.put("server_original_id", postId);
            comment.put("_is_subscription", 1);
            if (commentItems != null) {
                for (ContentValues v: commentItems) {
                    items.add(v);
                }
            }
            postValues.add(comment);
        }
    }

    /**
     * Tolerates a null result or a post without items; each item row is added to the shared list
     * inserted at URI_IMAGES.
     */
    private void collectEventItem(SubscriptionPostAdapter.PostValues fullEvent) {
        if (fullEvent != null && fullEvent.items != null) {
            for (ContentValues v: fullEvent.items) {
                items.add(v);
            }
        }
    }

    @Override
    protected void executeOffline(Context context) {
        // Nothing is fetched or written offline. The receiver gets RESULT_OK with "offline" set
        // and no "count", then listeners are notified as in the online path.
        log.w("%s no offline support yet", getClass().getSimpleName());
        Bundle data = new Bundle();
        data.putBoolean("offline", true);
        sendResult(receiver, RESULT_OK, data);
        context.getContentResolver().notifyChange(Uri.withAppendedPath(GetPopularStroryCommand.URI_NOTIFY, String.valueOf(DEFAULT_VALUE)), null);

    }
}
