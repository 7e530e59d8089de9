/*
 * Turns one post JSON object into a PostValues pair: the post row and the rows of its items. The
 * four-argument toContentValues builds the row through JsonParserHelper and then applies its
 * options. It drops serial unless useSerial is set, removes _is_subscription for non-subscription
 * posts, and adds event_id when one is given. It then adds the item counts and item list. The
 * one-argument form supplies defaults, and array input is rejected.
 */
package com.quanolor.event.network.commands;

import android.content.ContentValues;
import android.content.Context;

import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.Storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionPostAdapter extends JsonAdapter {

    /**
     * items is empty, never null, when the post has none.
     */
    public static class PostValues extends Values {
        public final ContentValues post;
        public final ContentValues[] items;

        public PostValues(ContentValues post, ContentValues[] items) {
            super();
            this.post = post;
            this.items = items;
        }
    }

    protected final long timestamp;
    private final Context context;
    private boolean useSerial;

    public SubscriptionPostAdapter(Context context, long timestamp, boolean useSerial) {
        super();
        this.timestamp = timestamp;
        this.context = context;
        this.useSerial = useSerial;
    }

    @Override
    public Values toContentValues(JSONArray array) throws JSONException {
        throw new JSONException("Array parser not implemented");
    }

    /**
     * placeId goes to the row helper, and an eventId of -1 means no event. For example, eventId 55
     * adds event_id=55, while isSubscription false strips _is_subscription.
     */
    public PostValues toContentValues(JSONObject json, long placeId, boolean isSubscription, long eventId) throws JSONException {
        final ContentValues values = JsonParserHelper.buildPostContentValues(json, placeId, timestamp);

        if (!useSerial && values.containsKey("serial")) {
            values.remove("serial");
        }

        if (!isSubscription) {
            values.remove("_is_subscription");
        }

        if (-1L != eventId) {
            values.put("event_id", eventId);
        }

        final JSONArray items = json.optJSONArray("items");
        final JsonParserHelper.ItemsCount itemsCount = JsonParserHelper.getItemsCount(Storage.getUserLongId(context), items);

        ContentValues itms[];
        if (items != null && items.length() > 0) {
            StringBuilder sb = new StringBuilder(128);
            itms = buildItemsContentValues(json.getJSONArray("items"), sb);
            values.put("_items_list", sb.toString());
        } else {
            values.putNull("_items_list");
            itms = new ContentValues[0];
        }

        values.put("_item_count", itemsCount.itemsCount);
        values.put("_photos_count", itemsCount.photosCount);
        values.put("_item_count", itemsCount.itemsCount);

        return new PostValues(values, itms);
    }

    @Override
    public PostValues toContentValues(JSONObject json) throws JSONException {
        return toContentValues(json, -1L, true, -1L);
    }

    /**
     * Unlike the feed adapter, this skips no item, so a missing root_id, type, url or user_id
     * makes getString throw and fails the whole post. The trailing comma is always cut, which
     * needs at least one item; the caller calls this only for non-empty arrays. Ids 5 and 8 give
     * "5,8".
     */
    private ContentValues[] buildItemsContentValues(final JSONArray items, StringBuilder sb) throws JSONException {
        final int count = items.length();
        final ContentValues[] v = new ContentValues[count];
        for (int i = 0; i < count; i++) {
            final JSONObject item = items.getJSONObject(i);
            sb.append(item.getString("id")).append(',');

            final ContentValues values = new ContentValues();
            values.put("_id", item.getInt("id"));
            values.put("created_at", parseJsonDate(item.getString("created_at")).getTime());
            values.put("image", item.optString("image"));
            values.put("server_root_id", item.getString("root_id"));
            values.put("type", item.getString("type"));
            values.put("url", item.getString("url"));
            values.put("user_id", item.getString("user_id"));
            v[i] = values;
        }
        sb.setLength(sb.length() - 1);
        return v;
    }

    /**
     * Adds the with-values only to rows without server_original_id; other rows are left unchanged.
     */
    public void buildWithValues(final Context context, ContentValues values, final JSONArray invitedUsers, final JSONArray checkedUsers) throws JSONException {
        if (values.getAsLong("server_original_id") == null) {
            JsonParserHelper.buildWithValues(context, values, invitedUsers, checkedUsers);
        }
    }
}
