/*
 * Loads a user's profile, and optionally the photo gallery, from the server and spreads it over
 * the users, friends, stream posts and images tables. executeOnline requests users/<id>/info, or
 * users/self/info for the signed-in user. It bulk-inserts friends as users, replaces the
 * friendship rows in one batch, stores the latest post, mirrors the signed-in user's name, avatar
 * and fb id into Storage, and inserts gallery images. It then counts the user's photos locally and
 * inserts the user row with the derived friend and image counts. Between steps it sends progress
 * to the receiver if that is a ProgressResultReciever, and the finally block sends one result
 * code.
 */
package com.quanolor.event.network.commands.users;

import android.content.ContentProviderOperation;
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
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.utils.ProgressResultReciever;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoCommand extends JsonServiceCommand {

    /**
     * Sentinel id for the signed-in user. It becomes the path segment "self" in the URL, and
     * Storage.getUserLongId supplies the real id for local rows.
     */
    public static final long USER_ID_SELF = -1;
    public static final String PARAM_USER_ID_SELF = "self";
    /**
     * The same progress code is sent on every updateProgress call, so the receiver sees ticks
     * rather than a fraction.
     */
    public static final int USER_INFO_UPDATE_PROGRESS = 10001;

    /**
     * Built without GlomperStore's noNotify helpers, unlike the other URIs here. It is used only
     * for the final insert of the user row.
     */
    private static final Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user").buildUpon().appendQueryParameter("tryToUpdate", "1").build();
    private static final Uri URI_USERS_NO_NOTIFY = GlomperStore.noNotifyUriTryToUpdate("users/user");
    private static final Uri URI_FRIENDS_NO_NOTIFY = GlomperStore.noNotifyUri("friends/friend");
    private static final Uri URI_ITEMS_NO_NOTIFY = GlomperStore.noNotifyUriTryToUpdate("items/images");

    private final long userId;
    private final boolean loadGallery;
    private final ResultReceiver result;

    public GetUserInfoCommand(long userId, boolean loadGallery, ResultReceiver result) {
        this.userId = userId;
        this.result = result;
        this.loadGallery = loadGallery;
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", getClass().getSimpleName());
        Bundle b = new Bundle();
        // Receivers can check the "offline" flag to tell this RESULT_OK apart from a real refresh.
        b.putBoolean("offline", true);
        sendResult(result, RESULT_OK, b);
    }

    @Override
    protected void executeOnline(Context context) {
        long stime = System.currentTimeMillis();
        int result = RESULT_OK;

        // These steps run outside the try, so only failures from the request onwards are turned
        // into RESULT_EXCEPTION.
        Uri.Builder builder = getUriBuilder(context);
        updateProgress();
        builder.appendPath("users");
        builder.appendPath(userId == USER_ID_SELF ? PARAM_USER_ID_SELF
                : Long.toString(userId));
        builder.appendPath("info");
        if (loadGallery) {
            builder.appendQueryParameter("gallery", "1");
        }

        String url = builder.build().toString();
        log.d("GetUserInfoCommand: Request to %s", url);
        updateProgress();
        try {
            JSONObject jsonData = getJsonObject(new HttpGet(url));
            log.d("GetUserInfoCommand: user %d Respond: %s", userId, jsonData);
            updateProgress();

            // Starts from the user's own JSON fields. The friends, last_comment_id and images
            // values are added further down before the row is inserted.
            ContentValues values = JsonParserHelper.buildFullUserContentValues(jsonData,
                    timestamp);
            // use real user id instead of USER_ID_SELF == -1
            long realUserId = userId == USER_ID_SELF ? Storage
                    .getUserLongId(context) : userId;
            updateProgress();
            ContentResolver resolver = context.getContentResolver();
            // Counts only friends whose register value is 1. It stays 0 when the response has no
            // friends field, and that 0 is still written to the user row.
            int registeredFriends = 0;
            if (!jsonData.isNull("friends")) {
                ContentValues[] friendValues = getFriends(jsonData
                        .getJSONArray("friends"));
                // we also need to add to base
                resolver.bulkInsert(URI_USERS_NO_NOTIFY, friendValues);

                // also insert friendship
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                // firstly we need to destroy old Friends set
                ContentProviderOperation.Builder builderOper = ContentProviderOperation
                        .newDelete(URI_FRIENDS_NO_NOTIFY.buildUpon()
                                .appendPath(String.valueOf(realUserId)).build());
                // The delete of the user's old friendship rows is queued first, so within the
                // batch it runs before the inserts and the set is replaced rather than merged.
                operations.add(builderOper.build());

                for (ContentValues friend : friendValues) {
                    // +1 to registeredFriends
                    if (friend.containsKey("register") && friend.getAsInteger("register") == 1) {
                        registeredFriends++;
                    }
                    // add friends to user's friend list
                    long friendId = friend.getAsLong("_id");
                    builderOper = ContentProviderOperation
                            .newInsert(URI_FRIENDS_NO_NOTIFY);
                    builderOper.withValue("friend_id", friendId);
                    builderOper.withValue("user_id", realUserId);
                    operations.add(builderOper.build());
                }
                // apply friendship changes
                resolver.applyBatch(GlomperStore.AUTHORITY, operations);
            }

            values.put("friends", registeredFriends);

            updateProgress();
            if (!jsonData.isNull("latest_update")) {
                JSONObject latestUpdate = jsonData.getJSONObject("latest_update");
                ContentValues post = JsonParserHelper.buildPostContentValues(
                        latestUpdate, -1, timestamp);
                // When the helper returns null, no post is inserted and last_comment_id is left
                // unset on the user row.
                if (post != null) {
                    resolver.insert(GlomperStore.noNotifyUriTryToUpdate("stream/posts"),
                            post);
                    values.put("last_comment_id", post.getAsLong("post_id"));
                }
            }

            updateProgress();
            // Name, avatar and fb id are mirrored into Storage only for the signed-in user's own
            // profile.
            if (userId == USER_ID_SELF) {
                log.d("GetUserInfoCommand: MY_AVATAR_URL=%s", values.getAsString("avatar"));
                Storage.saveMyAvatarUrl(context, values.getAsString("avatar"));
                Storage.saveUserName(context, values.getAsString("first_name"),
                        values.getAsString("last_name"));
                Storage.saveFbId(values.getAsLong("fb_id"),
                        context);
            }

            // load images
            int imageCount = 0;
            updateProgress();
            // Images are stored only when the gallery was requested and the response has an images
            // field.
            if (loadGallery && !jsonData.isNull("images")) {
                List<ContentValues> itemValues = JsonParserHelper
                        .buildItemsContentValues(jsonData.getJSONArray("images"));
                if (itemValues != null && itemValues.size() > 0) {
                    ContentValues[] array = new ContentValues[itemValues.size()];
                    itemValues.toArray(array);
                    resolver.bulkInsert(URI_ITEMS_NO_NOTIFY, array);

                    imageCount = itemValues.size();
                }
            }

            updateProgress();
            // change and save images count
            Cursor c = resolver.query(GlomperStore.contentUri("items/images"),
                    new String[] {
                        "count(_id)"
                    },
                    "user_id = " + realUserId + " AND type='Entity::Photo'", null, null);
            if (c.moveToFirst()) {
                imageCount = c.getInt(0);
            }
            updateProgress();
            c.close();

            values.put("images", imageCount);

            // Inserted last so the row carries the friends, last_comment_id and images values
            // computed above.
            resolver.insert(URI_USERS, values);

        } catch (Exception e) {
            log.e(e, "GetUserInfoCommand: cannot load user %d info", userId);
            result = RESULT_EXCEPTION;
        } finally {
            log.d("GetUserInfoCommand - Elapsed %s millis [%d]",
                    (System.currentTimeMillis() - stime), Thread.currentThread().getId());
            // this.result is the receiver and the local result is the code.
            sendResult(this.result, result);
        }
    }

    /**
     * Does nothing for a null receiver or for any receiver that is not a ProgressResultReciever.
     */
    private void updateProgress() {
        if (result != null && result instanceof ProgressResultReciever) {
            ((ProgressResultReciever) result).sendProgress(USER_INFO_UPDATE_PROGRESS);
        }
    }

    /**
     * Converts each friend object using the shared timestamp. A non-object element throws
     * JSONException, which ends executeOnline with RESULT_EXCEPTION.
     */
    private ContentValues[] getFriends(JSONArray friends) throws JSONException {
        int length = friends.length();
        ContentValues[] list = new ContentValues[length];
        for (int i = 0; i < length; i++) {
            JSONObject jsonData = friends.getJSONObject(i);
            list[i] = JsonParserHelper.buildUserContentValues(jsonData, timestamp);
        }
        return list;
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the id, the gallery flag as 1/0 and then the receiver. CREATOR reads them back in
        // the same order.
        out.writeLong(userId);
        out.writeInt(loadGallery ? 1 : 0);
        out.writeParcelable(result, flags);
    }

    public static final Parcelable.Creator<GetUserInfoCommand> CREATOR = new Parcelable.Creator<GetUserInfoCommand>() {
        @Override
        public GetUserInfoCommand[] newArray(int size) {
            return new GetUserInfoCommand[size];
        }

        @Override
        public GetUserInfoCommand createFromParcel(Parcel source) {

            return new GetUserInfoCommand(source.readLong(), (source.readInt() > 0) ? true
                    : false,
                    (ResultReceiver) source.readParcelable(GetUserInfoCommand.class
                            .getClassLoader()));
        }
    };
}
