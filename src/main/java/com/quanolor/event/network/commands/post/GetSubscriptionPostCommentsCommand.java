/*
 * Downloads the comments of one post and stores them in the local content provider, then rebuilds
 * the cached data for that post. executeOnline GETs posts/{postId}/comments and turns each JSON
 * comment into post and image rows with SubscriptionPostAdapter. It tags each row with the parent
 * id and inserts the comment's user, its images and the comment itself. After the loop,
 * rebuildPostCache reads the parent post row back and runs RebuildSubscriptionCacheCommand on it.
 * The receiver gets one result code at the end, and the post id and receiver go through the
 * Parcel.
 */
package com.quanolor.event.network.commands.post;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.SubscriptionPostAdapter;
import com.quanolor.event.network.commands.tabs.RebuildSubscriptionCacheCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetSubscriptionPostCommentsCommand extends JsonServiceCommand {
    private final long postId;
    private final ResultReceiver receiver;

    /**
     * Provider URIs for the post, image and user tables written by this command.
     */
    private static final Uri URI_POST = GlomperStore.noNotifyUri("stream/posts");
    private static final Uri URI_ITEMS = GlomperStore.noNotifyUri("items/images");
    private static final Uri URI_USER = GlomperStore.noNotifyUriTryToUpdate("users/user");

    public GetSubscriptionPostCommentsCommand(long postId, ResultReceiver receiver) {
        this.postId = postId;
        this.receiver = receiver;
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", this.getClass().getSimpleName());
        sendResult(receiver, RESULT_OK);
    }

    @Override
    protected void executeOnline(final Context context) {
        int resultCode = RESULT_OK;
        final Uri.Builder params = getUriBuilder(context);
        // Example: postId 42 gives a path ending in posts/42/comments.
        params.appendPath("posts").appendPath(Long.toString(postId)).appendPath("comments");
        try {
            SubscriptionPostAdapter postAdapter = new SubscriptionPostAdapter(context, timestamp, false);
            String stringRequest = params.build().toString();
            log.d("GetSubscriptionPostCommentsCommand: request %s", stringRequest);

            JSONArray json = getJsonArray(new HttpGet(stringRequest));
            ContentResolver cr = context.getContentResolver();
            SubscriptionPostAdapter.PostValues values;
            ContentValues userContValues;
            int count = json.length();
            for (int i = 0; i < count; ++i) {
                JSONObject js = json.getJSONObject(i);
                values = postAdapter.toContentValues(js);
                // Links every stored comment to the post whose comments were requested.
                values.post.put("server_original_id", postId);   // set original post ID

                // Marks the row as a subscription comment rather than a plain stream post.
                values.post.put("_is_subscription", 1);

                // update users
                JSONObject user = js.optJSONObject("user");
                // A comment may come without a "user" object, and buildUserContentValues may
                // return null; in both cases no user row is written.
                if (user != null) {
                    userContValues = JsonParserHelper.buildUserContentValues(user, timestamp);
                    if (userContValues != null) {
                        cr.insert(URI_USER, userContValues);
                    }
                }

                // For each comment its image rows are written before the comment row itself.
                cr.bulkInsert(URI_ITEMS, values.items);
                cr.insert(URI_POST, values.post);
            }
            // Called inside the try, so a failure while rebuilding is reported as RESULT_EXCEPTION
            // even though the comments are already stored.
            rebuildPostCache(context, cr);
            log.d("GetSubscriptionPostCommentsCommand: updated %d comments for %d", count, postId);
        } catch (Exception e) {
            resultCode = RESULT_EXCEPTION;
            log.e(e, "GetSubscriptionPostCommentsCommand: cannot load comments for %d", postId);
        }
        finally {
            // A null receiver is accepted here; the result goes straight to ResultReceiver.send
            // with an empty bundle.
            if (receiver != null) {
                receiver.send(resultCode, new Bundle());
            }
        }
    }

    private void rebuildPostCache(Context context, ContentResolver cr) {
        RebuildSubscriptionCacheCommand.StreamPostInfo postInfo = null;
        // The projection order must match the StreamPostInfo constructor arguments read below by
        // column index.
        Cursor c = cr.query(URI_POST,
                new String[] { "_id", "post_id", "user_id",
                        "place_id", "comments_count", "_items_list",
                        "event_accepted_user_ids", "is_event" },
                "post_id = ? ",
                new String[] { String.valueOf(postId) }, null);
        // Only the first matching row is used; if the parent post is not stored locally, nothing
        // is rebuilt.
        if (c.moveToFirst()) {
            // is_event is stored as an integer, so any value above 0 becomes true.
            postInfo = new RebuildSubscriptionCacheCommand.StreamPostInfo(c.getLong(0), c.getLong(1),
                    c.getLong(2), c.getLong(3), c.getInt(4),
                    c.getString(5), c.getString(6), c.getInt(7) > 0);
        }
        // The cursor is closed before the rebuild command runs.
        c.close();
        if (postInfo != null) {
            // Runs the rebuild directly in this thread through execute, for a one-element array
            // holding just this post.
            new RebuildSubscriptionCacheCommand(new RebuildSubscriptionCacheCommand.StreamPostInfo[] {postInfo}, true).execute(context);
        }
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    // PARCELABLE BEGIN

    public static final Parcelable.Creator<GetSubscriptionPostCommentsCommand> CREATOR = new Parcelable.Creator<GetSubscriptionPostCommentsCommand>() {
        public GetSubscriptionPostCommentsCommand[] newArray(int size) {
            return new GetSubscriptionPostCommentsCommand[size];
        }

        public GetSubscriptionPostCommentsCommand createFromParcel(Parcel source) {
            // Reads long then receiver, the same order writeToParcel uses.
            return new GetSubscriptionPostCommentsCommand(source.readLong(),
                    (ResultReceiver) source.readParcelable(GetSubscriptionPostCommentsCommand.class.getClassLoader()));
        }
    };

    public void writeToParcel(Parcel parcel, int paramInt) {
        parcel.writeLong(postId);
        parcel.writeParcelable(receiver, paramInt);
    }

    // PARCELABLE END
}
