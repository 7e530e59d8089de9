/*
 * Converts one comment JSON object into a ContentValues row for the comment plus one row per
 * attached item. Array input always throws JSONException. Required keys are read with get* calls,
 * so a missing id, root_id, text, user_id, created_at or items throws. likes and dislikes default
 * to 0, and is_liked defaults to false.
 */
package com.quanolor.event.network.commands;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends JsonAdapter {
    @Override
    public Values toContentValues(JSONArray json) throws JSONException {
        throw new JSONException("Array parser not implemented");
    }

    @Override
    public CommentValues toContentValues(JSONObject json) throws JSONException {
        ContentValues comment = new ContentValues();
        comment.put("_id", json.getInt("id"));
        comment.put("root_id", json.getInt("root_id"));
        comment.put("comment_text", json.getString("text"));
        comment.put("user_id", json.getString("user_id"));
        comment.put("likes", json.optInt("likes"));
        comment.put("dislikes", json.optInt("dislikes"));
        comment.put("is_liked", json.optBoolean("is_liked", false));
        // The comment's created_at is stored as epoch milliseconds, while each item's created_at
        // below stays the raw string.
        comment.put("created_at", parseJsonDateAsLong(json.getString("created_at")));
        comment.put("_is_recent", 1);

        JSONArray jItems = json.getJSONArray("items");
        final int itemsCount = jItems.length();
        comment.put("_items_count", itemsCount);
        // The item array's length always equals _items_count; it is empty when there are no items.
        ContentValues[] items = new ContentValues[itemsCount];
        if (itemsCount > 0) {
            StringBuilder itemsList = new StringBuilder(128);

            for (int i = 0; i < itemsCount; i++) {
                JSONObject jItem = jItems.getJSONObject(i);
                ContentValues item = new ContentValues();

                item.put("_id", jItem.getInt("id"));
                itemsList.append(jItem.getString("id")).append(',');

                item.put("created_at", jItem.getString("created_at"));
                item.put("image", jItem.optString("image"));
                item.put("server_root_id", jItem.getString("root_id"));
                item.put("type", jItem.getString("type"));
                item.put("url", jItem.getString("url"));
                item.put("user_id", jItem.getString("user_id"));

                items[i] = item;
            }
            // Drops the trailing comma, so items with ids 5 and 7 give "5,7".
            itemsList.setLength(itemsList.length() - 1);
            comment.put("_items_list", itemsList.toString());
        } else {
            // No items stores an explicit null list.
            comment.put("_items_list", (String) null);
        }

        return new CommentValues(comment, items);
    }

    public static class CommentValues extends Values {
        public final ContentValues comment;
        public final ContentValues[] items;

        public CommentValues(ContentValues comment, ContentValues[] items) {
            this.comment = comment;
            this.items = items;
        }
    }
}
