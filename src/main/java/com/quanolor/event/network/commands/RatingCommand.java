/*
 * Sends a like, dislike or unlike for a place, post or comment and mirrors the result in the local
 * content store. The online path maps the local id to a server id and posts to <base>/<type
 * segment>/<server id>/<action>. When the reply's status is "ok", it writes the server's counts
 * into the cached row. The offline path queues a RatingOfflineCommand and shifts the cached counts
 * by one at once. Cache writes go through updateDb, whose returned likes count is what the result
 * bundle reports.
 */
package com.quanolor.event.network.commands;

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
import com.quanolor.event.network.offline.RatingOfflineCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class RatingCommand extends JsonServiceCommand {

    /**
     * updateDb appends the row id to this base when it notifies observers of a PLACE change; posts
     * and comments notify other URIs.
     */
    public final static Uri URI_NOTIFICATION_BASE = JsonServiceCommand.buildNotifyUri(RatingCommand.class);

    /**
     * Each action's string becomes the last segment of the request URI, e.g.
     * .../posts/9001/dislike.
     */
    public enum Action {
        LIKE("like"), DISLIKE("dislike"), UNLIKE("unlike");

        private final String api;

        private Action(String api) {
            this.api = api;
        }

        public String getPathSegment() {
            return this.api;
        }
    }

    /**
     * The first string is the server path segment and the second the store path of the cached
     * rows. COMMENT shares both with POST, so a comment is rated through the posts endpoint and
     * updated in the posts table.
     */
    public enum ObjectType {
        PLACE("places", "places/place"), POST("posts", "stream/posts"), COMMENT("posts", "stream/posts");

        private final String type;
        private final String contentUri;

        private ObjectType(String type, String contentUri) {
            this.type = type;
            this.contentUri = contentUri;
        }

        public String getPathSegment() {
            return this.type;
        }

        public String getContentUriPath() {
            return this.contentUri;
        }
    }

    protected final long id;
    protected final RatingCommand.ObjectType type;
    private final long rootId;
    private final RatingCommand.Action action;
    private final ResultReceiver result;

    public RatingCommand(RatingCommand.ObjectType type, long id, long rootId, RatingCommand.Action action, ResultReceiver result) {
        this.type = type;
        this.id = id;
        this.rootId = rootId;
        this.action = action;
        this.result = result;
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    /**
     * Queues the rating for later upload, then changes the cached counts right away.
     * RESULT_EXCEPTION is sent when no values come back, either for PLACE or when no cached row
     * matched; otherwise the bundle carries the new likes count.
     */
    @Override
    protected void executeOffline(Context context) {
        new RatingOfflineCommand(context, id, type, action).createOfflineRequest();
        ContentValues resultData = updateRatingNow(context);

        if (resultData == null) {
            sendResult(result, RESULT_EXCEPTION);
        } else {
            Bundle bundle = new Bundle();
            if (resultData != null) {
                bundle.putInt("likes", (resultData).getAsInteger("likes"));
            }

            sendResult(result, RESULT_OK, bundle);
        }
    }

    /**
     * Only posts and comments get an optimistic cache update; for PLACE this returns null and the
     * caller reports failure. DISLIKE raises the dislikes count and keeps the likes, and is_liked
     * becomes true only for LIKE.
     */
    private ContentValues updateRatingNow(Context context) {
        // UNLIKE lowers the count by one, while LIKE and DISLIKE raise their own count by one; a
        // cached value of 3 becomes 2 on UNLIKE and 4 otherwise.
        int dif = (action == Action.UNLIKE) ? -1 : 1;
        ContentValues values = null;
        if (type == ObjectType.POST || type == ObjectType.COMMENT) {
            Cursor cursor = context.getContentResolver().query(GlomperStore.contentUri(type.getContentUriPath()), new String[] { "likes", "dislikes" }, "_id= " + id, null, null);
            int likes = 0;
            int dislikes = 0;
            // With no cached row both counts start at 0, so LIKE would write likes=1. The update
            // then matches no row, and updateDb returns null.
            if (cursor.moveToFirst()) {
                likes = cursor.getInt(0);
                dislikes = cursor.getInt(1);
            }
            cursor.close();
            values = action == Action.DISLIKE ? updateDb(context, likes, dislikes + dif, false)
                    : updateDb(context, likes + dif, dislikes, Action.LIKE == action);
        }
        return values;
    }

    @Override
    protected void executeOnline(final Context context) {

        // Starts as success and becomes 65535 on an exception or on a response whose status is not
        // "ok".
        int resultCode = RESULT_OK;
        ContentValues resultData = null;
        try {
            // id is a local row id, and the server path needs the remote id it maps to. Local 17
            // mapping to remote 9001 with LIKE on a POST gives <base>/posts/9001/like.
            long remoteId = LocalProviderManager.getPostIdById(context, id);
            final Uri.Builder builder = getUriBuilder(context);
            builder.appendPath(type.getPathSegment());
            builder.appendPath(Long.toString(remoteId));
            builder.appendPath(action.getPathSegment());

            final String uri = builder.build().toString();
            log.d("%s %s %d (%s)", action, type, id, uri);
            JSONObject json = getJsonObject(new HttpPost(uri));
            log.d("%s response: %s", action, json);

            if ("ok".equals(json.optString("status"))) {
                // Counts come from the server's reply and replace the cached values, with 0 when a
                // field is absent. is_liked is true only for LIKE, as offline.
                resultData = updateDb(context, json.optInt("likes", 0), json.optInt("dislikes", 0), Action.LIKE == action);
            } else {
                resultCode = RESULT_EXCEPTION;
            }
        } catch (final Exception e) {
            // Any failure, whether in the id lookup, the request or the update, lands here with
            // resultData still null, so no likes are reported.
            resultCode = RESULT_EXCEPTION;
            log.e(e, "Cannot %s for %s %d", action, type, id);
        } finally {
            // Runs on success and failure alike. The bundle is always sent, and it holds likes
            // only when the cache update matched a row.
            if (result != null) {
                Bundle bundle = new Bundle();
                if (resultData != null) {
                    bundle.putInt("likes", (resultData).getAsInteger("likes"));
                }
                result.send(resultCode, bundle);
            }
        }
    }

    /**
     * Writes likes, dislikes and is_liked to the row <content path>/<id> under the store. When at
     * least one row changed, it notifies observers and returns a copy of the written values plus
     * "id"; with no matching row it returns null. Any count other than exactly one row is logged.
     */
    private ContentValues updateDb(Context context, int likes, int dislikes, boolean isLiked) {
        final ContentValues cv = new ContentValues();
        ContentValues resultData = null;
        cv.put("likes", likes);
        cv.put("dislikes", dislikes);
        cv.put("is_liked", isLiked);
        final ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(GlomperStore.CONTENT_URI, type.getContentUriPath());

        final int rows = cr.update(Uri.withAppendedPath(uri, String.valueOf(id)), cv, null, null);
        if (rows > 0) {
            // Posts and comments appear in the joined and stream views, so those URIs are notified
            // for their observers. PLACE notifies its own id under URI_NOTIFICATION_BASE.
            switch (type) {
                case POST:
                case COMMENT:
                    cr.notifyChange(Uri.withAppendedPath(GlomperStore.CONTENT_URI, "join"), null);
                    cr.notifyChange(GlomperStore.contentUri("stream/view"), null);
                    break;
                default:
                    cr.notifyChange(Uri.withAppendedPath(URI_NOTIFICATION_BASE, String.valueOf(id)), null);
                    break;
            }
            resultData = new ContentValues(cv);
            resultData.put("id", Long.parseLong(String.valueOf(id)));
        }
        if (1 != rows) {
            log.w("WARINIG: Somehow cannot update cached %s %s (%s)", type, id, id);
        }
        return resultData;
    }

    /**
     * The write order must match the reads in createFromParcel. Enums are written by constant
     * name, so valueOf must find that same name when the parcel is read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.toString());
        dest.writeLong(id);
        dest.writeLong(rootId);
        dest.writeString(action.toString());
        dest.writeParcelable(result, flags);
    }

    public static final Parcelable.Creator<RatingCommand> CREATOR = new Parcelable.Creator<RatingCommand>() {

        @Override
        public RatingCommand[] newArray(int size) {
            return new RatingCommand[size];
        }

        @Override
        public RatingCommand createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the two readLong calls fill id and then
            // rootId.
            return new RatingCommand(ObjectType.valueOf(source.readString()), source.readLong(), source.readLong(), Action.valueOf(source.readString()),
                                     (ResultReceiver)source.readParcelable(RatingCommand.class.getClassLoader()));
        }
    };
}
