/*
 * Static helpers that read and update locally stored stream posts through the app's content
 * provider and rebuild their cached subscription data. rebuildStreamCache maps a batch of server
 * posts to local row ids with one query, gathers a StreamPostInfo for each locally stored post and
 * for each referenced original not in the batch, and passes the list to
 * RebuildSubscriptionCacheCommand. rebuildPostCache does the same for one local row, and
 * deletePost calls it after marking a post deleted and decrementing its original's comment count.
 * The other lookups turn a local _id into the server id or a small holder, giving -1 or null when
 * no row matches.
 */
package com.quanolor.event.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.quanolor.event.Glomper;
import com.quanolor.event.network.commands.tabs.RebuildSubscriptionCacheCommand;
import com.quanolor.event.network.commands.tabs.RebuildSubscriptionCacheCommand.StreamPostInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalProviderManager {

    private static final Uri URI_STREAM_CACHE = GlomperStore.noNotifyUriTryToUpdate("cache/stream/post"); 
    
    /**
     * Joins one field of each ContentValues with commas, e.g. post_id 3 and 5 give "3,5"; null or
     * empty input gives "", and a missing field is appended by StringBuilder as the text "null".
     * rebuildStreamCache puts the result unquoted into an SQL IN list.
     */
    public static String toInvidedIdsString(ContentValues[] values, String field) {
        if (null == values || 0 == values.length) {
            return "";
        } else {
            
            StringBuilder list = new StringBuilder();
            for (ContentValues v : values) {
                list.append(v.getAsString(field)).append(",");
            }
            // Every element adds a trailing comma, so cutting the last character removes the final
            // one.
            if (list.length() > 0) {
                list.setLength(list.length() - 1);
            }
 
            return list.toString();
        }
    }
    
    /**
     * Same comma joining for plain strings, e.g. {"7","9"} gives "7,9".
     */
    public static String toIdsString(String[] values) {
        if (null == values || 0 == values.length) {
            return "";
        } else {
            
            StringBuilder list = new StringBuilder();
            for (String v : values) {
                list.append(v).append(",");
            }
            if (list.length() > 0) {
                list.setLength(list.length() - 1);
            }
 
            return list.toString();
        }
    }
    
    
    /**
     * Returns the map from server post_id to local _id built by the first query; posts not stored
     * locally are absent from it.
     */
    public static Map<Long, Long> rebuildStreamCache(Context context, ContentValues[] posts,
            boolean needDownloadImages) {
        long time = System.currentTimeMillis();
        // query the local rows for the given server post ids
        // build map server post id -> local post id
        String ids = toInvidedIdsString(posts, "post_id");
        // One IN query fetches the local ids for the whole batch instead of one query per post.
        Cursor c = context.getContentResolver().query(GlomperStore.contentUri("stream/posts"),
                new String[] { "post_id", "_id" },
                "post_id in (" + ids + ")",
                null,
                null);
        Map<Long, Long> localIds = new HashMap<Long, Long>();
        while (c.moveToNext()) {
            localIds.put(c.getLong(c.getColumnIndex("post_id")),
                    c.getLong(c.getColumnIndex("_id")));
        }
        c.close();
        // collect information by post ids
        Set<Long> commentsPostIds = new HashSet<Long>();
        List<StreamPostInfo> infos = new ArrayList<StreamPostInfo>(posts.length);

        for (ContentValues post : posts) {
            // Accepted user ids are taken from the incoming values only for events with is_event
            // equal to 1 that carry the field; otherwise the info gets null.
            String acceptedUsers = null;
            if (post.containsKey("is_event")
                    && post.getAsInteger("is_event") == 1
                    && post.containsKey("event_accepted_user_ids")) {
                acceptedUsers = post.getAsString("event_accepted_user_ids");
            }
            // A post with server_original_id refers to another post; the original is looked up
            // only when it is not among this batch's local ids and has not been looked up already,
            // and its info comes from the stored row. The referring post itself gets no info in
            // this branch.
            if (post.containsKey("server_original_id")) {
                if (!localIds.containsKey(post.getAsLong("server_original_id"))
                        && !commentsPostIds.contains(post
                                .getAsLong("server_original_id"))) {
                    // Recording the id before querying makes each original queried at most once
                    // per call, even when several posts point to it.
                    commentsPostIds.add(post.getAsLong("server_original_id"));
                    c = context.getContentResolver()
                            .query(GlomperStore.contentUri("stream/posts"),
                                    new String[] {
                                            "_id",
                                            "post_id",
                                            "user_id",
                                            "place_id",
                                            "comments_count",
                                            "_items_list",
                                            "event_accepted_user_ids",
                                            "is_event" },
                                    "post_id = "
                                            + post.getAsLong("server_original_id"),
                                    null,
                                    null);
                    // An original not stored locally adds nothing.
                    if (c.moveToFirst()) {
                        infos.add(new StreamPostInfo(c.getLong(c
                                .getColumnIndex("_id")),
                                c.getLong(c
                                        .getColumnIndex("post_id")),
                                c.getLong(c
                                        .getColumnIndex("user_id")),
                                c.getLong(c
                                        .getColumnIndex("place_id")),
                                c.getInt(c
                                        .getColumnIndex("comments_count")),
                                c.getString(c
                                        .getColumnIndex("_items_list")),
                                c.getString(c
                                        .getColumnIndex("event_accepted_user_ids")),
                                c.getInt(c.getColumnIndex("is_event")) > 0));
                    }
                    c.close();
                }
            } else {
                // Posts without an original use their incoming values but need a local row: a
                // missing id or 0 skips the post. is_event is null-checked here, so a post without
                // it counts as not an event.
                Long id = localIds.get(post.getAsLong("post_id"));
                if (null != id && 0 != id) {
                    infos.add(new StreamPostInfo(id, post.getAsLong("post_id"),
                            post.getAsLong("user_id"),
                            post.getAsLong("place_id"),
                            post.getAsInteger("comments_count"),
                            post.getAsString("_items_list"),
                            acceptedUsers,
                            post.getAsInteger("is_event") != null
                                    && post.getAsInteger("is_event") > 0));
                }
            }
        }
        if (Glomper.DEBUG) {
            Log.d("TIME", "RebuildCache: prepare = " + (System.currentTimeMillis() - time));
        }
        // Reset so the second debug log times only the cache command.
        time = System.currentTimeMillis();
        // rebuild all caches of server posts and comments
        new RebuildSubscriptionCacheCommand(infos.toArray(new StreamPostInfo[infos.size()]),
                needDownloadImages).execute(context);
        if (Glomper.DEBUG) {
            Log.d("TIME", "RebuildCache: execute = " + (System.currentTimeMillis() - time));
        }

        return localIds;
    }
    
    /**
     * Columns are read by position, so the projection order must match the StreamPostInfo
     * constructor arguments; unlike rebuildStreamCache this always passes true for
     * needDownloadImages.
     */
    public static void rebuildPostCache(Context context, long localPostId) {
        ContentResolver resolver = context.getContentResolver();
        StreamPostInfo info = null;
        Cursor c = resolver.query(GlomperStore.contentUri("stream/posts"),
                 new String[] {
                        "_id",
                        "post_id",
                        "user_id",
                        "place_id",
                        "comments_count",
                        "_items_list",
                        "event_accepted_user_ids",
                        "is_event"}, "_id = ? ",
                                new String[] {String.valueOf(localPostId)},
                                null);
        if (c.moveToFirst()) {
            info = new StreamPostInfo(c.getLong(0), c.getLong(1), c.getLong(2),
                    c.getLong(3), c.getInt(4), c.getString(5), c.getString(6), c.getInt(7) > 0);
        }
        c.close();
        // nothing to rebuild when the post is not stored locally
        if (null != info) {
            new RebuildSubscriptionCacheCommand(
                    new StreamPostInfo[] { info },
                    true).execute(context);
        }
    }
    
    /**
     * Returns the server post_id for a local _id through the provider, or -1 if no row matches;
     * the id is concatenated into the selection as a number.
     */
    public static long getPostIdById(Context context, long id) {
        long remoteId = -1;
        Cursor c = context.getContentResolver().query(GlomperStore.contentUri("stream/posts"),
                new String[] {"post_id"},
                "_id = "+id,
                null,
                null);
        if (c.moveToFirst()) {
            remoteId = c.getLong(0);
        }
        c.close();
        return remoteId;
    }
    
    /**
     * Same lookup as the Context overload, run directly on the posts table of an open database.
     */
    public static long getPostIdById(SQLiteDatabase sql, long id) {
        long remoteId = -1;
        Cursor c = sql.query("posts",
                new String[] { "post_id" },
                "_id = " + id,
                null,
                null,
                null,
                null);
        if (c.moveToFirst()) {
            remoteId = c.getLong(0);
        }
        c.close();
        return remoteId;
    }
    
    /**
     * Returns null when no row matches; is_event counts as true only when stored as exactly 1.
     */
    public static PostInfo getPostInfoById(Context context, long id) {
        long remoteId = -1;
        boolean isEvent = false;long originalId = -1;
        Cursor c = context.getContentResolver().query(GlomperStore.contentUri("stream/posts"),
                new String[] {"post_id",
                      "original_id",
                      "is_event"
                      },
                "_id = "+id,
                null,
                null);
        if (c.moveToFirst()) {
            remoteId = c.getLong(0);
            originalId = c.getLong(1);
            isEvent = c.getShort(2) == 1;
        }
        c.close();
        return remoteId == -1 ? null : new PostInfo(remoteId, originalId, isEvent);
    }
    
    /**
     * Returns null when no row matches; name and text are whatever the row holds and may be null.
     */
    public static EventInfo getEventInfoById(Context context, long id) {
        long remoteId = -1;
        String name = null;
        String text = null;
        Cursor c = context.getContentResolver().query(GlomperStore.contentUri("stream/posts"),
                new String[] { "post_id",
                        "event_name",
                        "text"},
                "_id = "+id,
                null,
                null);
        if (c.moveToFirst()) {
            remoteId = c.getLong(0);
            name = c.getString(1);
            text = c.getString(2);
        }
        c.close();
        return remoteId == -1 ? null : new EventInfo(remoteId, name, text);
    }

    public static final class PostInfo {
        public long remoteId;
        public boolean isEvent;
        public long originalId;

        public PostInfo(long remoteId, long originalId, boolean isEvent) {
            this.remoteId = remoteId;
            this.isEvent = isEvent;
            this.originalId = originalId;
        }
    }
    
    public static final class EventInfo {
        public long remoteId;
        public String name;
        public String text;
        public EventInfo(long remoteId, String name, String text) {
            this.remoteId = remoteId;
            this.name = name;
            this.text = text;
        }
    }
    
    
    /**
     * remotePostId is a server id, but originalId is used as a local _id, both in the
     * comments_count query and in rebuildPostCache.
     */
    public static void deletePost(Context context, long remotePostId, long originalId, boolean isEvent) {
        ContentValues values = new ContentValues();
        // The deletion is sent as a provider insert carrying post_id and is_deleted = 1, not as a
        // delete.
        values.put("post_id", remotePostId);
        values.put("is_deleted", 1);
        values.put("is_event", isEvent ? 1 : 0);
        context.getContentResolver().insert(
                GlomperStore.contentUri("stream/posts"), values);
        // Only a positive originalId updates an original's comment count and cache; 0 or a
        // negative value skips this.
        if (originalId > 0) {
            int commentsCount = 0;
            Cursor c = context.getContentResolver().query(
                    GlomperStore.contentUri("stream/posts"),
                    new String[] { "comments_count" },
                    "_id = " + originalId,
                    null, null);
            if (c.moveToFirst()) {
                commentsCount = c
                        .getInt(c
                                .getColumnIndex("comments_count"));
            }
            c.close();
            // The count is decremented only when positive, so it never goes below 0: 3 becomes 2,
            // while 0 stays 0 and no update runs.
            if (commentsCount > 0) {
                --commentsCount;
                values.clear();
                values.put("comments_count", commentsCount);
                context.getContentResolver().update(GlomperStore.contentUri("stream/posts"),
                        values,
                        "_id = " + originalId, null);
            }
            values.clear();
            // Rebuilds the original's cache after the count change so it holds the new value.
            rebuildPostCache(context, originalId);
        }
        // Observers of the stream view are notified whether or not there was an original.
        context.getContentResolver().notifyChange(GlomperStore.contentUri("stream/view"), null);
    }
}
