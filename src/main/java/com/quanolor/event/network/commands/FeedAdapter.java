/*
 * Turns a JSON array of feed posts into a SubscriptonValues bundle of post, user, place and dot
 * rows tagged with feedId. Each post goes through parsePost, which also stores its recent comments
 * as extra post rows and recurses into the place object when that place is an event. The users and
 * places sets live for one conversion and are shared by every post, comment and recursive call, so
 * each user and place is added once. The total set on the builder is the array length, not
 * counting comment rows or event-place posts.
 */
package com.quanolor.event.network.commands;

import android.content.ContentValues;
import android.content.Context;

import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.Storage;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedAdapter extends SubscriptionAdapter {

    private final long feedId;


    /**
     * timestamp and useSerial go to SubscriptionAdapter; timestamp is later stamped onto the user
     * rows built here.
     */
    public FeedAdapter(Context context, long feedId, long timestamp, boolean useSerial) {
        super(context, timestamp, useSerial);
        this.feedId = feedId;
    }

    public SubscriptonValues toContentValues(JSONArray json) throws JSONException {
        // Defaults to treating the posts as subscription posts.
        return toContentValues(json, true, false);
    }

    public SubscriptonValues toContentValues(JSONArray json, boolean isSubscribtion) throws JSONException {
        return toContentValues(json, isSubscribtion, false);
    }

    public SubscriptonValues toContentValues(JSONArray json, boolean isSubscribtion, boolean localMine) throws JSONException {
        SubscriptonValues.Builder builder = new SubscriptonValues.Builder();

        Set<String> users = new HashSet<String>();
        Set<String> places = new HashSet<String>();
        final int total = json.length();


        for (int i = 0; i < total; i++) {
            JSONObject jPost = json.getJSONObject(i);
            parsePost(isSubscribtion, builder, users, places, jPost);
        }

        builder.setTotal(total);
        return builder.build();
    }

    private void parsePost(boolean isSubscribtion, SubscriptonValues.Builder builder, Set<String> users, Set<String> places, JSONObject jPost) throws JSONException {
        // Builds the base post row, tagged with this adapter's feedId.
        ContentValues post = buildPostValues(jPost, this.feedId);
        if (!isSubscribtion) {
            // For non-subscription loads the _is_subscription column is left out of the row.
            post.remove("_is_subscription");
        }

        // Item and photo counts are computed against the signed-in user's id; a missing or null
        // items field counts as no items.
        JsonParserHelper.ItemsCount itemsCount = JsonParserHelper.getItemsCount(Storage.getUserLongId(this.context), jPost.isNull("items") ? null : jPost.getJSONArray("items"));

        if (!jPost.isNull("items") && jPost.getJSONArray("items").length() > 0) {
            StringBuilder items = new StringBuilder();
            buildItemsContentValues(builder, jPost.getJSONArray("items"), items);
            post.put("_items_list", items.toString());
        } else {
            // A missing, null or empty items field stores a null list.
            post.putNull("_items_list");
        }

        post.put("_item_count", itemsCount.itemsCount);
        post.put("_photos_count", itemsCount.photosCount);
        post.put("_photos_count_without_me", itemsCount.photosCountWithoutMe);


        builder.addPost(post);

        JSONObject jUser = jPost.getJSONObject("user");
        String userId = jUser.getString("id");
        if (!users.contains(userId)) {
            builder.addUser(JsonParserHelper.buildUserContentValues(jUser, this.timestamp));
            users.add(userId);
        }

        if (!jPost.isNull("recent_comments")) {
            storeRecentComments(jPost.getLong("id"), builder, jPost.getJSONArray("recent_comments"), users);
        }


        // Both a missing place_id and the literal string "null" mean the post has no place.
        String placeId = jPost.optString("place_id", null);
        if (placeId != null && !"null".equals(placeId)) {
            if (!places.contains(placeId)) {
                JSONObject jPlace = jPost.getJSONObject("place");
                ContentValues place = JsonParserHelper.buildPlaceContentValues(jPlace);
                if (place != null) {
                    builder.addPlace(place);
                    // The place is recorded before any recursion, so an event place whose own
                    // place_id points back to itself is skipped instead of recursing again. The
                    // set keeps the row's _id and is checked against place_id.
                    places.add(place.getAsString("_id"));
                    if (!jPlace.isNull("is_event")) {
                        parsePost(isSubscribtion, builder, users, places, jPlace);
                    }
                }
                // Dots come from the same place object and are added even when no place row was
                // built, but only the first time that place_id is seen.
                ContentValues dots = JsonParserHelper.buildDotsContentValues(jPost.getJSONObject("place"));
                if (dots != null) {
                    builder.addDot(dots);
                }
            }
        }
    }

    private void storeRecentComments(long postId, SubscriptonValues.Builder values, JSONArray jComments, Set<String> users) throws JSONException {
        final int commentsCount = jComments.length();
        if (commentsCount > 0) {
            for (int i = 0; i < commentsCount; i++) {
                JSONObject jComment = jComments.getJSONObject(i);

                ContentValues comment = new ContentValues();
                // post_id holds the comment's own server id, and server_original_id holds the
                // parent post's id.
                comment.put("post_id", jComment.getLong("id"));
                // -1 marks a missing feed id
                if (-1L != this.feedId)
                    comment.put("id", this.feedId);
                comment.put("server_original_id", postId);
                comment.put("text", jComment.getString("text"));

                int itemsCount = 0;
                // optJSONArray returns null for a missing or non-array value; in that case the
                // count stays 0 and _items_list is left unset rather than null.
                if (null != jComment.optJSONArray("items")) {
                    JSONArray jItems = jComment.getJSONArray("items");
                    itemsCount = jItems.length();
                    if (itemsCount > 0) {
                        StringBuilder itemsList = new StringBuilder(128);
                        // The count comes from what buildItemsContentValues returns, which may
                        // differ from the array length.
                        itemsCount = buildItemsContentValues(values, jItems, itemsList);
                        comment.put("_items_list", itemsList.toString());
                    } else {
                        comment.put("_items_list", (String) null);
                    }
                }
                comment.put("_item_count", itemsCount);


                // Comments are stored as post rows with no replies of their own and never as
                // subscription rows.
                comment.put("comments_count", 0);

                String userId = jComment.getString("user_id");
                comment.put("user_id", userId);
                if (!users.contains(userId)) {
                    values.addUser(JsonParserHelper.buildUserContentValues(jComment.getJSONObject("user"), this.timestamp));
                    users.add(userId);
                }

                comment.put("likes", jComment.optInt("likes"));
                comment.put("dislikes", jComment.optInt("dislikes"));
                comment.put("is_public", jComment.optBoolean("is_public") ? 1 : 0);
                comment.put("is_liked", jComment.optBoolean("is_liked", false));
                comment.put("_is_subscription", 0);


                // parseJsonDate yields the current time when the string cannot be parsed.
                comment.put("created_at", parseJsonDate(jComment.getString("created_at")).getTime());
                // A missing or null updated_at falls back to the created_at timestamp.
                String updatedAt = jComment.optString("updated_at", null);
                comment.put("updated_at", updatedAt != null && !"null".equals(updatedAt) ? parseJsonDate(updatedAt).getTime() : comment.getAsLong("created_at"));

                String startDate = jComment.optString("start_date", null);
                // Start and end dates are written only when present and not the string "null".
                if (startDate != null && !"null".equals(startDate)) {
                    comment.put("start_date", parseJsonDate(startDate).getTime());
                }

                String endDate = jComment.optString("end_date", null);
                if (endDate != null && !"null".equals(endDate)) {
                    comment.put("end_date", parseJsonDate(endDate).getTime());
                }

                values.addPost(comment);
            }

        }

    }

}
