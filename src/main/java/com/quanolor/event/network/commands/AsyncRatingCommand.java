/*
 * Applies a like, unlike or dislike to a cached post or comment row at once, records a matching
 * offline request, and reports the new like count through a ResultReceiver. executeOnline does the
 * same local work and then starts playback of the offline queue. The command travels as a
 * Parcelable, so writeToParcel and CREATOR must keep the same field order: type, id, rootId,
 * action, receiver.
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
import com.quanolor.event.network.offline.PlaybackOfflineQueueCommand;
import com.quanolor.event.network.offline.RatingOfflineCommand;
import com.quanolor.event.store.GlomperStore;

public class AsyncRatingCommand extends JsonServiceCommand {

    /**
     * Base URI for change notifications on types other than posts and comments; updateDb appends
     * the row id to it.
     */
    public static final Uri URI_NOTIFICATION_BASE = buildNotifyUri(AsyncRatingCommand.class);

    /**
     * Reads fields in exactly the order writeToParcel writes them. Enums are restored with valueOf
     * from the strings written with toString.
     */
    public static final Parcelable.Creator<AsyncRatingCommand> CREATOR = new Parcelable.Creator<AsyncRatingCommand>() {
        public AsyncRatingCommand[] newArray(int size) {
            return new AsyncRatingCommand[size];
        }

        public AsyncRatingCommand createFromParcel(Parcel source) {
            return new AsyncRatingCommand(
                    RatingCommand.ObjectType.valueOf(source.readString()),
                    source.readLong(),
                    source.readLong(),
                    RatingCommand.Action.valueOf(source.readString()),
                    source.<ResultReceiver>readParcelable(AsyncRatingCommand.class.getClassLoader()));
        }
    };
    protected final RatingCommand.ObjectType type;
    protected final long id;
    /**
     * In the shown code, rootId is only carried through parcelling.
     */
    private final long rootId;
    private final RatingCommand.Action action;
    private final ResultReceiver result;

    public AsyncRatingCommand(RatingCommand.ObjectType type, long id, long rootId, RatingCommand.Action action, ResultReceiver result) {
        this.type = type;
        this.id = id;
        this.rootId = rootId;
        this.action = action;
        this.result = result;
    }

    @Override
    protected void executeOffline(Context context) {
        // Queues the server-side request first, then changes the cached row right away.
        new RatingOfflineCommand(context, id, type, action).createOfflineRequest();
        ContentValues resultData = updateRatingNow(context);
        // Null means the type is neither POST nor COMMENT, or no row was updated.
        if( resultData == null ) {
            sendResult(result,RESULT_EXCEPTION);
        } else {
            Bundle bundle = new Bundle();
            if( resultData != null ) {
                // The receiver gets the like count just written to the cache.
                bundle.putInt("likes", resultData.getAsInteger("likes"));
            }
            sendResult(result, RESULT_OK, bundle);
        }
    }


    private ContentValues updateRatingNow(Context context) {
        // A like adds one to the cached count and an unlike subtracts one, e.g. 10 likes become 11
        // or 9. A dislike adds one to the dislikes and leaves the likes.
        int dif = 1;
        if( action == RatingCommand.Action.UNLIKE ) {
            dif = -1;
        }
        int base_likes;
        int base_disllikes;

        ContentValues values = null;

        // Only post and comment rows are read and changed here.
        if( type == RatingCommand.ObjectType.POST || type == RatingCommand.ObjectType.COMMENT ) {
            ContentResolver resolver = context.getContentResolver();
            // Selects the likes and dislikes columns of the row whose _id equals id.
            Cursor cursor = resolver.query(GlomperStore.contentUri(type.getContentUriPath()),
                    new String[] {
                            "likes",
                            "dislikes",
                    },
                    "_id" + "= " + id,
                    null, null);
            // A missing row leaves both counts at 0, so a like on it writes 1 like.
            base_likes = 0;
            base_disllikes = 0;

            if( cursor.moveToFirst() ){
                base_likes = cursor.getInt(0);
                base_disllikes = cursor.getInt(1);
            }
            cursor.close();
            // Traces: a dislike on 3 dislikes writes 4 dislikes with is_liked false; a like on 10
            // writes 11 with is_liked true; an unlike on 10 writes 9 with is_liked false.
            values = action == RatingCommand.Action.DISLIKE ? updateDb(context, base_likes, base_disllikes + dif, false)
                    : updateDb(context, base_likes + dif, base_disllikes, RatingCommand.Action.LIKE == action);
        }
        return values;
    }

    private ContentValues updateDb(Context context, int likes, int dislikes, boolean isLiked) {
        ContentValues values = new ContentValues();
        values.put("likes", likes);
        values.put("dislikes", dislikes);
        values.put("is_liked", isLiked);
        ContentResolver resolver = context.getContentResolver();
        // Builds the row URI as CONTENT_URI/<type path>/<id>.
        Uri uri = Uri.withAppendedPath(GlomperStore.CONTENT_URI, type.getContentUriPath());

        uri = Uri.withAppendedPath(uri,String.valueOf(id));
        int rows = resolver.update(uri, values, null, null);
        ContentValues resultData = null;
        // Observers are notified only when at least one row changed.
        if( rows > 0 ) {

            switch (type) {
                case POST:
                case COMMENT:
                    // Posts and comments notify the join and stream/view URIs, so any views
                    // observing them reload.
                    resolver.notifyChange(Uri.withAppendedPath(GlomperStore.CONTENT_URI, "join"), null);
                    resolver.notifyChange(GlomperStore.contentUri("stream/view"), null);
                    break;
                default:
                    resolver.notifyChange(Uri.withAppendedPath(URI_NOTIFICATION_BASE, String.valueOf(id)), null);
                    break;
            }
            // The caller gets a copy of the written values plus the row id.
            resultData = new ContentValues(values);
            resultData.put("id", Long.parseLong(String.valueOf(id)));
        }
        // Warns on zero rows or on several rows; with several rows the result is still returned.
        if( 1 != rows ) {
            log.w("WARINIG: Somehow cannot update cached %s %s (%s)",
                    type, id, id);
        }
        return resultData;
    }

    protected void executeOnline(Context context) {
        // Performs the same local update and offline queuing as the offline path, then starts
        // playback of queued offline commands.
        executeOffline(context);
        // execute all pending commands.
        new PlaybackOfflineQueueCommand().start(context);
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match CREATOR's reads.
        dest.writeString(type.toString());
        dest.writeLong(id);
        dest.writeLong(rootId);
        dest.writeString(action.toString());
        dest.writeParcelable(result, flags);
    }
}
