/*
 * Rebuilds cached display rows for a set of stream posts through the content resolver. execute
 * walks every StreamPostInfo and gathers accepted-user values and, for events, unread and
 * visit-history values. It also gathers images, photos and the two newest comments, and queues row
 * updates in a list. It applies those updates in one batch, then bulk-inserts the post cache rows
 * and the image cache rows. getStreamPostInfo builds a StreamPostInfo from a stored post. The
 * command runs only through execute, since start throws, and it travels as a parcel holding the
 * post infos followed by the download flag.
 */
package com.quanolor.event.network.commands.tabs;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.quanolor.event.Glomper;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.StreamObject;

import java.util.ArrayList;
import java.util.List;

public class RebuildSubscriptionCacheCommand extends ServiceCommand {

    private static final Uri URI_POSTS = GlomperStore.contentUri("stream/posts");

    /**
     * Post query limited to two rows and flagged for comments, used to pick the two newest replies
     * of a post.
     */
    private static final Uri URI_POSTS_LIMIT_2 = GlomperStore.limit(URI_POSTS, 2).buildUpon().appendQueryParameter("comments", "1").build();

    private static final Uri URI_CACHE = GlomperStore.noNotifyUri("cache/stream/post");

    private static final Uri URI_IMGCACHE = GlomperStore.noNotifyUri("cache/stream/img");

    /**
     * Same path as URI_IMGCACHE with downloadImage=1 added; execute picks it when
     * needDownloadImages is set.
     */
    private static final Uri URI_IMGCACHE_NEED_DOWNLOAD
            = GlomperStore.noNotifyUri("cache/stream/img").buildUpon().appendQueryParameter("downloadImage", "1").build();

    public static final Parcelable.Creator<RebuildSubscriptionCacheCommand> CREATOR
            = new Parcelable.Creator<RebuildSubscriptionCacheCommand>() {
        @Override
        public RebuildSubscriptionCacheCommand[] newArray(int size) {
            return new RebuildSubscriptionCacheCommand[size];
        }

        @Override
        public RebuildSubscriptionCacheCommand createFromParcel(Parcel source) {
            // Reads the layout that writeToParcel writes: a count, then that many StreamPostInfo
            // entries read directly through its CREATOR, then the flag as an int where only 1
            // means true.
            int size = source.readInt();
            StreamPostInfo[] spi = new StreamPostInfo[size];
            for (int i = 0; i < size; i++) {
                spi[i] = StreamPostInfo.CREATOR.createFromParcel(source);
            }
            return new RebuildSubscriptionCacheCommand(spi, source.readInt() == 1);
        }
    };

    private final StreamPostInfo[] spis;

    private final boolean needDownloadImages;

    /**
     * Always throws, so the command can only be run by calling execute directly.
     */
    @Override
    public void start(Context context) {
        throw new IllegalStateException("use execute only!!!");
    }

    public RebuildSubscriptionCacheCommand(StreamPostInfo[] spis, boolean needDownloadImages) {
        this.spis = spis;
        this.needDownloadImages = needDownloadImages;
    }

    /**
     * Loads one post by local id and maps projection columns in order. post_id becomes remoteId,
     * user_id becomes userId and place_id becomes placeId, followed by the comment count and the
     * item list; is_event becomes true when above zero. acceptedUsersList is left null, so execute
     * skips the accepted-user lookup for infos built here. Returns null when no row matches.
     */
    public static StreamPostInfo getStreamPostInfo(ContentResolver resolver, long postId) {
        StreamPostInfo spi = null;
        Cursor cursor = resolver.query(ContentUris.withAppendedId(URI_POSTS, postId),
                new String[]{"post_id", "user_id", "place_id", "comments_count", "_items_list", "is_event"},
                null, null, null
        );
        if (cursor.moveToFirst()) {
            spi = new StreamPostInfo(postId, cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getInt(3), cursor
                    .getString(4), null, cursor.getInt(5) > 0);
        }
        cursor.close();
        return spi;
    }

    @Override
    public void execute(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        final List<ContentValues> postValues = new ArrayList<ContentValues>(spis.length);
        final List<ContentValues> imagesValues = new ArrayList<ContentValues>(spis.length);
        // Row updates gathered across all posts and applied together in one batch after the loop.
        final ArrayList<ContentProviderOperation> updateOperations = new ArrayList<ContentProviderOperation>();

        long time = System.currentTimeMillis();
        for (StreamPostInfo spi : spis) {
            ContentValues acceptedUsers = null;
            // Accepted users are looked up only when the info carries a non-empty list.
            if (!TextUtils.isEmpty(spi.acceptedUsersList)) {
                acceptedUsers = RebuildCacheUtils.getAcceptedUsers(context, resolver, spi.acceptedUsersList);
            }

            ContentValues unreadUsersStat = null;
            if (spi.isEvent) {
                unreadUsersStat = RebuildCacheUtils.getUnreadUsersCount(resolver, spi.remoteId);
                log.d("updateEventsVisitHistory: rebuild: _ID = %d, PLACE_ID=%d, unreadUsersStat" +
                        ".values=%s", spi.postId, spi.remoteId, unreadUsersStat.toString());
                ContentValues[] updateHistory = RebuildCacheUtils.getEventVisitHistoryUpdatedRow(context, resolver, spi
                        .remoteId);
                // When no history values come back, the row is still updated with its id and all
                // four event counters set to zero, so stale counts are cleared.
                if (updateHistory[0].size() == 0) {
                    updateHistory[0].put("_id", spi.postId);
                    updateHistory[0].put("events_total_count", 0);
                    updateHistory[0].put("events_sow_count", 0);
                    updateHistory[0].put("events_photo_total_count", 0);
                    updateHistory[0].put("events_photo_sow_count", 0);
                }
                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate
                        (GlomperStore.contentUri("user_visit_history", spi.postId));
                builder.withValues(updateHistory[0]);
                updateOperations.add(builder.build());

                log.d("updateEventsVisitHistory: rebuild: _ID = %d, PLACE_ID=%d, values=%s", spi
                        .postId, spi.remoteId, updateHistory[0].toString());

                // The second array entry holds values for the post row itself and is queued only
                // when non-empty.
                if (updateHistory[1].size() != 0) {
                    builder = ContentProviderOperation.newUpdate(GlomperStore.contentUri
                            ("stream/posts", spi.postId));
                    builder.withValues(updateHistory[1]);
                    updateOperations.add(builder.build());
                }
            }


            StreamObject.ImagesObject postImages = RebuildCacheUtils.buildImagesObject(resolver, spi.items, 4);

            // Non-event posts get an ImagesObject with every field null instead of a photo lookup.
            StreamObject.ImagesObject photosObject = spi.isEvent
                    ? RebuildCacheUtils.buildPhotosObject(resolver, spi.remoteId, 5)
                    : new StreamObject.ImagesObject(null, null, null, null);
            // Also queues the post's local comment count update into updateOperations; the first
            // two entries of the returned array fill the stream object's comment slots.
            StreamObject.CommentObject[] comments = buildCommentObject(context, resolver, spi.postId, spi.remoteId, spi.commentsCount, updateOperations);
            StreamObject streamObject = new StreamObject(spi.userId,
                    postImages,
                    photosObject,
                    comments[0],
                    comments[1]);
            postValues.add(getCacheValues(spi.postId, streamObject, acceptedUsers, unreadUsersStat));

            imagesValues.add(RebuildCacheUtils.getImgCacheValues(spi.postId, streamObject).content);
        }

        if (Glomper.DEBUG) {
            Log.d("TIME", "==");
            Log.d("TIME", "Rebuild: prepare values = " + (System.currentTimeMillis() - time));
        }
        time = System.currentTimeMillis();

        try {
            // The batch runs before the inserts; if it fails, the error is only printed and the
            // cache rows are still inserted.
            resolver.applyBatch(GlomperStore.AUTHORITY, updateOperations);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        resolver.bulkInsert(URI_CACHE, postValues.toArray(new ContentValues[postValues.size()]));
        resolver.bulkInsert(needDownloadImages ? URI_IMGCACHE_NEED_DOWNLOAD : URI_IMGCACHE,
                imagesValues.toArray(new ContentValues[imagesValues.size()]));

        if (Glomper.DEBUG) {
            Log.d("TIME", "Rebuild: after insert values = " + (System.currentTimeMillis() - time));
            Log.d("TIME", "==");
        }
    }

    /**
     * Counts posts whose original_id equals this post's id, and returns 0 when the query yields no
     * row.
     */
    private int countActualComments(ContentResolver resolver, long postId) {
        Cursor cursor = resolver.query(URI_POSTS, new String[]{"count(_id)"},
                "original_id" + "=?", new String[]{Long.toString(postId)}, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Only queues the update; it is written when execute applies the batch.
     */
    private void updateActualCommentsCount(ContentResolver resolver, long postId, int count, List<ContentProviderOperation>
            updateOperations) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId
                (URI_POSTS, postId));
        builder.withValue("_local_comments_count", count);
        updateOperations.add(builder.build());
    }


    /**
     * Derives the count from stored rows rather than knownCount. A post with five stored replies
     * gets _local_comments_count 5, and the two newest, ordered by post_id then created_at (both
     * descending), are returned.
     */
    private StreamObject.CommentObject[] buildCommentObject(Context context, ContentResolver resolver, long postId, long remotePostId, int
            knownCount, ArrayList<ContentProviderOperation> updateOperations) {

        int size = countActualComments(resolver, postId);
        updateActualCommentsCount(resolver, postId, size, updateOperations);

        return RebuildCacheUtils.buildSubCommentObject(
                URI_POSTS_LIMIT_2,
                "original_id",
                "post_id" + " DESC, " + "created_at" + " DESC",
                resolver,
                postId);
    }

    /**
     * Starts with id and user id, then merges accepted users and unread stats; since putAll
     * overwrites, unread stats win on any shared key. Comment ids are added only for comments that
     * exist, so a post with one reply gets c1_id but no c2_id.
     */
    private ContentValues getCacheValues(long postId, StreamObject streamObject, ContentValues acceptedUsers, ContentValues
            unreadUsersStat) {
        ContentValues cache = new ContentValues();
        cache.put("_id", postId);
        cache.put("user_id", streamObject.userId);

        if (acceptedUsers != null) {
            cache.putAll(acceptedUsers);
        }
        if (unreadUsersStat != null) {
            cache.putAll(unreadUsersStat);
        }

        if (streamObject.comment1 != null) {
            cache.put("c1_id", streamObject.comment1.id);
        }

        if (streamObject.comment2 != null) {
            cache.put("c2_id", streamObject.comment2.id);
        }

        return cache;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(spis.length);
        for (StreamPostInfo spi : spis) {
            // Written inline without a class name, matching the CREATOR that reads each entry
            // straight through StreamPostInfo.CREATOR.
            spi.writeToParcel(dest, 0);
        }
        // Must follow the array, because the CREATOR reads it last.
        dest.writeInt(needDownloadImages ? 1 : 0);
    }

    /**
     * Snapshot of a post needed to rebuild its cache; fields are parceled in declaration order,
     * with isEvent stored as 1 or 0.
     */
    public static final class StreamPostInfo implements Parcelable {
        public static final Creator<StreamPostInfo> CREATOR
                = new Creator<StreamPostInfo>() {
            @Override
            public StreamPostInfo[] newArray(int size) {
                return new StreamPostInfo[size];
            }

            @Override
            public StreamPostInfo createFromParcel(Parcel source) {
                return new StreamPostInfo(
                        source.readLong(),
                        source.readLong(),
                        source.readLong(),
                        source.readLong(),
                        source.readInt(),
                        source.readString(),
                        source.readString(),
                        source.readInt() > 0);
            }
        };

        public final long postId;
        public final long remoteId;
        public final long userId;
        public final long placeId;
        public final int commentsCount;
        public final String items;
        public final String acceptedUsersList;
        public final boolean isEvent;

        public StreamPostInfo(long postId, long remoteId, long userId, long placeId, int commentsCount, String items,
                              String acceptedUsersList, boolean isEvent) {
            this.postId = postId;
            this.remoteId = remoteId;
            this.userId = userId;
            this.placeId = placeId;
            this.commentsCount = commentsCount;
            this.items = items;
            this.acceptedUsersList = acceptedUsersList;
            this.isEvent = isEvent;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(postId);
            dest.writeLong(remoteId);
            dest.writeLong(userId);
            dest.writeLong(placeId);
            dest.writeInt(commentsCount);
            dest.writeString(items);
            dest.writeString(acceptedUsersList);
            dest.writeInt(isEvent ? 1 : 0);
        }
    }
}
