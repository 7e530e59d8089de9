/*
 * Loads a user's or place's post feed from the server as a JSON array, stores it in the local
 * content provider and reports the outcome to a ResultReceiver. executeOnline builds the request
 * URL from the stream mode, paging direction and limit. fetchPosts then downloads the feed,
 * converts it through FeedAdapter, bulk-inserts the rows, refreshes the stream cache and metadata,
 * and sends counts back. When no explicit last id is given, the paging anchor is read from stored
 * posts before the fetch. The command is Parcelable, so its fields are written and read in one
 * fixed order; offline execution only reports success and notifies observers.
 */
package com.quanolor.event.network.commands.tabs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import com.quanolor.event.Glomper;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.FeedAdapter;
import com.quanolor.event.network.commands.SubscriptionAdapter;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;
import com.quanolor.event.streams.StreamMode;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;

public class GetUserFeedCommand extends JsonServiceCommand {

    private static final String CMD = GetUserFeedCommand.class.getSimpleName();
    /**
     * Marks lastId as unset, so getLastId reads the anchor from stored posts; it also serves as
     * the feed id for modes other than user posts and user events.
     */
    public static final long DEFAULT_FEED_ID = -1;
    /**
     * Feed ids under which posts of the user posts mode and the user events mode are stored;
     * fetchPosts and getLastId(Context, boolean) use the same mode-to-id mapping.
     */
    public static final long USER_FEED_ID = -2;
    public static final long USER_EVENTS_FEED_ID = -3;
    /**
     * Page size used when limit is zero or negative.
     */
    public static final int LOAD_NEW_LIMIT = 20;

    /**
     * Assigned at the start of fetchPosts and used again by its finally block.
     */
    private ContentResolver resolver;
    protected final ResultReceiver receiver;
    private final long userId;
    /**
     * Either an explicit post id to page from, or DEFAULT_FEED_ID to derive the anchor from the
     * store.
     */
    private final long lastId;
    /**
     * True requests newer posts with the updates parameter; false pages through older ones with
     * offset.
     */
    private final boolean recent;
    private final int limit;
    private StreamMode loadMode;

    /**
     * Observers are notified on this URI with the user id appended, after every fetch and every
     * offline run.
     */
    public static final Uri URI_NOTIFY = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "posts/user");
    private static final Uri URI_METADATA = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "metadata/info");
    private static final Uri URI_QUERY_IDS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "metadata/ids/posts")
            .buildUpon().fragment("last_id").build();


    /**
     * Bulk-insert targets; each carries the skipnotify fragment, and users, places and streams
     * also send tryToUpdate while dots and images do not.
     */
    protected static final Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user")
            .buildUpon()
            .fragment("skipnotify")
            .appendQueryParameter("tryToUpdate", "1")
            .build();

    protected static final Uri URI_PLACES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/place")
            .buildUpon()
            .fragment("skipnotify")
            .appendQueryParameter("tryToUpdate", "1")
            .build();

    protected static final Uri URI_DOTS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/dot")
            .buildUpon()
            .fragment("skipnotify")
            .build();
    
    protected static final Uri URI_STREAMS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/posts")
            .buildUpon()
            .fragment("skipnotify")
            .appendQueryParameter("tryToUpdate", "1")
            .build();
    
    protected static final Uri URI_IMAGES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "items/images")
            .buildUpon()
            .fragment("skipnotify")
            .build();
    
    /**
     * Formatted with the user id in the public constructor; with id 42 the who clause holds value
     * 42 and the what clause selects is_event 1.
     */
    private static String EVENTS_FILTER_TEMPLATE = "{\"who\":[{\"dataIndex\":\"user_id\",\"value\":%d}],\"what\":[{\"dataIndex\":\"is_event\",\"value\":1}]}";
    
    private static String EVENTS_FILTER_TEMPLATE_LOCATION = "{\"who\":" +
    		"[{\"dataIndex\":\"user_id\",\"value\":%d}]," +
    		"\"what\":[{\"dataIndex\":\"is_event\",\"value\":1}]," +
    		"\"where\":[" +
    		"{\"dataIndex\":\"center\",\"action\":\"==\",\"value\":\"%s,%s\"}," +
    		"{\"dataIndex\":\"radius\",\"value\":\"%d\"}" +
    		"]}";

    /**
     * Sent as the filters query parameter for source feeds; kept through parceling so a restored
     * command reuses the same text.
     */
    private String filter;


    /**
     * Builds the events filter from userId at once; a lastPostId of DEFAULT_FEED_ID defers the
     * anchor to the store, and a limit of zero or less falls back to LOAD_NEW_LIMIT.
     */
    public GetUserFeedCommand(long userId, long lastPostId, boolean recent, int limit, StreamMode loadMode, ResultReceiver reciever) {
        this.filter = String.format(EVENTS_FILTER_TEMPLATE, userId);
    	
    	this.userId = userId;
        this.lastId = lastPostId;
        this.recent = recent;
        this.limit = limit;
        this.receiver = reciever;
        this.loadMode = loadMode;
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", CMD);

        // Reports success with no data, then notifies the per-user URI so observers reload from
        // what is already stored.
        sendResult(receiver, RESULT_OK);
        context.getContentResolver().notifyChange(Uri.withAppendedPath(URI_NOTIFY, Long.toString(userId)), null);
    }

    @Override
    protected void executeOnline(Context context) {
        // The URL is built first because building it may query the store for the paging anchor.
        String requestUrl = getRequestUrl(context);
        fetchPosts(requestUrl, context);
    }

    protected String getRequestUrl(Context context) {
        
    	Uri.Builder builder;
    	
    	// Plans, events and stories come from the sources feed with the filter; every other mode
    	// reads the places or users feed for the id.
    	if(loadMode != StreamMode.USER_PLANS_FEED && loadMode != StreamMode.USER_EVENTS_FEED && loadMode != StreamMode.USER_STORIES){
    		// Example: a users-mode request with recent false, an explicit lastId of 300 and limit
    		// 0 ends with offset=300&count=20.
    		builder = getUriBuilder(context)
                    .appendPath(loadMode == StreamMode.PLACES_FEED ? "places" : "users")
                    .appendPath(Long.toString(userId))
                    .appendPath(loadMode == StreamMode.USER_EVENTS_FEED ? "events" : "feed")
                    .appendQueryParameter(recent ? "updates" : "offset", Long.toString(getLastId(context)))
                    .appendQueryParameter("count", Integer.toString(getResponseLimit()));
        }else{
        	builder = getUriBuilder(context)
                    .appendPath("sources")
                    .appendPath("feed");
                    builder.appendQueryParameter("filters", filter);
                    builder.appendQueryParameter(recent ? "updates" : "offset", Long.toString(getLastId(context)))
                    .appendQueryParameter("count", Integer.toString(getResponseLimit()));
                    
                    // Stories and plans narrow the source feed by type; events mode sends no types
                    // parameter.
                    if(loadMode == StreamMode.USER_STORIES){
                    	builder.appendQueryParameter("types", "s");
                    }else if(loadMode == StreamMode.USER_PLANS_FEED){
                    	builder.appendQueryParameter("types", "p");
                    }
        }
        
        return builder.build().toString();
    }

    private long getLastId(Context context) {
        // The stored anchor depends on direction: the newest stored id when recent, the oldest
        // otherwise.
        return lastId == DEFAULT_FEED_ID ? getLastId(context, recent) : lastId;
    }

    private int getResponseLimit() {
        return limit > 0 ? limit : LOAD_NEW_LIMIT;
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    protected void fetchPosts(String requestUrl, Context context) {
        int statusCode = RESULT_OK;
        long start = System.currentTimeMillis();
        // Resolved before the insert, so getNewPostsCount later counts posts newer than this
        // anchor rather than newer than the rows just stored.
        long lastPostId = getLastId(context);
        // Both stay -1 when the request fails, and newPosts also stays -1 when lastId is zero,
        // telling the receiver the value was not computed.
        int itemCount = -1;
        int newPosts = -1;
        ContentValues metadata = null;
        try {
            resolver = context.getContentResolver();
            log.d("%s: request %s", CMD, requestUrl);

            JSONArray json = getJsonArray(new HttpGet(requestUrl));
            itemCount = json.length();
            if (Glomper.DEBUG) {
                log.d("%s: response: %s", CMD, json);
            }

            long feedId;
            // Same mode-to-feed mapping as getLastId(Context, boolean), so stored posts can be
            // found again under this feed id.
            if(StreamMode.USER_POSTS_FEED == loadMode){
                feedId = USER_FEED_ID;
            } else if (StreamMode.USER_EVENTS_FEED == loadMode) {
            	feedId = USER_EVENTS_FEED_ID;
            } else {
            	feedId = DEFAULT_FEED_ID;
            }
            SubscriptionAdapter.SubscriptonValues values = new FeedAdapter(context, feedId, timestamp, false).toContentValues(json, false, true);

            long t = System.currentTimeMillis();
            // Posts are inserted last, after the users, images, dots and places from the same
            // response.
            resolver.bulkInsert(URI_USERS, values.users);
            resolver.bulkInsert(URI_IMAGES, values.items);
            resolver.bulkInsert(URI_DOTS, values.dots);
            resolver.bulkInsert(URI_PLACES, values.places);
            resolver.bulkInsert(URI_STREAMS, values.posts);
            if (Glomper.DEBUG) {
                Log.d("TIME", "GetUserFeed: insert = " + (System.currentTimeMillis() - t));
            }

            LocalProviderManager.rebuildStreamCache(context, values.posts, true);

            // The shared stream view is notified only when the response held posts.
            if (values.posts != null && values.posts.length > 0) {
                resolver.notifyChange(Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/view"), null);
            }

            metadata = updateMetadata(resolver);
            // A lastId of zero skips the count, leaving new at -1.
            if (0L != lastId) {
                newPosts = getNewPostsCount(resolver, lastPostId);
            }
        } catch (Exception e) {
            // Any failure in the request, parsing or storage ends here, and the finally block
            // still notifies observers and replies.
            statusCode = RESULT_EXCEPTION;
            log.e(e, "%s: cannot fetch subscription data", CMD);
        } finally {
            resolver.notifyChange(Uri.withAppendedPath(URI_NOTIFY, Long.toString(userId)), null);

            Bundle resultData = new Bundle();
            resultData.putInt("count", itemCount);
            resultData.putInt("new", newPosts);
            // hasMore is true when a full page came back: with a limit of 20, 20 items give true
            // and 19 give false; a failed request's -1 gives false.
            resultData.putBoolean("hasMore", itemCount >= getResponseLimit());
            // Stays null if the request failed before updateMetadata ran.
            resultData.putParcelable("metadata", metadata);

            sendResult(receiver, statusCode, resultData);
            log.d("%s: elapsed %d msec", CMD, System.currentTimeMillis() - start);
        }
    }

    /**
     * Counts the user's top-level posts, those with no original_id, whose last_id is above index.
     */
    private int getNewPostsCount(ContentResolver resolver, long index) {
        int count = 0;
        Cursor c = resolver.query(GlomperStore.contentUri("stream/posts"),
                new String[]{"count(post_id)"},
                "last_id>? and original_id is null and user_id=?",
                new String[]{Long.toString(index), Long.toString(userId)},
                null);
        // An empty cursor leaves the count at zero.
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        log.d("%s: posts with id > %d: %d", CMD, index, count);
        return count;
    }

    private ContentValues updateMetadata(ContentResolver resolver) {
        ContentValues values = getMinMaxIds(resolver);
        // Adds the time of this refresh to the stored post statistics.
        values.put("updated_at", System.currentTimeMillis());

        return values;
    }

    /**
     * Reads the count, min and max of last_id over the user's top-level posts; if no row comes
     * back the values stay empty, and updateMetadata adds only updated_at.
     */
    private ContentValues getMinMaxIds(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        Cursor c = resolver.query(URI_STREAMS,
                new String[]{"count(_id)", "min(last_id)", "max(last_id)"},
                "original_id is null and user_id=?",
                new String[]{String.valueOf(userId)},
                null);
        if (c.moveToFirst()) {
            log.d("%s: POSTS: total: %d min: %d max: %d", CMD, c.getInt(0), c.getInt(1), c.getInt(2));
            values.put("total_count", c.getInt(0));
            values.put("most_recent_id", c.getInt(1));
            values.put("least_recent_id", c.getInt(2));
        }
        c.close();

        return values;
    }


    /**
     * Returns the max last_id of the user's stored top-level posts in this mode's feed when
     * getMaxId is true, else the min; stored ids from 10 to 90 give 90 for an updates request and
     * 10 for an offset request.
     */
    private int getLastId(Context context, boolean getMaxId) {

        long feedId;
        if(StreamMode.USER_POSTS_FEED == loadMode){
            feedId = USER_FEED_ID;
        } else if (StreamMode.USER_EVENTS_FEED == loadMode) {
        	feedId = USER_EVENTS_FEED_ID;
        } else {
        	feedId = DEFAULT_FEED_ID;
        }
        Cursor cursor = context.getContentResolver().query(
        		URI_STREAMS,
                new String[]{"min(last_id)", "max(last_id)"},
                "original_id is null and user_id=? and id=?",
                new String[]{String.valueOf(userId), String.valueOf(feedId)},
                null);

        // Stays zero when the query returns no row.
        int lastId = 0;
        if (cursor.moveToFirst()) {
            lastId = cursor.getInt(getMaxId ? 1 : 0);
        }
        cursor.close();
        log.d("%s: last id: %d", CMD, lastId);

        return lastId;
    }


// --------------------------------------- MARSHALING -------------------------------------------

    public static final Parcelable.Creator<GetUserFeedCommand> CREATOR = new Parcelable.Creator<GetUserFeedCommand>() {
        @Override
        public GetUserFeedCommand[] newArray(int size) {
            return new GetUserFeedCommand[size];
        }

        // Reads fields in exactly the order writeToParcel writes them: filter, user id, last id,
        // recent flag, limit, mode name, receiver; a change on one side must be matched on the
        // other.
        @Override
        public GetUserFeedCommand createFromParcel(Parcel source) {
            return new GetUserFeedCommand(
            				source.readString(),
                            source.readLong(),
                            source.readLong(),
                            source.readInt() > 0,
                            source.readInt(),
                            StreamMode.valueOf(source.readString()),
                            source.<ResultReceiver>readParcelable(GetUserFeedCommand.class.getClassLoader())
                    );

        }
    };

    /**
     * Used only when unmarshaling; takes the filter as parceled instead of formatting it again.
     */
    private GetUserFeedCommand(String filter, long userId, long lastId, boolean recent, int limit,StreamMode loadMode, ResultReceiver reciever) {
        this.filter = filter;
    	
    	this.userId = userId;
        this.lastId = lastId;
        this.recent = recent;
        this.limit = limit;
        this.receiver = reciever;
        this.loadMode = loadMode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filter);
    	
    	dest.writeLong(userId);
        dest.writeLong(lastId);
        
        // The boolean travels as 1 or 0 and is read back as greater than zero.
        dest.writeInt(recent ? 1 : 0);
        dest.writeInt(limit);
        // The mode is stored by enum name and restored with valueOf, which throws for a name that
        // no constant has.
        dest.writeString(loadMode.name());
        
        dest.writeParcelable(receiver, flags);
    }
}
