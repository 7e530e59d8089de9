/*
 * Turns one subscription feed response into grouped ContentValues for the local store: posts,
 * users, items, places, dots and follows. toContentValues fills a SubscriptonValues.Builder in a
 * fixed order, doing follows when present, then users, posts and places. build then freezes the
 * lists into arrays. Places marked with is_event also go through the post parser, so their post
 * rows and items join those from the posts array. Users are de-duplicated by _id, the serial
 * column is dropped unless useSerial is set, and the constructor's timestamp is handed to the post
 * and user row builders.
 */
package com.quanolor.event.network.commands;

import android.content.ContentValues;
import android.content.Context;

import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.Storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionAdapter extends JsonAdapter {

    /**
     * total holds the length of the response's posts array. Event posts added from places appear
     * in posts but are not counted in it.
     */
    public static class SubscriptonValues extends Values {
        public final ContentValues[] posts;
        public final ContentValues[] users;
        public final ContentValues[] items;
        public final ContentValues[] places;
        public final ContentValues[] dots;
        public final ContentValues[] follows;
        public int total;

        private SubscriptonValues(int total, ContentValues[] posts, ContentValues[] user, ContentValues[] item, ContentValues[] place, ContentValues[] dot, ContentValues[] follows) {
            this.total = total;
            this.posts = posts;
            this.users = user;
            this.items = item;
            this.places = place;
            this.dots = dot;
            this.follows = follows;
        }

        @Override
        public String toString() {
            // This is only a capacity estimate of 256 characters per entry. Follows are left out
            // of the count but are still printed.
            final int size = posts.length + users.length + items.length + places.length + dots.length;
            final StringBuilder str = new StringBuilder(size * 256);
            str.append("\nposts: ").append(Arrays.toString(posts));
            str.append("\nusers: ").append(Arrays.toString(users));
            str.append("\nitems: ").append(Arrays.toString(items));
            str.append("\nplaces: ").append(Arrays.toString(places));
            str.append("\ndots: ").append(Arrays.toString(dots));
            str.append("\nfollows: ").append(Arrays.toString(follows));
            return str.toString();
        }

        /**
         * Collects rows in arrival order. build copies each list into a new array, so it can be
         * called again after more additions.
         */
        public static class Builder {
            private final List<ContentValues> posts = new ArrayList<ContentValues>();
            private final List<ContentValues> users = new ArrayList<ContentValues>();
            /**
             * Index of users by _id, which addUser uses to drop duplicates and getUser uses for
             * lookup.
             */
            private final Map<Long, ContentValues> usersMap = new HashMap<Long, ContentValues>();

            private final List<ContentValues> items = new ArrayList<ContentValues>();
            private final List<ContentValues> places = new ArrayList<ContentValues>();
            private final List<ContentValues> dots = new ArrayList<ContentValues>();
            private final List<ContentValues> follows = new ArrayList<ContentValues>();
            private int total = 0;

            public SubscriptonValues build() {
                return new SubscriptonValues(total, posts.toArray(new ContentValues[posts.size()]), users.toArray(new ContentValues[users.size()]), items.toArray(new ContentValues[items.size()]),
                                             places.toArray(new ContentValues[places.size()]), dots.toArray(new ContentValues[dots.size()]),
                                             follows.toArray(new ContentValues[follows.size()]));
            }

            public Builder setTotal(final int total) {
                this.total = total;
                return this;
            }

            public Builder addPost(final ContentValues post) {
                posts.add(post);
                return this;
            }

            /**
             * The first user with a given _id wins, and a later one with the same id is ignored
             * even if its fields differ. A row without _id gives a null key, which HashMap
             * accepts, so only the first such row is kept.
             */
            public Builder addUser(final ContentValues user) {
                final Long id = user.getAsLong("_id");
                final ContentValues v = usersMap.get(id);
                if (v == null) {
                    usersMap.put(id, user);
                    users.add(user);
                }
                return this;
            }

            public Builder addItem(final ContentValues item) {
                items.add(item);
                return this;
            }

            public Builder addPlace(final ContentValues place) {
                places.add(place);
                return this;
            }

            public Builder addDot(final ContentValues dot) {
                dots.add(dot);
                return this;
            }

            public ContentValues getUser(final Long id) {
                return usersMap.get(id);
            }

            /**
             * A null array is ignored; otherwise the rows are appended in order.
             */
            public Builder addFollows(final ContentValues[] follows) {
                if (follows != null) {
                    for (ContentValues v : follows) {
                        this.follows.add(v);
                    }
                }
                return this;
            }

        }
    }

    protected final Context context;
    protected final long timestamp;

    /**
     * useSwrial decides whether posts keep their serial column.
     */
    public SubscriptionAdapter(final Context context, final long timestamp, boolean useSwrial) {
        super();
        this.context = context;
        this.timestamp = timestamp;
        this.useSerial = useSwrial;
    }

    @Override
    public JsonAdapter.Values toContentValues(JSONArray json) throws JSONException {
        throw new JSONException("Array parser not implemented");
    }

    @Override
    public SubscriptonValues toContentValues(JSONObject json) throws JSONException {
        SubscriptonValues.Builder builder = new SubscriptonValues.Builder();

        // follows is optional and is skipped when it is absent or JSON null. users, posts and
        // places are required: getJSONArray throws when one is missing, which fails the whole
        // parse.
        if (!json.isNull("follows")) {
            buildFollowsValues(builder, json.getJSONArray("follows"));
        }

        buildUserValues(builder, json.getJSONArray("users"));
        buildPostValues(builder, json.getJSONArray("posts"));
        buildPlaceValues(builder, json.getJSONArray("places"));

        return builder.build();
    }

    /**
     * Each followed id becomes a row {_id, is_friend=1}, so [7, 9] gives two rows. A non-numeric
     * entry makes getLong throw.
     */
    private void buildFollowsValues(SubscriptonValues.Builder builder, JSONArray followers) throws JSONException {
        final int size = followers.length();
        final ContentValues[] friendsIdsValues = new ContentValues[size];
        for (int i = 0; i < size; i++) {
            final long friendId = followers.getLong(i);
            final ContentValues values = new ContentValues();
            values.put("_id", friendId);
            values.put("is_friend", 1);
            friendsIdsValues[i] = values;
        }
        builder.addFollows(friendsIdsValues);
    }

    /**
     * total is set to the posts array length. An empty array leaves it at 0 and adds nothing.
     */
    protected void buildPostValues(final SubscriptonValues.Builder builder, final JSONArray posts) throws JSONException {
        if (posts != null && posts.length() > 0) {
            final int size = posts.length();
            builder.setTotal(size);

            for (int i = 0; i < size; i++) {
                final JSONObject post = posts.getJSONObject(i);
                parsePost(builder, post);
            }
        }
    }

    private void parsePost(final SubscriptonValues.Builder builder, final JSONObject post) throws JSONException {
        post.optString("type", null);
        // Passing true lets setupPostStatusValues add the with-values when the row has no
        // server_original_id.
        ContentValues postValues = buildPostValues(post, -1L, true);

        if (useSerial == false && postValues.containsKey("serial")) {
            postValues.remove("serial");
        }

        final JSONArray items = post.optJSONArray("items");
        final JsonParserHelper.ItemsCount itemsCount = JsonParserHelper.getItemsCount(Storage.getUserLongId(context), items);

        // Item rows go to the builder, and _items_list keeps their comma-joined ids. With no
        // items, the column is set to null rather than left out.
        if (items != null && items.length() > 0) {
            StringBuilder itemsList = new StringBuilder(128);
            buildItemsContentValues(builder, post.getJSONArray("items"), itemsList);
            postValues.put("_items_list", itemsList.toString());
        } else {
            postValues.putNull("_items_list");
        }

        postValues.put("_photos_count", itemsCount.photosCount);
        postValues.put("_photos_count_without_me", itemsCount.photosCountWithoutMe);
        postValues.put("_item_count", itemsCount.itemsCount);
        builder.addPost(postValues);
    }

    /**
     * This overload passes usePostsTable=false, so with-values are never built through it.
     */
    protected ContentValues buildPostValues(JSONObject json, long placeId) throws JSONException {
        return buildPostValues(json, placeId, false);
    }

    protected ContentValues buildPostValues(JSONObject json, long placeId, boolean usePostsTable) throws JSONException {
        final ContentValues values = JsonParserHelper.buildPostContentValues(json, placeId, timestamp);
        values.put("_is_subscription", 1);
        setupPostStatusValues(values, json, usePostsTable);
        return values;
    }

    private void setupPostStatusValues(ContentValues values, JSONObject json, boolean usePostsTable) throws JSONException {
        // status_action comes from kind_text and is null when that field is absent.
        values.put("status_action", json.optString("kind_text", null));
        if (usePostsTable && values.getAsLong("server_original_id") == null) {
            JsonParserHelper.buildWithValues(this.context, values, json.optJSONArray("invites"), json.optJSONArray("checked_user_ids"));
        }
    }

    /**
     * Items lacking root_id or url, whether absent or JSON null, are skipped: they are neither
     * added nor listed. Ids 5 and 8 give "5,8" once the trailing comma is cut. If every item is
     * skipped, the list stays empty and _items_list becomes "" instead of null. The return value
     * counts all entries, including skipped ones.
     */
    protected int buildItemsContentValues(final SubscriptonValues.Builder builder, final JSONArray items, StringBuilder sb) throws JSONException {
        final int count = items.length();
        for (int i = 0; i < count; i++) {
            final JSONObject item = items.getJSONObject(i);
            if (item.isNull("root_id") || item.isNull("url")) {
                continue;
            }
            sb.append(item.getString("id")).append(',');

            final ContentValues values = new ContentValues();
            // The row id is read as an int, while the list appends the id's string form.
            values.put("_id", item.getInt("id"));
            // Stored as epoch milliseconds.
            values.put("created_at", parseJsonDate(item.getString("created_at")).getTime());
            values.put("image", item.optString("image"));
            values.put("server_root_id", item.getString("root_id"));
            values.put("type", item.getString("type"));
            values.put("url", item.getString("url"));
            values.put("user_id", item.getString("user_id"));
            builder.addItem(values);
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return count;
    }

    /**
     * For each place this adds a place row, plus a dot row when the helper returns one. When
     * is_event is present and not null, it also adds a post parsed from the same object.
     */
    protected void buildPlaceValues(final SubscriptonValues.Builder builder, final JSONArray places) throws JSONException {
        if (places != null && places.length() > 0) {
            final int size = places.length();

            for (int i = 0; i < size; i++) {
                final JSONObject place = places.getJSONObject(i);
                final ContentValues placeValues = buildPlaceContentValues(place);

                final ContentValues dot = JsonParserHelper.buildDotsContentValues(place);
                if (dot != null) {
                    builder.addDot(dot);
                }

                builder.addPlace(placeValues);

                if (!place.isNull("is_event")) {
                    parsePost(builder, place);
                }
            }
        }
    }

    protected ContentValues buildPlaceContentValues(final JSONObject place) throws JSONException {
        return JsonParserHelper.buildPlaceContentValues(place);
    }

    protected void buildUserValues(final SubscriptonValues.Builder builder, final JSONArray users) throws JSONException {
        if (users != null && users.length() > 0) {
            final int size = users.length();

            for (int i = 0; i < size; i++) {
                final JSONObject user = users.getJSONObject(i);
                builder.addUser(JsonParserHelper.buildUserContentValues(user, timestamp));
            }
        }
    }

    private boolean useSerial;
}
