/*
 * Uploads a post's images while online and then creates the post with the returned photo ids.
 * executeOnline first uploads an optional local cover named by "def_icon", puts its server url
 * into the event and into stored posts, then uploads each attachment with the inner UploadImage.
 * UploadImage.handleResponse adds each id to the shared photoIds list and records coverUrl, and
 * executeOnline reads both after every upload. After a count check, the inner Post runs with the
 * collected ids, and the finally block reports a result code to the receiver whether or not
 * anything failed. The offline path throws instead of queuing.
 */
package com.quanolor.event.network.commands.events;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.quanolor.event.Glomper;
import com.quanolor.event.ImageDiskCache;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.UploadFileCommand;
import com.quanolor.event.store.GlomperStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePostWithAttachmentsCommand extends JsonServiceCommand {
    /**
     * Table that updateCacheColumn rewrites when an uploaded image replaces an old image id.
     */
    private static final Uri URI_IMGCACHE = GlomperStore.noNotifyUri("cache/stream/img");
    /**
     * Posts table, with a "skipnotify" fragment, that updateCoverInDb rewrites.
     */
    protected static final Uri URI_STREAMS
    = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/posts").buildUpon().fragment("skipnotify").build();
    
    private final JSONObject event;
    private final Uri[] uris;
    private final ResultReceiver receiver;
    /**
     * Filled by UploadImage.handleResponse in upload order, and cleared after the cover upload so
     * that only attachment ids remain.
     */
    private final List<String> photoIds = new ArrayList<String>();
    private ContentResolver resolver;
    /**
     * Holds the url of the most recent upload, which executeOnline reads right after the cover
     * upload; optString gives "" when the response has no "url".
     */
    private String coverUrl;
    
    /**
     * The array and JSON object are stored as given, not copied.
     */
    public CreatePostWithAttachmentsCommand(JSONObject event, Uri[] images, ResultReceiver reciever) {
        this.uris = images;
        this.event = event;
        this.receiver = reciever;
    }
    
    /**
     * An inner, non-static class, so each response writes straight into the outer photoIds and
     * coverUrl fields.
     */
    private class UploadImage extends UploadFileCommand {
        public UploadImage(Uri file) {
            super(file);
        }
        
        protected void execute(final Context context) {
            super.execute(context);
        }
        
        @Override
        protected void handleResponse(Context context, ContentResolver resolver, JSONObject json) throws JSONException {
            log.d("CreatePostWithAttachmentsCommand: uploaded picture %s: %s", uri, json);
            // A response without "id" throws JSONException here, before any id is recorded or
            // cache work is done.
            photoIds.add(json.getString("id"));
            String url = json.optString("url");
            coverUrl = url;
            Uri file = getFile();
            boolean renamed = false;
            // Only files whose path has an "upload-queue" segment are renamed in the disk cache;
            // any other file, or a failed rename, falls back to a copy.
            if (file.getPathSegments().contains("upload-queue")) {
                renamed = renameLocalCopy(context, file, url);
            }
            if (!renamed) {
                copyLocalImageToCache(context, getFile(), url);
            }
            // The same "id" is read again as a long for the cache rewrite.
            updateCache(json.getLong("id"), url);
        }

        /**
         * Runs only when the inherited oldId is non-zero, and then rewrites fourteen id/url column
         * pairs: five "c1", five "c2" and four "post".
         */
        private void updateCache(final long newId, final String newUrl) {
            if (oldId != 0) {
                if (Glomper.DEBUG) {
                    Log.d("OLD_IMG", " old = " + oldId + "; new = " + newId + "; url " + newUrl);
                }
                updateCacheColumn("c1_img_1_id", "c1_img_1_url", oldId, newId, newUrl);
                updateCacheColumn("c1_img_2_id", "c1_img_2_url", oldId, newId, newUrl);
                updateCacheColumn("c1_img_3_id", "c1_img_3_url", oldId, newId, newUrl);
                updateCacheColumn("c1_img_4_id", "c1_img_4_url", oldId, newId, newUrl);
                updateCacheColumn("c1_img_5_id", "c1_img_5_url", oldId, newId, newUrl);
                
                updateCacheColumn("c2_img_1_id", "c2_img_1_url", oldId, newId, newUrl);
                updateCacheColumn("c2_img_2_id", "c2_img_2_url", oldId, newId, newUrl);
                updateCacheColumn("c2_img_3_id", "c2_img_3_url", oldId, newId, newUrl);
                updateCacheColumn("c2_img_4_id", "c2_img_4_url", oldId, newId, newUrl);
                updateCacheColumn("c2_img_5_id", "c2_img_5_url", oldId, newId, newUrl);
                
                updateCacheColumn("post_img_1_id", "post_img_1_url", oldId, newId, newUrl);
                updateCacheColumn("post_img_2_id", "post_img_2_url", oldId, newId, newUrl);
                updateCacheColumn("post_img_3_id", "post_img_3_url", oldId, newId, newUrl);
                updateCacheColumn("post_img_4_id", "post_img_4_url", oldId, newId, newUrl);
            }
        }

        /**
         * Matches rows by the old id in a built where clause, so for example "c1_img_1_id = -3"
         * sets that id and its url column to the new values; it uses the outer resolver, which
         * executeOnline assigns before any upload.
         */
        private void updateCacheColumn(final String idColumn, final String urlColumn,
                final long oldImageId, final long newImageId, final String newUrl) {
            final ContentValues tempValues = new ContentValues();
            tempValues.put(idColumn, newImageId);
            tempValues.put(urlColumn, newUrl);
            CreatePostWithAttachmentsCommand.this.resolver.update(URI_IMGCACHE, tempValues,
                    new StringBuilder(idColumn).append(" = ")
                    .append(oldImageId).toString(), null);
        }
        /**
         * Only "file" scheme uris are copied into the disk cache under the server url; an
         * IOException is printed and swallowed, so the upload still counts.
         */
        private void copyLocalImageToCache(final Context context, final Uri file, final String url) {
            if ("file".equals(file.getScheme())) {
                ImageDiskCache diskCache = new ImageDiskCache(context);
                try {
                    diskCache.copyImage(file, Uri.parse(url), true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        private boolean renameLocalCopy(Context context, Uri file, String url) {
            ImageDiskCache diskCache = new ImageDiskCache(context);
            return diskCache.renameLocalCopy(file, url);
        }
    }
    
    
    private class Post extends CreatePostCommand {
        public Post(JSONObject event, String[] pics) {
            super(event, pics, 0L, null);
        }
        
        protected void execute(final Context context) {
            super.execute(context);
        }

    }
    
    @Override
    protected void executeOffline(Context context) {
        // This command has no offline path; the message points to
        // CreatePostWithAttachmentsCommand2.
        throw new UnsupportedOperationException("need use CreatePostWithAttachmentsCommand2");
    }

    @Override
    protected void executeOnline(Context context) {
        int resultCode = RESULT_OK;
        // Must be set before any upload, because updateCacheColumn and updateCoverInDb both use
        // this field.
        resolver = context.getContentResolver();
        log.d("CreatePostWithAttachmentsCommand: %s", Arrays.toString(uris));
        
        try {
            // isNull is true both for a missing key and for a JSON null, so either skips the cover
            // step.
            if (!event.isNull("def_icon")) {
                String defIcon = event.getString("def_icon");
                if (!TextUtils.isEmpty(defIcon) && defIcon.startsWith("file")) {
                    new UploadImage(Uri.parse(defIcon)).execute(context);
                    // Drops the cover's id so the count check below compares attachment uploads
                    // only.
                    photoIds.clear();
                    event.put("def_icon", coverUrl);
                    // Rows whose event_cover still holds the old local path get the server url.
                    updateCoverInDb(defIcon);
                }
            }
            // Uploads run one after another in array order, so photoIds keeps the same order.
            for (Uri uri : uris) {
                new UploadImage(uri).execute(context);
            }
            
            // Fewer ids than uris means some upload did not complete, so the post is aborted. More
            // ids than uris is not expected once the cover id is dropped; the list is then emptied
            // and the post carries no photo ids.
            if (uris.length >  photoIds.size()) {
                // The IOException lands in the catch below, so no post is created and the receiver
                // gets RESULT_EXCEPTION; for example 3 uris with 2 ids gives "uploaded 2 of 3".
                throw new IOException("Cannot upload images, uploaded " + photoIds.size() + " of " + uris.length);
            } else if (uris.length < photoIds.size()) {
                photoIds.clear();
            }
            
            new Post(event, photoIds.toArray(new String[photoIds.size()])).execute(context);
            // Tells observers of stream/view that a post has been added.
            resolver.notifyChange(Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/view"), null);
        } catch (Exception e) {
            resultCode = RESULT_EXCEPTION;
            log.e(e, "CreatePostWithAttachmentsCommand: cannot upload comment");
        } finally {
            // Runs on both success and failure, and sends no extras.
            sendResult(receiver, resultCode, null);
        }
    }
    
    private void updateCoverInDb(String oldCoverUrl) {
        final ContentValues values = new ContentValues();
        values.put("event_cover", coverUrl);
        if (Glomper.DEBUG) {
            Log.d("OLD_COVER", "update: " + oldCoverUrl + " to " + coverUrl);
        }
        // The old url is passed as a bound argument, so only exact matches of event_cover change.
        resolver.update(URI_STREAMS, values, "event_cover = ?", new String[] {oldCoverUrl});
    }

    @Override
    protected String getApiPath() {
        return null;
    }
    /**
     * Reads fields in the order writeToParcel writes them: event JSON string, uri count, each uri
     * string, then the receiver.
     */
    public static final Parcelable.Creator<CreatePostWithAttachmentsCommand> CREATOR = new Parcelable.Creator<CreatePostWithAttachmentsCommand>() {

        @Override
        public CreatePostWithAttachmentsCommand[] newArray(int size) {
            return new CreatePostWithAttachmentsCommand[size];
        }

        @Override
        public CreatePostWithAttachmentsCommand createFromParcel(Parcel source) {
            JSONObject event = parseJsonObject(source.readString());
            final int sizeUris = source.readInt();
            final Uri[] uris = new Uri[sizeUris];
            for (int i = 0; i < sizeUris; i++) {
                uris[i] = Uri.parse(source.readString());
            }
            return new CreatePostWithAttachmentsCommand(event, uris, (ResultReceiver) source.readParcelable(CreatePostWithAttachmentsCommand.class.getClassLoader()));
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
