/*
 * Saves a new post and its images to the local database as unsent, then queues it for upload. Both
 * paths run executeOffline. There, saveAsUnsent turns a copy of the event into content values
 * through SubscriptionAdapter, inserts the post, and adds image rows with negative ids whose files
 * go to ImageUploadQueue. It also links those rows through "_items_list", raises the original
 * post's comments_count and rebuilds the subscription cache. The queued attachment uris then go to
 * CreatePostOfflineCommand. executeOnline also starts PlaybackOfflineQueueCommand afterwards.
 * Parcel layout matches the first-version command.
 */
package com.quanolor.event.network.commands.events;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.quanolor.event.Utils;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.SubscriptionAdapter;
import com.quanolor.event.network.commands.tabs.RebuildSubscriptionCacheCommand;
import com.quanolor.event.network.offline.CreatePostOfflineCommand;
import com.quanolor.event.network.offline.PlaybackOfflineQueueCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.utils.ImageUploadQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatePostWithAttachmentsCommand2 extends JsonServiceCommand {
    /**
     * One shared empty array serves as both "places" and "users" in the subscription block.
     */
    private static final JSONArray EMPTY_ARRAY = new JSONArray();
    protected static final Uri URI_STREAMS
    = GlomperStore.noNotifyUri("stream/posts");
    
    private static final Uri URI_IMAGES
    = GlomperStore.noNotifyUri("items/images");
    
    private static final Uri URI_PLACES
    = GlomperStore.noNotifyUriTryToUpdate("places/place");
    
    /**
     * Metadata query whose third column getMaxLastId reads as the max last_id.
     */
    private static final Uri URI_QUERY_LAST_ID
    = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "metadata/ids/posts").buildUpon().fragment("last_id").build();
    private static final Uri URI_QUERY_IDS
    = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "metadata/ids/posts").buildUpon().fragment("post_id").build();
    
    private final JSONObject event;
    /**
     * Not final: saveAsUnsent replaces it with an empty array when a single-image event uses that
     * image as its icon.
     */
    private Uri[] uris;
    private final ResultReceiver receiver;

    public CreatePostWithAttachmentsCommand2(JSONObject event, Uri[] images, ResultReceiver reciever) {
        this.uris = images;
        this.event = event;
        this.receiver = reciever;
    }
    
    @Override
    protected void executeOffline(Context context) {
        int resultCode = RESULT_OK;
        
        try {
            // Stores everything locally first; only the returned queue paths go into the offline
            // request.
            Uri[] attachments = saveAsUnsent(context);
            new CreatePostOfflineCommand(context, event, attachments).createOfflineRequest();
        } catch (Exception e) {
            resultCode = RESULT_EXCEPTION;
            log.e(e, "CreatePostWithAttachmentsCommand: cannot save offline data");
        } finally {
            log.d("CreatePostWithAttachmentsCommand2: send RESULT = " + resultCode);
            sendResult(receiver, resultCode);
        }
        
    }
    
    private Uri[] saveAsUnsent(Context context) throws JSONException {
        ImageUploadQueue queue = new ImageUploadQueue(context);
        
        ContentResolver resolver = context.getContentResolver();
        // Falls back to Integer.MAX_VALUE when the metadata query returns no row.
        long lastId = getMaxLastId(resolver);
        // A missing place_id defaults to 0, so checkPlace does nothing.
        checkPlace(resolver, lastId, event.optLong("place_id", 0));
        long now = System.currentTimeMillis();
        
        // A deep copy made through a string round trip, so changes to fake leave event untouched,
        // except def_icon, which is set on both.
        JSONObject fake = new JSONObject(event.toString());
        // guid must be a valid UUID string, or fromString throws and executeOffline reports
        // RESULT_EXCEPTION.
        final UUID guid = UUID.fromString(fake.getString("guid"));
        fake.put("id", 0);
        fake.put("last_id", lastId);
        fake.put("created_at", formatJsonDate(now));
        fake.put("updated_at", formatJsonDate(now));
        
        // An event with exactly one image uses it as def_icon, queued under the current time, and
        // then has no item rows, so _item_count becomes 0.
        if (fake.optBoolean("is_event") && uris.length == 1) {
            Uri path = queue.put(guid, System.currentTimeMillis(), uris[0]);
            fake.put("def_icon", path.toString());
            // This changes the command's own event, which later goes to CreatePostOfflineCommand
            // and to the parcel.
            event.put("def_icon", path.toString());
            
            uris = new Uri[]{};
        }
        
        fake.put("items", new JSONArray());
        JSONObject rawData = fake.optJSONObject("raw_data");
        // getBoolean and getInt throw when raw_data lacks "public" or "emocode".
        if (rawData != null) {
            fake.put("public", rawData.getBoolean("public"));
            fake.put("checked_user_ids", rawData.optJSONArray("checked_user_ids"));
            fake.put("emocode", rawData.getInt("emocode"));
        }
        
        JSONObject subscription = new JSONObject();
        JSONArray posts = new JSONArray();
        posts.put(fake);
        subscription.put("posts", posts);
        subscription.put("places", EMPTY_ARRAY);
        subscription.put("users", EMPTY_ARRAY);
        
        log.d("CreatePostWithAttachmentsCommand: fake subscription block: %s", subscription);
        
        final SubscriptionAdapter.SubscriptonValues subscriptionValues
        = new SubscriptionAdapter(context, timestamp, true).toContentValues(subscription);
        
        final ContentValues post = subscriptionValues.posts[0];
        // Moves the value of server_original_id into original_id for the local row.
        if (post.containsKey("server_original_id")) {
            post.put("original_id", post.getAsLong("server_original_id"));
            post.remove("server_original_id");
        }
        post.put("_item_count", uris.length);
        
        // Events start with event_my_status 1 and the current user as the one accepted user; if
        // Utils.isStarted or Utils.isHourBeforeStart holds, status becomes 3 and the user is also
        // counted as checked.
        if (post.containsKey("is_event") && post.getAsInteger("is_event") == 1) {
            post.put("event_my_status", 1);
            post.put("accepted_user_count", 1);
            post.put("event_accepted_user_ids", Storage.getUserIdFromPreference(context));
            
            if (Utils.isStarted(post.getAsLong("start_date"),
                    post.getAsLong("end_date"),
                    post.getAsLong("created_at")) || Utils.isHourBeforeStart(post.getAsLong("start_date"),
                            post.getAsLong("end_date"))) {
                post.put("event_my_status", 3);
                post.put("event_checked_user_count", 1);
                post.put("event_checked_user_ids", Storage.getUserIdFromPreference(context));
            }
        }
        
        //add local copy of post
        long localPostId = Utils.toLong(resolver.insert(URI_STREAMS, post).getLastPathSegment(), -1);
        // Utils.toLong gives -1 when the inserted uri's last segment does not parse, and that
        // aborts the save.
        if (localPostId == -1) {
            throw new RuntimeException("can't save post to db");
        }
        
        //add local copy of item
        List<Uri> attachments = new ArrayList<Uri>();
        
        ContentValues[] images = new ContentValues[uris.length];
        final StringBuilder list = new StringBuilder();
        
        if (rawData != null) {
            // Example: if min(_id) is -4 and there are 3 uris, itemId becomes -7 and the rows get
            // -7, -6 and -5.
            long itemId = getMiminalItemId(resolver);
            long userId = fake.optLong("user_id");
            itemId -= uris.length;
            
            for (int i = 0; i < uris.length; i++, itemId++) {
                Uri image = uris[i];
                // Each file is queued under the post guid and its item id, and the returned path
                // serves as both image and url.
                Uri path = queue.put(guid, itemId, image);
                attachments.add(path);
                list.append(itemId).append(",");
                ContentValues values = new ContentValues();
                values.put("_id", itemId);
                values.put("created_at", now);
                values.put("image", path.toString());
                // root_id and server_root_id both point at the local post id until upload.
                values.put("root_id", localPostId);
                values.put("server_root_id", localPostId);
                values.put("type", "Entity::Photo");
                values.put("url", path.toString());
                values.put("user_id", userId);
                
                images[i] = values;
            }
        }
        
        resolver.bulkInsert(URI_IMAGES, images);
        // Trims the trailing comma, so "-7,-6,-5," becomes "-7,-6,-5".
        if (list.length() > 0) {
            list.setLength(list.length() - 1);
        }
        
        // The post values are reused after clear, so only _items_list is updated.
        post.clear();
        post.put("_items_list", list.toString());
        resolver.update(URI_STREAMS, post, "_id = " + localPostId, null);
        
        //increase comments_count of the original post
        if (0 != fake.optLong("original_id", 0)) {
            // -1 marks "original row not found", and in that case the count is left alone.
            Cursor cursor = resolver.query(URI_STREAMS, new String[] {"comments_count"}, "_id = " + fake.getLong("original_id"), null,  null);
            int commentsCount = -1;
            if (cursor.moveToFirst()) {
                commentsCount = cursor.getInt(0);
            }
            cursor.close();
            
            if (-1 != commentsCount) {
                post.clear();
                post.put("comments_count", ++commentsCount);
                resolver.update(URI_STREAMS, post, "_id = " + fake.getLong("original_id"), null);
            }
        }
        
        // For a reply the cache rebuild targets the original post; otherwise it targets the new
        // local post.
        if (0 != fake.optLong("original_id", 0)) {
            localPostId = fake.getLong("original_id");
        }
        //call rebuild cache
        createRebuildCache(context, localPostId).execute(context);
        
        // Paths come back in item-id order, the same order as the image rows.
        return attachments.toArray(new Uri[attachments.size()]);
    }
        
    private final Random rng = new Random();
    /**
     * For placeId of 1 or more, when a stream row whose post_id equals it has a non-empty
     * event_name, inserts a place with that name and is_event 1, then stamps lastId into that
     * row's event_last_id.
     */
    private void checkPlace(ContentResolver resolver, long lastId, long placeId) {
        
        if (placeId >= 1) {
            String[] args = new String[] {String.valueOf(placeId)};
            
            Cursor cursor = resolver.query(URI_STREAMS, new String[] {"event_name"}, "post_id = ?", args, null);
            String name = null;
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
            
            if (!TextUtils.isEmpty(name)) {
                ContentValues place = new ContentValues();
                place.put("_id", placeId);
                place.put("name", name);
                place.put("is_event", 1);
                
                resolver.insert(URI_PLACES, place);
                
                place.clear();
                place.put("event_last_id", lastId);
                resolver.update(URI_STREAMS, place, "post_id = ?", new String[] {String.valueOf(placeId)});
            }
        }
    }

    /**
     * Returns min(_id) of the images table, with any positive minimum replaced by -1, so ids
     * handed out below it stay negative; an empty result leaves 0.
     */
    private long getMiminalItemId(ContentResolver resolver) {
        long itemId = 0;
        
        Cursor cursor = resolver.query(URI_IMAGES, new String[] {"min(_id)"}, null, null, null);
        if (cursor.moveToFirst()) {
            itemId = cursor.getLong(0);
        }
        cursor.close();
        
        if (itemId > 0) {
            itemId = -1;
        }
        
        return itemId;
    }
    
    /**
     * Builds a rebuild command for one post, with the StreamPostInfo looked up through the
     * resolver; the caller decides when it runs.
     */
    public static RebuildSubscriptionCacheCommand createRebuildCache(Context context, long postId) {
        return new RebuildSubscriptionCacheCommand(new RebuildSubscriptionCacheCommand.StreamPostInfo[] {RebuildSubscriptionCacheCommand.getStreamPostInfo(context.getContentResolver(), postId)}, true);
    }


    /**
     * Reads the third column of the metadata row, which the log line labels as max.
     */
    private long getMaxLastId(final ContentResolver resolver) {
        Cursor cursor = resolver.query(URI_QUERY_LAST_ID, null, null, null, null);
        
        long maxId = Integer.MAX_VALUE;
        if (cursor.moveToFirst()) {
            log.d("CreatePostWithAttachmentsCommand: POSTS total: %d min: %d max: %d", cursor.getInt(0), cursor.getLong(1), cursor.getLong(2));
            maxId = cursor.getLong(2);
        }
        cursor.close();
        
        return maxId;
    }

    /**
     * Same as getMaxLastId, but queries the post_id fragment.
     */
    private long getMaxId(final ContentResolver resolver) {
        Cursor cursor = resolver.query(URI_QUERY_IDS, null, null, null, null);
        
        long maxId = Integer.MAX_VALUE;
        if (cursor.moveToFirst()) {
            log.d("CreatePostWithAttachmentsCommand: POSTS total: %d min: %d max: %d", cursor.getInt(0), cursor.getLong(1), cursor.getLong(2));
            maxId = cursor.getLong(2);
        }
        cursor.close();
        
        return maxId;
    }
    
    @Override
    protected void executeOnline(Context context) {
        // executeOffline already sends the result, so the receiver hears back before playback
        // starts.
        executeOffline(context); //save to db

        new PlaybackOfflineQueueCommand().start(context);        
    }
    
    @Override
    protected String getApiPath() {
        return null;
    }
    /**
     * Reads fields in the order writeToParcel writes them: event string, uri count, each uri
     * string, then the receiver.
     */
    public static final Parcelable.Creator<CreatePostWithAttachmentsCommand2> CREATOR = new Parcelable.Creator<CreatePostWithAttachmentsCommand2>() {

        @Override
        public CreatePostWithAttachmentsCommand2[] newArray(int size) {
            return new CreatePostWithAttachmentsCommand2[size];
        }

        @Override
        public CreatePostWithAttachmentsCommand2 createFromParcel(Parcel source) {
            JSONObject event = parseJsonObject(source.readString());
            final int sizeUris = source.readInt();
            final Uri[] uris = new Uri[sizeUris];
            for (int i = 0; i < sizeUris; i++) {
                uris[i] = Uri.parse(source.readString());
            }
            return new CreatePostWithAttachmentsCommand2(event, uris, (ResultReceiver) source.readParcelable(CreatePostWithAttachmentsCommand2.class.getClassLoader()));
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(event.toString());
        // A null array is written as count 0, so the restored command holds an empty array.
        if (uris != null) {
            final int size = uris.length;
            dest.writeInt(size);
            for (Uri uri : uris) {
                dest.writeString(uri.toString());
            }
        } else {
            dest.writeInt(0);
        }
        
        dest.writeParcelable(receiver, flags);
    }
}
