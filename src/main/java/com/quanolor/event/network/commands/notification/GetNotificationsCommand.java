/*
 * Pulls the unread notifications from the server, stores each one with the users, places, dots,
 * images and posts it carries, then marks them read on the server. executeOnline drives the flow.
 * parseNotification turns each JSON entry into a Notification holder, and bulkInsert spreads the
 * holders over one list per table and writes them. The stored posts then feed the stream cache
 * rebuild, and a nested ReadNotificationCommand runs with the highest notification id. The
 * receiver gets RESULT_OK when this path completes and RESULT_EXCEPTION if the request, the
 * top-level parsing or a storage step throws.
 */
package com.quanolor.event.network.commands.notification;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.FeedAdapter;
import com.quanolor.event.network.commands.SubscriptionAdapter;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;
import com.quanolor.event.store.Storage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches unread notifications, stores them with their users, places, dots, images and posts, then
 * tells the server they are read up to the highest id received. Only the result receiver, which
 * may be null, is parcelled.
 */
public class GetNotificationsCommand extends JsonServiceCommand {
    protected static final Uri URI_USERS = GlomperStore.noNotifyUriTryToUpdate("users/user");
    protected static final Uri URI_PLACES = GlomperStore.noNotifyUriTryToUpdate("places/place");
    protected static final Uri URI_DOTS = GlomperStore.noNotifyUri("places/dot");

    protected static final Uri URI_STREAMS = GlomperStore.noNotifyUriTryToUpdate("stream/posts");
    protected static final Uri URI_NOTIFIES = GlomperStore.noNotifyUriTryToUpdate("notification/notification");
    protected static final Uri URI_IMAGES = GlomperStore.noNotifyUri("items/images");
    protected static final Uri URI_NOTIFIES_NOTIFY = GlomperStore.noNotifyUri("notification/notification");
    protected static final Uri URI_NOTIFIES_VIEW_NOTIFY = GlomperStore.contentUri("notification/view");

    /**
     * Set once at construction; executeOnline hands it to sendResult on both the success and the
     * failure path.
     */
    private final ResultReceiver resultReceiver;

    public GetNotificationsCommand() {
        this(null);
    }

    public GetNotificationsCommand(ResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with CREATOR.createFromParcel, which reads this single Parcelable back
        // with this class's loader.
        dest.writeParcelable(resultReceiver, flags);
    }

    @Override
    protected void executeOnline(Context context) {
        Uri.Builder builder = getUriBuilder(context).appendPath("notifications")
                .appendPath("unread");
        // The types filter is added only when the supported-types string is non-empty; otherwise
        // the server gets the bare unread request.
        if (!TextUtils.isEmpty(GlomperStore.SUBSRIPTION_SUPPORTED_TYPES)) {
            builder.appendQueryParameter("types", GlomperStore.SUBSRIPTION_SUPPORTED_TYPES);
        }
        String uri = builder.toString();
        List<Notification> notifications = new ArrayList<Notification>();

        // One timestamp for the whole batch, passed to every user and feed conversion so all rows
        // from this fetch share it.
        long stime = System.currentTimeMillis();
        log.d("%s req = %s", getClass().getSimpleName(), uri);
        try {
            JSONObject jo = getJsonObject(new HttpGet(uri));

            log.d("%s resp = %s", getClass().getSimpleName(), jo);

            // A response without a notifications array throws here, so nothing is stored and the
            // receiver gets RESULT_EXCEPTION.
            JSONArray uNotifies = jo.getJSONArray("notifications");

            for (int i = 0; i < uNotifies.length(); i++) {
                // Entries are parsed one at a time, so a malformed entry is logged and dropped
                // while the rest of the batch is still stored.
                try {
                    Notification notify = parseNotification(context, uNotifies.getJSONObject(i), stime);
                    notifications.add(notify);
                } catch (Throwable e) {
                    log.e(e, "%s can't parse: %s", getClass().getSimpleName(), uNotifies.getJSONObject(i));
                }
            }

            // rebuildStreamCache receives exactly the post rows returned by bulkInsert, so the two
            // calls must stay in this order.
            ContentValues[] posts = bulkInsert(context, notifications);
            LocalProviderManager.rebuildStreamCache(context, posts, true);
            // New notifications are news: the menu's bubble shows only after a newer notification time.
            if (!notifications.isEmpty()) {
                Storage.saveNotificationTime(context);
            }

            // Observers of the notification list and its view are signalled once, after all
            // inserts, even when the batch was empty.
            context.getContentResolver().notifyChange(URI_NOTIFIES_NOTIFY, null);
            context.getContentResolver().notifyChange(URI_NOTIFIES_VIEW_NOTIFY, null);

            // Highest id wins: for ids 12, 40 and 17 the loop ends at 40, and the server is told
            // everything up to 40 is read. An empty batch leaves 0, so no mark-read call is made.
            long lastNotifyId = 0;
            for (Notification n : notifications) {
                lastNotifyId = Math.max(lastNotifyId, n.info.getAsLong("_id"));
            }
            if (lastNotifyId > 0) {
                // Runs synchronously on this thread with the same executor id.
                // ReadNotificationCommand catches its own errors, so a failed mark-read still ends
                // in RESULT_OK here.
                ReadNotificationCommand rnc = new ReadNotificationCommand(lastNotifyId);
                rnc.setExecutorId(getExecutorId());
                rnc.executeOnline(context);
            }

            log.d("%s finished; count = %d", GetNotificationsCommand.this.getClass().getSimpleName(),
                    notifications.size());
            sendResult(resultReceiver, RESULT_OK);
        } catch (Exception e) {
            log.e(e, "%s: cannot fetch data", GetNotificationsCommand.this.getClass().getSimpleName());
            sendResult(resultReceiver, RESULT_EXCEPTION);
        }
    }

    /**
     * Requires created_at, id, name, text, user and items; a missing key throws JSONException,
     * which the caller's per-entry catch absorbs. is_read starts at 0, and user_id copies the _id
     * of the built user row. item_id links to the first post produced from items and is left unset
     * when there are no posts.
     */
    private Notification parseNotification(Context context, JSONObject jo, long timestamp) throws JSONException {
        ContentValues info = new ContentValues();
        info.put("created_at",
                JsonParserHelper.jsonDateParser.parseJsonDateAsLong(jo.getString("created_at")));
        info.put("_id", jo.getLong("id"));
        info.put("name", jo.getString("name"));
        info.put("text", jo.getString("text"));
        info.put("is_read", 0);

        ContentValues user = JsonParserHelper
                .buildUserContentValues(jo.getJSONObject("user"), timestamp);
        info.put("user_id", user.getAsLong("_id"));

        FeedAdapter type = new FeedAdapter(context, -1, timestamp, true);
        SubscriptionAdapter.SubscriptonValues item = type.toContentValues(jo.getJSONArray("items"));
        if (item.posts.length > 0) {
            info.put("item_id", item.posts[0]
                    .getAsLong("post_id"));
        }

        return new Notification(info, user, item);
    }

    /**
     * Collects every notification's rows into one list per target table, so each table gets a
     * single bulkInsert. The notification's own user and the users found in its items share one
     * list. Notifications are inserted last, after the users and posts that their user_id and
     * item_id point at.
     */
    private ContentValues[] bulkInsert(Context context, List<Notification> notifications) {
        ContentResolver resolver = context.getContentResolver();

        List<ContentValues> items = new ArrayList<ContentValues>();
        List<ContentValues> dots = new ArrayList<ContentValues>();
        List<ContentValues> places = new ArrayList<ContentValues>();
        List<ContentValues> posts = new ArrayList<ContentValues>();
        List<ContentValues> users = new ArrayList<ContentValues>();
        List<ContentValues> notifies = new ArrayList<ContentValues>();

        for (Notification n: notifications) {
            notifies.add(n.info);
            users.add(n.user);

            addValuesToList(dots, n.item.dots);
            addValuesToList(items, n.item.items);
            addValuesToList(places, n.item.places);
            addValuesToList(users, n.item.users);
            addValuesToList(posts, n.item.posts);
        }
        ContentValues[] postsValues = new ContentValues[posts.size()];
        posts.toArray(postsValues);

        resolver.bulkInsert(URI_USERS, users.toArray(new ContentValues[users.size()]));
        resolver.bulkInsert(URI_IMAGES, items.toArray(new ContentValues[items.size()]));
        resolver.bulkInsert(URI_DOTS, dots.toArray(new ContentValues[dots.size()]));
        resolver.bulkInsert(URI_PLACES, places.toArray(new ContentValues[places.size()]));
        resolver.bulkInsert(URI_STREAMS, postsValues);
        resolver.bulkInsert(URI_NOTIFIES, notifies.toArray(new ContentValues[notifies.size()]));

        return postsValues;
    }

    /**
     * Appends every element in order. A null array throws NullPointerException, so each
     * SubscriptonValues array has to be non-null, and empty when there is nothing.
     */
    private void addValuesToList(List<ContentValues> list, ContentValues[] values) {
        for (ContentValues v: values) {
            list.add(v);
        }
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", this.getClass().getSimpleName());
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    /**
     * Parsed pieces of one notification: the row for the notifications table, its author's user
     * row and the rows produced from its items.
     */
    private class Notification {
        ContentValues info;
        ContentValues user;
        SubscriptionAdapter.SubscriptonValues item;

        private Notification(ContentValues info, ContentValues user, SubscriptionAdapter.SubscriptonValues item) {
            this.info = info;
            this.user = user;
            this.item = item;
        }
    }

    public static final Parcelable.Creator<GetNotificationsCommand> CREATOR = new Parcelable.Creator<GetNotificationsCommand>() {
        @Override
        public GetNotificationsCommand[] newArray(int size) {
            return new GetNotificationsCommand[size];
        }

        @Override
        public GetNotificationsCommand createFromParcel(Parcel source) {
            // Restores only the receiver, mirroring writeToParcel; a receiver written as null
            // comes back as null.
            return new GetNotificationsCommand(source.<ResultReceiver> readParcelable(GetNotificationsCommand.class.getClassLoader()));
        }
    };
}
