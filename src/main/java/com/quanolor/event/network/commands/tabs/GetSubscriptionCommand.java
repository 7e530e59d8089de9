/*
 * Downloads one page of subscription posts from the server as JSON, writes them through the
 * content provider, and reports the outcome to a ResultReceiver. The recent flag picks the
 * direction of paging. When it is true, paging goes forward from the saved last serial. When it is
 * false, paging goes backward from the saved load-before marker. Each run stores the new markers
 * in Storage for the next call. fetchSubscriptionPosts drives the whole flow: the request, then
 * bulk inserts, groups, posters, the stream cache, paging state, metadata and a count of new
 * posts. The ContentResolver field is set at the start of that flow and is shared by the helpers
 * it calls.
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
import android.text.TextUtils;
import android.util.Log;

import com.quanolor.event.Glomper;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.ThreadPoolService;
import com.quanolor.event.network.commands.SubscriptionAdapter;
import com.quanolor.event.network.commands.util.FriendsUtil;
import com.quanolor.event.network.commands.util.PosterUtils;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;
import com.quanolor.event.store.Storage;
import com.quanolor.event.utils.ProgressResultReciever;

import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscriptionCommand extends JsonServiceCommand {
    /**
     * Progress code that updateProgress sends between the stages of fetchSubscriptionPosts.
     */
    public static final int SUBSCRIPTION_UPDATE_PROGRESS = 10003;
    public static final Uri URI_NOTIFY = buildNotifyUri(GetSubscriptionCommand.class);
    public static final Uri URI_POSTER_NO_NOTIFY = GlomperStore.noNotifyUriTryToUpdate("poster");
    public static final Uri URI_GROUPS = GlomperStore.noNotifyUri("groups");
    /**
     * Page size used when the command is built with limit -1.
     */
    public static final int LOAD_NEW_LIMIT = 20;
    public static final int LOAD_OLD_SEQUENCE_DAYS_LIMIT = 14;
    private static final Uri URI_POSTS_VIEW = GlomperStore.contentUri("stream/view");
    private static final Uri URI_METADATA = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "metadata/info");
    private static final Uri URI_QUERY_IDS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "metadata/ids/posts").buildUpon().fragment("last_id").build();
    /**
     * bulkInsert picks the doNotDownload=1 variants of the users and posts URIs when
     * isNeedDownloadImages returns false.
     */
    protected static final Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
    protected static final Uri URI_USERS_DO_NOT_DOWNLOAD = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").appendQueryParameter("doNotDownload", "1").build();
    protected static final Uri URI_PLACES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/place").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
    protected static final Uri URI_DOTS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/dot").buildUpon().fragment("skipnotify").build();
    protected static final Uri URI_STREAMS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/posts").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
    protected static final Uri URI_STREAMS_NOT_DOWNLOAD = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/posts").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").appendQueryParameter("doNotDownload", "1").build();
    protected static final Uri URI_IMAGES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "items/images").buildUpon().fragment("skipnotify").build();
    private static final Uri URI_FOLLOWERS_NO_NOTIFY = GlomperStore.noNotifyUriTryToUpdate("users/user");
    public static final Parcelable.Creator<GetSubscriptionCommand> CREATOR = new Parcelable.Creator<GetSubscriptionCommand>() {
        public GetSubscriptionCommand[] newArray(int size) {
            return new GetSubscriptionCommand[size];
        }

        // Reads the fields in the order writeToParcel writes them: sendNotify, recent, limit, then
        // receiver. An integer above zero becomes true.
        public GetSubscriptionCommand createFromParcel(Parcel source) {
            return new GetSubscriptionCommand(source.readInt() > 0, source.readInt() > 0, source.readInt(), (ResultReceiver) source.readParcelable(GetSubscriptionCommand.class.getClassLoader()));
        }
    };
    private final boolean recent;
    private final int limit;
    protected final ResultReceiver receiver;
    private ContentResolver resolver;
    private boolean sendNotify;

    /**
     * Defaults sendNotify to true, so a change on URI_NOTIFY/0 is sent when the fetch ends.
     */
    public GetSubscriptionCommand(boolean load_new, int limit, ResultReceiver receiver) {
        this(true, load_new, limit, receiver);
    }

    public GetSubscriptionCommand(boolean sendNotify, boolean load_new, int limit, ResultReceiver receiver) {
        this.sendNotify = sendNotify;
        this.recent = load_new;
        this.limit = limit;
        this.receiver = receiver;
    }

    public boolean serializeExecution() {
        return true;
    }

    /**
     * No request is made while offline. The receiver still gets RESULT_OK with offline=true, and
     * the same URI_NOTIFY/0 change is sent as after an online fetch.
     */
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", getClass().getSimpleName());
        Bundle data = new Bundle();
        data.putBoolean("offline", true);
        sendResult(this.receiver, RESULT_OK, data);
        if (this.sendNotify) {
            context.getContentResolver().notifyChange(Uri.withAppendedPath(URI_NOTIFY, Integer.toString(0)), null);
        }
    }

    protected void executeOnline(Context context) {
        fetchSubscriptionPosts(getRequestUrl(context), context);
    }

    /**
     * The paging parameter depends on recent and the stored marker. Recent with marker 0 sends
     * since=0, recent with marker 5000 sends since_serial=5000, and not recent with marker 1200
     * sends before=1200. my_state repeats the value the server returned last time, and types is
     * added only when the supported-types string is not empty.
     */
    protected String getRequestUrl(Context context) {
        long last_id = getLastid(context);
        Uri.Builder builder = getUriBuilder(context);
        builder.appendPath("posts").appendPath("subscription").appendQueryParameter(this.recent ? last_id == 0 ? "since" : "since_serial" : "before", Long.toString(last_id)).appendQueryParameter("limit", Integer.toString(getResponseLimit())).appendQueryParameter("my_state", Storage.getSubsMyState(context));
        if (!TextUtils.isEmpty(GlomperStore.SUBSRIPTION_SUPPORTED_TYPES)) {
            builder.appendQueryParameter("types", GlomperStore.SUBSRIPTION_SUPPORTED_TYPES);
        }
        return builder.build().toString();
    }

    private long getLastid(Context context) {
        return getLastId(context, this.recent);
    }

    /**
     * -1 means use the default, so limit -1 yields 20. Any other value, including 0, is sent
     * unchanged.
     */
    private int getResponseLimit() {
        if (this.limit == -1) {
            return LOAD_NEW_LIMIT;
        }
        return this.limit;
    }

    /**
     * All stages sit in one try block, so a failure after the request skips the remaining stages
     * and reports RESULT_EXCEPTION. The finally block always sends the bundle. If a stage was
     * never reached, its field keeps its initial value: count -1, new 0, hasMore false or metadata
     * null.
     */
    protected void fetchSubscriptionPosts(String uri, Context context) {
        updateProgress();
        long startTime = System.currentTimeMillis();
        int responseLimit = getResponseLimit();
        // Read before anything is stored, so this is the marker from the previous run. It drives
        // the image-download choice, the load_before rule and the new-post count below.
        long last_id = getLastid(context);
        int resultCode = RESULT_OK;
        ContentValues metadata = null;
        int newPosts = 0;
        int responseCount = -1;
        boolean hasMore = false;
        try {
            this.resolver = context.getContentResolver();
            updateProgress();
            log.d("GetSubscriptionCommand: request %s", uri);
            log.d("Users Command: Updates: start");
            JSONObject response = getJsonObject(new HttpGet(uri));
            // An empty response ends the run here. The finally block still sends RESULT_EXCEPTION,
            // but this return skips the URI_NOTIFY change at the end of the method. A caught
            // exception, by contrast, falls through to that change.
            if (response == EMPTY) {
                resultCode = RESULT_EXCEPTION;
                return;
            }
            Storage.saveIsUserActivated(true, context);
            updateProgress();
            if (Glomper.DEBUG) {
                log.d("GetSubscriptionCommand: response: %s", response);
            }
            hasMore = response.optBoolean("has_more", false);
            log.d("SubscriptionTest: uri = %s", uri);
            log.d("SubscriptionTest: hasMore = " + hasMore + "; last_serial = " + response.optString("last_serial"));
            // values.total becomes the count reported to the receiver.
            SubscriptionAdapter.SubscriptonValues values = new SubscriptionAdapter(context, timestamp, true).toContentValues(response);
            responseCount = values.total;
            updateProgress();
            // Wait until a running create operation releases the semaphore
            if (ThreadPoolService.createSemaphore.availablePermits() == 0) {
                log.d("GetSubscriptionCommand: createSemaphore isLocked");
                // The permit is released right after it is acquired. This only blocks until a
                // running create finishes and does not hold the semaphore during the inserts.
                ThreadPoolService.createSemaphore.acquire();
                ThreadPoolService.createSemaphore.release();
            }
            log.d("GetSubscriptionCommand: createSemaphore isUnLocked");
            updateProgress();
            bulkInsert(context, values, isNeedDownloadImages(hasMore, this.recent, last_id == 0));
            log.d("Users Command: Updates: end");
            collectGroups(response);
            updateProgress();
            log.d("FriendsUtil: start from Subs");
            FriendsUtil.calculateStatistics(context);
            response.isNull("follows");
            // Posters are optional in the response. When present, parsePosters inserts or deletes
            // each entry.
            if (!response.isNull("posters")) {
                parsePosters(response.getJSONArray("posters"));
            }
            updateProgress();
            rebuildStreamCache(context, values.posts, isNeedDownloadImages(hasMore, this.recent, last_id == 0));
            if (!response.isNull("my_state")) {
                Storage.saveSubsMyState(context, response.getString("my_state"));
            }
            updateProgress();
            // load_before is stored on backward pages and on the first forward load (marker 0), so
            // a first load also sets the starting point for later backward paging. Later forward
            // pages leave it unchanged.
            if ((!this.recent || (this.recent && last_id == 0)) && !response.isNull("load_before")) {
                Storage.saveSubsLoadBefore(context, response.getLong("load_before"));
            }
            // last_serial only advances on forward pages, and getLastId reads it the next time
            // recent is true.
            if (this.recent && !response.isNull("last_serial")) {
                Storage.saveSubsLastSerial(context, response.getLong("last_serial"));
            }
            updateProgress();
            // Poster counts and the posts view are refreshed only when the page held at least one
            // post.
            if (values.posts != null && values.posts.length > 0) {
                PosterUtils.updateAllPosterCounts(context);
                this.resolver.notifyChange(URI_POSTS_VIEW, null);
            }
            log.d("GetSubscriptionCommand: got %d (%d) records", Integer.valueOf(responseCount), Integer.valueOf(responseLimit));
            metadata = updateMetadata(this.resolver);
            // Counts subscription posts whose serial is above the marker from before the fetch.
            // With marker 0, every stored subscription post without an original_id counts.
            newPosts = getNewPostsCount(this.resolver, last_id);
            log.d("GetSubscriptionCommand: new posts: %d, from %d ", Integer.valueOf(newPosts), Long.valueOf(last_id));
            // Backward pages also record the oldest updated_at of the page through
            // saveLoadBeforeDate.
            if (!this.recent) {
                saveLoadBeforeDate(context, values.posts);
            }
        } catch (Exception e) {
            resultCode = RESULT_EXCEPTION;
            log.e(e, "GetSubscriptionCommand: cannot fetch subscription data");
        } finally {
            log.d("GetSubscriptionCommand: hasMore = " + hasMore);
            Bundle data = new Bundle();
            data.putInt("count", responseCount);
            data.putInt("new", newPosts);
            data.putBoolean("hasMore", hasMore);
            data.putParcelable("metadata", metadata);
            sendResult(this.receiver, resultCode, data);
            log.d("GetSubscriptionCommand: elapsed %d msec", Long.valueOf(System.currentTimeMillis() - startTime));
        }
        // Runs after a normal finish or a caught exception, but not after the early return for an
        // empty response.
        if (this.sendNotify) {
            context.getContentResolver().notifyChange(Uri.withAppendedPath(URI_NOTIFY, Integer.toString(0)), null);
        }
    }

    /**
     * Images download only when loading new posts and either this is a reload or no more pages
     * remain. With (hasMore, load_new, reload), (true, true, false) gives false, (false, true,
     * false) gives true, (true, true, true) gives true, and any call with load_new false gives
     * false.
     */
    protected boolean isNeedDownloadImages(boolean hasMore, boolean load_new, boolean reload) {
        return load_new && (reload || !hasMore);
    }

    /**
     * Does nothing when the receiver is null or is a plain ResultReceiver.
     */
    private void updateProgress() {
        if (this.receiver != null && (this.receiver instanceof ProgressResultReciever)) {
            ((ProgressResultReciever) this.receiver).sendProgress(SUBSCRIPTION_UPDATE_PROGRESS);
        }
    }

    /**
     * Finds the smallest updated_at and treats 0 as unset, so values 300, 100 and 200 give 100.
     * Nothing is saved for a null or empty array. Every row must carry updated_at, since a null
     * from getAsLong throws on longValue.
     */
    private void saveLoadBeforeDate(Context context, ContentValues[] posts) {
        if (posts != null && posts.length != 0) {
            long oldestUpdatedAt = 0;
            for (ContentValues values : posts) {
                if (oldestUpdatedAt == 0 || values.getAsLong("updated_at").longValue() < oldestUpdatedAt) {
                    oldestUpdatedAt = values.getAsLong("updated_at").longValue();
                }
            }
            Storage.saveSubsLoadBeforeDate(context, oldestUpdatedAt);
        }
    }

    private boolean continueOldSequence(Context context, ContentValues[] posts) {
        if (posts == null || posts.length == 0) {
            return false;
        }
        long oldestUpdatedAt = Storage.getSubsLoadBeforeDate(context);
        Calendar nowDate = Calendar.getInstance();
        Calendar oldDate = Calendar.getInstance();
        oldDate.setTimeInMillis(oldestUpdatedAt);
        log.d("GetSubscriptionCommand: continueOldSequence(): oldestUpdatedAt = %s", new Date(oldestUpdatedAt));
        if (nowDate.before(oldDate)) {
            return false;
        }
        if (oldDate.get(Calendar.YEAR) < nowDate.get(Calendar.YEAR)) {
            return false;
        }
        if (nowDate.get(Calendar.DAY_OF_YEAR) - oldDate.get(Calendar.DAY_OF_YEAR) > LOAD_OLD_SEQUENCE_DAYS_LIMIT) {
            return false;
        }
        return true;
    }

    /**
     * Inserts each group that has an id, one row at a time, into the groups table. An entry
     * without an id is logged and skipped. An entry missing name or kind throws JSONException,
     * which ends the fetch as RESULT_EXCEPTION.
     */
    private void collectGroups(JSONObject response) throws JSONException {
        if (!response.isNull("groups")) {
            JSONArray groupsAr = response.getJSONArray("groups");
            for (int i = 0; i < groupsAr.length(); i++) {
                JSONObject g = groupsAr.getJSONObject(i);
                int id = g.optInt("id", -1);
                if (id == -1) {
                    log.w("GetSubscriptionCommand: collectGroups(): group was ignored: %s", g);
                } else {
                    ContentValues v = new ContentValues(4);
                    v.put("_id", Integer.valueOf(id));
                    v.put("name", g.getString("name"));
                    v.put("kind", g.getString("kind"));
                    v.put("is_public", Boolean.valueOf(g.optBoolean("is_public")));
                    this.resolver.insert(URI_GROUPS, v);
                }
            }
        }
    }

    /**
     * Writes the five arrays in a fixed order: users, images, dots, places, then posts. When the
     * flag is true, users and posts go to the URIs without doNotDownload; otherwise they go to the
     * doNotDownload=1 URIs.
     */
    private void bulkInsert(Context context, SubscriptionAdapter.SubscriptonValues values, boolean doNotDownloadImages) {
        if (Glomper.DEBUG) {
            Log.d("SUBS", "is recent: " + this.recent + "; needToDownload: " + doNotDownloadImages);
        }
        long startTime = System.currentTimeMillis();
        this.resolver.bulkInsert(doNotDownloadImages ? URI_USERS : URI_USERS_DO_NOT_DOWNLOAD, values.users);
        this.resolver.bulkInsert(URI_IMAGES, values.items);
        this.resolver.bulkInsert(URI_DOTS, values.dots);
        this.resolver.bulkInsert(URI_PLACES, values.places);
        this.resolver.bulkInsert(doNotDownloadImages ? URI_STREAMS : URI_STREAMS_NOT_DOWNLOAD, values.posts);
        if (Glomper.DEBUG) {
            Log.d("TIME", "GetSubs: insert = " + (System.currentTimeMillis() - startTime));
        }
        // If a user row has the id Storage holds for the current user, that row's first and last
        // name and avatar are copied into Storage. The loop returns at the first match.
        if (values.users != null) {
            long id = Storage.getUserLongId(context);
            for (ContentValues v : values.users) {
                long id2 = v.getAsLong("_id").longValue();
                if (id == id2) {
                    Storage.saveUserName(context, v.getAsString("first_name"), v.getAsString("last_name"));
                    Storage.saveMyAvatarUrl(context, v.getAsString("avatar"));
                    return;
                }
            }
        }
    }

    /**
     * One ContentValues is reused and cleared for each kept entry. When mark_deleted is true, the
     * poster is removed by _id. Otherwise a null name or text is stored as an empty string,
     * tab_order is written only when present, filters is set to null when absent, and the row is
     * inserted. image and view_type are required, and a missing one throws JSONException.
     */
    private void parsePosters(JSONArray array) throws JSONException {
        if (array.length() != 0) {
            ContentValues v = new ContentValues();
            int i = 0;
            while (i < array.length()) {
                JSONObject obj = array.getJSONObject(i);
                long id = obj.getLong("id");
                boolean delete = obj.getBoolean("mark_deleted");
                if (delete) {
                    this.resolver.delete(URI_POSTER_NO_NOTIFY, "_id = " + id, null);
                } else {
                    v.clear();
                    v.put("_id", Long.valueOf(id));
                    if (obj.isNull("name")) {
                        v.put("title", "");
                    } else {
                        v.put("title", obj.getString("name"));
                    }
                    if (obj.isNull("text")) {
                        v.put("text", "");
                    } else {
                        v.put("text", obj.getString("text"));
                    }
                    if (!obj.isNull("tab_order")) {
                        v.put("tab_order", Integer.valueOf(obj.getInt("tab_order")));
                    }
                    v.put("image", obj.getString("image"));
                    v.put("type", Integer.valueOf(obj.getInt("view_type")));
                    if (obj.isNull("filters")) {
                        v.putNull("filters");
                    } else {
                        v.put("filters", obj.getString("filters"));
                    }
                    this.resolver.insert(URI_POSTER_NO_NOTIFY, v);
                }
                i++;
            }
        }
    }

    /**
     * Times LocalProviderManager.rebuildStreamCache, which is given the page's posts and the same
     * download choice that was passed to bulkInsert.
     */
    private void rebuildStreamCache(Context context, ContentValues[] entries, boolean doNotDownloadImages) {
        long startTime = System.currentTimeMillis();
        LocalProviderManager.rebuildStreamCache(context, entries, doNotDownloadImages);
        log.d("GetSubscriptionCommand: cache rebuilt in %d msecs", Long.valueOf(System.currentTimeMillis() - startTime));
    }

    /**
     * The selection counts only subscription rows without an original_id. An empty cursor gives 0,
     * and the cursor is closed before returning.
     */
    private int getNewPostsCount(ContentResolver cr, long last_id) {
        Cursor c = cr.query(GlomperStore.contentUri("stream/posts"), new String[]{"count(_id)"}, "serial>? and original_id is null  and _is_subscription = 1", new String[]{Long.toString(last_id)}, null);
        int i = 0;
        if (c.moveToFirst()) {
            i = c.getInt(0);
        }
        c.close();
        log.d("GetFeedCommand: posts with id > %d: %d", Long.valueOf(last_id), Integer.valueOf(i));
        return i;
    }

    private long getRealLastId() {
        Cursor c = this.resolver.query(URI_STREAMS, new String[]{"max(last_id)"}, "_is_subscription = 1", null, null);
        int last_id = 0;
        if (c.moveToFirst()) {
            last_id = c.getInt(0);
        }
        c.close();
        return (long) last_id;
    }

    private int getNewPostsWithoutMeCount(Context context, ContentResolver cr, long last_id) {
        Cursor c = cr.query(GlomperStore.contentUri("stream/posts"), new String[]{"count(_id)"}, "post_id > " + String.valueOf(last_id) + " and _is_subscription = 1 and user_id != " + Storage.getUserLongId(context), null, null);
        int i = 0;
        if (c.moveToFirst()) {
            i = c.getInt(0);
        }
        c.close();
        return i;
    }

    private int[] getGroupsNewPostsCount(ContentResolver cr, long last_id) {
        int[] result;
        Cursor c = cr.query(URI_GROUPS, null, null, null, "_ordinal");
        if (c.moveToFirst()) {
            result = new int[c.getCount()];
            int groups_pos = c.getColumnIndex("user_ids");
            int i = 0;
            while (true) {
                int i2 = i + 1;
                result[i] = getNewPostsCountForUsers(cr, last_id, c.getString(groups_pos));
                if (!c.moveToNext()) {
                    break;
                }
                i = i2;
            }
        } else {
            result = new int[0];
        }
        c.close();
        return result;
    }

    private int getNewPostsCountForUsers(ContentResolver cr, long last_id, String userIds) {
        Cursor c = cr.query(GlomperStore.contentUri("stream/posts"), new String[]{"count(_id)"}, new StringBuilder("post_id > ? and original_id is null ").append(TextUtils.isEmpty(userIds) ? "" : "and user_id in (" + userIds + ")").append(" and ").append("_is_subscription").append(" = 1").toString(), new String[]{Long.toString(last_id)}, null);
        int i = 0;
        if (c.moveToFirst()) {
            i = c.getInt(0);
        }
        c.close();
        log.d("GetFeedCommand: posts with id for users %s > %d: %d", userIds, Long.valueOf(last_id), Integer.valueOf(i));
        return i;
    }

    /**
     * Tries to update the posts_0 metadata row first and inserts it under that name only when no
     * row was updated. The returned values reach the receiver as metadata.
     */
    private ContentValues updateMetadata(ContentResolver cr) {
        ContentValues values = getMinMaxIds(cr);
        values.put("updated_at", Long.valueOf(System.currentTimeMillis()));
        int nrows = cr.update(Uri.withAppendedPath(URI_METADATA, "posts_0"), values, null, null);
        if (nrows == 0) {
            values.put("name", "posts_0");
            cr.insert(URI_METADATA, values);
        }
        return values;
    }

    /**
     * Takes total, most recent id and least recent id from columns 0, 1 and 2 of the first row. An
     * empty cursor leaves the values empty, so the metadata then holds only updated_at.
     */
    private ContentValues getMinMaxIds(ContentResolver cr) {
        ContentValues ans = new ContentValues();
        Cursor c = cr.query(URI_QUERY_IDS, null, null, null, null);
        if (c.moveToFirst()) {
            log.d("POSTS: total: %d min: %d max: %d", Integer.valueOf(c.getInt(0)), Integer.valueOf(c.getInt(1)), Integer.valueOf(c.getInt(2)));
            ans.put("total_count", Integer.valueOf(c.getInt(0)));
            ans.put("most_recent_id", Integer.valueOf(c.getInt(1)));
            ans.put("least_recent_id", Integer.valueOf(c.getInt(2)));
        }
        c.close();
        return ans;
    }

    /**
     * true returns the saved last serial and false the saved load-before value.
     * fetchSubscriptionPosts writes both back after each page.
     */
    private long getLastId(Context context, boolean fetchNew) {
        return !fetchNew ? Storage.getSubsLoadBefore(context) : Storage.getSubsLastSerial(context);
    }

    protected String getApiPath() {
        return null;
    }

    /**
     * The order here must match createFromParcel: sendNotify and recent as 1 or 0, then limit,
     * then receiver.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.sendNotify ? 1 : 0);
        dest.writeInt(this.recent ? 1 : 0);
        dest.writeInt(this.limit);
        dest.writeParcelable(this.receiver, flags);
    }
}
