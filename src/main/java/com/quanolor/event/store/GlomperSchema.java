/*
 * Describes the app's local SQL database as descriptor objects: tables with column type text,
 * composite primary keys, indexes and three views. The views carry the main data path. Cache rows
 * in _stream_cache and _stream_img_cache hold only ids, and the views left-join those ids to
 * posts, users_table and items_table to return full rows. tab_table is joined to groups the same
 * way. There are no methods; every descriptor is built by field initializers when an instance is
 * created, in declaration order, and each index receives the table object declared above it.
 */
package com.quanolor.event.store;

import com.quanolor.event.store.Schema.Column;
import com.quanolor.event.store.Schema.Index;
import com.quanolor.event.store.Schema.PrimaryKey;
import com.quanolor.event.store.Schema.Table;
import com.quanolor.event.store.Schema.View;

/**
 * Being final, the class cannot be subclassed. Its descriptors are package-private instance
 * fields, so only classes in com.quanolor.event.store can read them, and each new instance builds
 * its own set of Table, Index and View objects.
 */
public final class GlomperSchema {
    /**
     * Schema version number. As a static final int initialized with a literal, it is a
     * compile-time constant, so Java copies the value into any class that reads it; those classes
     * see a new value only after they are recompiled too.
     */
    public static final int DB_VERSION = 118;

    /**
     * The _id column is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, unlike user_covers or
     * _offline_queue, so an insert may supply its own id. is_read and is_shown start at 0 when an
     * insert leaves them out.
     */
    final Table notification = new Table("notification",
            new Column("_id", "INTEGER PRIMARY KEY"),
            new Column("created_at", "INTEGER"),
            new Column("name", "TEXT"),
            new Column("text", "TEXT"),
            new Column("user_id", "INTEGER"),
            new Column("item_id", "INTEGER"),
            new Column("is_read", "INTEGER DEFAULT(0)"),
            new Column("is_shown", "INTEGER DEFAULT(0)")
    );

    /**
     * Two-column table whose _id is AUTOINCREMENT, so rows are numbered by the database and the
     * caller supplies only file.
     */
    final Table userCovers = new Table("user_covers",
            new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
            new Column("file", "TEXT")
    );

    /**
     * Every counter and serial column defaults to 0 except tab_order, which defaults to 100. A row
     * inserted with only _id and title therefore reads back 100 for tab_order and 0 for type,
     * stream_id, last_known_serial, last_read_serial, total_posts and new_posts.
     */
    final Table posters = new Table("poster",
            new Column("_id", "INTEGER PRIMARY KEY"),
            new Column("title", "TEXT"),
            new Column("image", "TEXT"),
            new Column("text", "TEXT"),
            new Column("filters", "TEXT"),
            new Column("type", "INTEGER DEFAULT(0)"),
            new Column("stream_id", "INTEGER DEFAULT(0)"),
            new Column("tab_order", "INTEGER DEFAULT(100)"),
            new Column("last_known_serial", "INTEGER DEFAULT(0)"),
            new Column("last_read_serial", "INTEGER DEFAULT(0)"),
            new Column("total_posts", "INTEGER DEFAULT(0)"),
            new Column("new_posts", "INTEGER DEFAULT(0)")
    );

    /**
     * Link table with no surrogate id. The composite key (post_id, stream_id) lets a post appear
     * in many streams but only once in each; inserting the pair (7, 3) a second time violates the
     * key.
     */
    final Table posterStreams = new Table("poster_streams",
            new Column("post_id", "INTEGER"),
            new Column("stream_id", "INTEGER"),
            new PrimaryKey("post_id", "stream_id")
    );

    /**
     * All eight counters default to 0, so a visit row written with only _id and last_visit_time
     * reads zeros until those counters are set.
     */
    final Table userVisitHistory = new Table("user_visit_history_table",
            new Column("_id", "INTEGER PRIMARY KEY"),
            new Column("last_visit_time", "INTEGER"),
            new Column("comments_count", "INTEGER DEFAULT(0)"),
            new Column("items_count", "INTEGER DEFAULT(0)"),
            new Column("accepted_users_count", "INTEGER DEFAULT(0)"),
            new Column("checked_users_count", "INTEGER DEFAULT(0)"),
            new Column("events_total_count", "INTEGER DEFAULT(0)"),
            new Column("events_sow_count", "INTEGER DEFAULT(0)"),
            new Column("events_photo_total_count", "INTEGER DEFAULT(0)"),
            new Column("events_photo_sow_count", "INTEGER DEFAULT(0)")
    );

    /**
     * name is NOT NULL with no default, so every insert must provide it. _serial is also NOT NULL
     * but defaults to 0, so it can be left out.
     */
    final Table groups = new Table("groups",
            new Column("_id", "INTEGER PRIMARY KEY"),                // Group ID
            new Column("kind", "INTEGER"),                        // Group Kind
            new Column("name", "TEXT NOT NULL"),                          // Group Name
            new Column("is_public", "INTEGER"),                      // Group is_public flag
            new Column("user_ids", "TEXT"),                               // Group Members
            new Column("_ordinal", "INTEGER"),
            new Column("_serial", "INTEGER NOT NULL DEFAULT(0)"));

    /**
     * Each row pairs one user_id with one group_id. Both are NOT NULL, and rows get their own
     * AUTOINCREMENT _id rather than a key built from the pair.
     */
    final Table userInGroups = new Table("groups_users_table",
            new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
            new Column("user_id", "INTEGER NOT NULL"),   // User ID
            new Column("group_id", "INTEGER NOT NULL")); // Group ID

    /**
     * The _id column of this table is what _stream_images joins each post, photo and comment image
     * slot against. url is NOT NULL and has the idxItemsByUrl index below. type is nullable.
     */
    final Table itemsMeta = new Table("items_table",
            new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
            new Column("created_at", "INTEGER NOT NULL"),
            new Column("root_id", "INTEGER NOT NULL"),
            new Column("server_root_id", "INTEGER NOT NULL"),
            new Column("type", "TEXT "),
            new Column("user_id", "TEXT NOT NULL"),
            new Column("image", "TEXT"),
            new Column("url", "TEXT NOT NULL")
    );
    /**
     * Index on items_table.url. It takes the itemsMeta object itself, and Java rejects a
     * simple-name reference to a field declared further down, so this line must stay below
     * itemsMeta.
     */
    final Index idxItemsByUrl = new Index("items_by_url", itemsMeta, "url");
    /**
     * tab_object_id and tab_objectType together say what a tab points at. tabsAndGroupsView joins
     * a tab to groups only when tab_objectType is 'Group'. Apart from order_ and tab_objectType,
     * every column is NOT NULL with no default, so inserts must supply them.
     */
    final Table tabMeta = new Table("tab_table",
            new Column("_id", "INTEGER PRIMARY KEY"),
            new Column("name", "TEXT NOT NULL"),
            new Column("user_id", "TEXT NOT NULL"),
            new Column("created_at", "INTEGER NOT NULL"),
            new Column("updated_at", "INTEGER NOT NULL"),
            new Column("filters", "TEXT NOT NULL"),
            new Column("order_", "TEXT"),
            new Column("tab_object_id", "INTEGER NOT NULL"),
            new Column("tab_objectType", "TEXT")
    );

    /**
     * Holds both posts and the rows that _stream_cache_view joins as comments through c1_id and
     * c2_id. post_id, created_at, updated_at, user_id, likes and comments_count are NOT NULL with
     * no default, so an insert that omits any of them fails. Columns with defaults, such as
     * fuzzy_date (1), event_my_status (2) and the _is_subscription and _photos_count counters (0),
     * may be left out.
     */
    final Table postsSub = new Table("posts",
            new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),  // Post local ID
            new Column("original_id", "INTEGER"),               // Original local ID
            new Column("server_original_id", "INTEGER"),        // Original Server ID
            new Column("post_id", "INTEGER NOT NULL"),
            new Column("guid", "TEXT"),
            new Column("created_at", "INTEGER NOT NULL"),       // Creation Timestamp
            new Column("updated_at", "INTEGER NOT NULL"),       // Update Timestamp
            new Column("start_date", "INTEGER"),                // Start Date
            new Column("end_date", "INTEGER"),                  // End Date
            new Column("fuzzy_date", "INTEGER NOT NULL DEFAULT(1)"),    // Fuzzy Date
            new Column("id", "TEXT NOT NULL DEFAULT (-1)"),         // Remote Post ID
            new Column("last_id", "INTEGER"),                   // Last Post ID (to read more)
            new Column("serial", "INTEGER"),                    // Serial (for sorting)
            new Column("user_id", "INTEGER NOT NULL"),
            new Column("text", "TEXT"),
            new Column("emocode", "TEXT"),
            new Column("is_liked", "INTEGER NOT NULL DEFAULT (0)"),
            new Column("likes", "TEXT NOT NULL"),
            new Column("dislikes", "INTEGER NOT NULL DEFAULT(0)"),
            new Column("place_id", "INTEGER"),
            new Column("place_string", "TEXT"),
            new Column("is_public", "INTEGER DEFAULT(0)"),
            new Column("is_invite_only", "INTEGER DEFAULT(0)"),
            new Column("is_event", "INTEGER DEFAULT(0)"),
            new Column("is_story", "INTEGER DEFAULT(0)"),
            new Column("is_plan", "INTEGER DEFAULT(0)"),
            new Column("comments_count", "INTEGER NOT NULL"),
            new Column("kind_text", "TEXT"),
            new Column("status_action", "TEXT"),
            new Column("status_at", "TEXT"),
            new Column("kind", "TEXT"),
            new Column("_is_subscription", "INTEGER NOT NULL DEFAULT (0)"),
            new Column("_item_count", "INTEGER NOT NULL DEFAULT (0)"),
            new Column("_items_list", "TEXT"),
            new Column("_photos_count", "INTEGER NOT NULL DEFAULT (0)"),
            new Column("_photos_count_without_me", "INTEGER NOT NULL DEFAULT (0)"),
            new Column("_local_comments_count", "INTEGER"),
            new Column("event_name", "TEXT"),
            new Column("event_checked_user_count", "INTEGER DEFAULT (0)"),
            new Column("accepted_user_count", "INTEGER DEFAULT (0)"),
            new Column("event_my_status", "INTEGER DEFAULT(2)"),
            new Column("create_date_only", "INTEGER"),
            new Column("start_date_only", "INTEGER"),
            new Column("end_date_only", "INTEGER"),
            new Column("event_cover", "TEXT"),
            new Column("event_id", "INTEGER"),
            new Column("event_checked_user_ids", "TEXT"),
            new Column("event_accepted_user_ids", "TEXT"),
            new Column("with_friend1", "INTEGER"),
            new Column("with_friend2", "INTEGER"),
            new Column("with_more_count", "INTEGER"),
            new Column("is_deleted", "INTEGER DEFAULT (0)"),
            new Column("action_object_name", "TEXT"),
            new Column("action_object_id", "INTEGER"),
            new Column("event_last_id", "INTEGER"),
            new Column("my_status_timestamp", "INTEGER"),
            new Column("rate", "INTEGER DEFAULT(0)")
    );

    /**
     * Single-column index on posts.last_id. Like the other three post indexes, it takes the
     * postsSub object declared above.
     */
    final Index idxPostsSubByLastId = new Index("posts_by_last_id", postsSub, "last_id");
    /**
     * Index for finding posts by their original_id local reference.
     */
    final Index idxPostsSubByOriginalId = new Index("posts_by_original_id", postsSub, "original_id");
    /**
     * Covers start_date_only, not the start_date column, despite the field name.
     */
    final Index idxPostsSubByStartDateId = new Index("posts_by_start_date", postsSub, "start_date_only");
    /**
     * Covers create_date_only, the matching date-only column for creation time.
     */
    final Index idxPostsSubByCreateDateId = new Index("posts_by_create_date", postsSub, "create_date_only");

    /**
     * Membership of posts in feeds. The key (post_id, feed_id) allows one row per post per feed.
     * post_id references posts(_id) with ON DELETE CASCADE, so where the database enforces foreign
     * keys, deleting a post also removes all of its _feeds rows. _generation defaults to 0.
     */
    final Table feeds = new Table("_feeds",
            new Column("post_id", "INTEGER REFERENCES posts(_id) on delete cascade"),   // The affected post
            new Column("feed_id", "INTEGER NOT NULL"),         // The feed ID
            new Column("_generation", "INTEGER NOT NULL DEFAULT(0)"),   // Generation
            new PrimaryKey("post_id", "feed_id"));

    /**
     * Two-column index in the same column order as the primary key, post_id first and then
     * feed_id.
     */
    final Index idxFeedsByPk = new Index("feeds_by_pk", feeds, "post_id", "feed_id");
    /**
     * Single-column index on post_id.
     */
    final Index idxFeedsByPostId = new Index("feeds_by_post_id", feeds, "post_id");
    /**
     * Index led by feed_id. The key and the index above both start with post_id, so neither begins
     * with this column.
     */
    final Index idxFeedsByFeedId = new Index("feeds_by_feed_id", feeds, "feed_id");

    /**
     * Per-row cache of ids and small display values, 28 columns in all. user_id is matched against
     * users_table._id, and c1_id and c2_id against posts._id, by _stream_cache_view. There are six
     * event_userN id/avatar pairs and four event_unread_userN groups of id, avatar and count; the
     * view copies these through under the same names.
     */
    final Table postsStreamCache = new Table("_stream_cache",
            new Column("_id", "INTEGER PRIMARY KEY"),
            new Column("user_id", "INTEGER"),
            new Column("c1_id", "INTEGER"),
            new Column("c2_id", "INTEGER"),
            new Column("event_user1_id", "INTEGER"),
            new Column("event_user1_avatar", "TEXT"),
            new Column("event_user2_id", "INTEGER"),
            new Column("event_user2_avatar", "TEXT"),
            new Column("event_user3_id", "INTEGER"),
            new Column("event_user3_avatar", "TEXT"),
            new Column("event_user4_id", "INTEGER"),
            new Column("event_user4_avatar", "TEXT"),
            new Column("event_user5_id", "INTEGER"),
            new Column("event_user5_avatar", "TEXT"),
            new Column("event_user6_id", "INTEGER"),
            new Column("event_user6_avatar", "TEXT"),
            new Column("event_unread_user1_id", "INTEGER"),
            new Column("event_unread_user1_avatar", "TEXT"),
            new Column("event_unread_user1_count", "INTEGER"),
            new Column("event_unread_user2_id", "INTEGER"),
            new Column("event_unread_user2_avatar", "TEXT"),
            new Column("event_unread_user2_count", "INTEGER"),
            new Column("event_unread_user3_id", "INTEGER"),
            new Column("event_unread_user3_avatar", "TEXT"),
            new Column("event_unread_user3_count", "INTEGER"),
            new Column("event_unread_user4_id", "INTEGER"),
            new Column("event_unread_user4_avatar", "TEXT"),
            new Column("event_user4_count", "INTEGER"));
    /**
     * Each *_id column holds an items_table._id that _stream_images resolves. There are four
     * post_img slots, five post_pht slots and five slots each for c1 and c2, each an id/url pair,
     * which with _id makes 39 columns.
     */
    final Table postsStreamImgCache = new Table("_stream_img_cache",
            new Column("_id", "INTEGER PRIMARY KEY"),
            //post img icons
            new Column("post_img_1_id", "INTEGER"),
            new Column("post_img_1_url", "TXT"),
            new Column("post_img_2_id", "INTEGER"),
            new Column("post_img_2_url", "TXT"),
            new Column("post_img_3_id", "INTEGER"),
            new Column("post_img_3_url", "TXT"),
            new Column("post_img_4_id", "INTEGER"),
            new Column("post_img_4_url", "TXT"),
            //post photos
            new Column("post_pht_1_id", "INTEGER"),
            new Column("post_pht_1_url", "TXT"),
            new Column("post_pht_2_id", "INTEGER"),
            new Column("post_pht_2_url", "TXT"),
            new Column("post_pht_3_id", "INTEGER"),
            new Column("post_pht_3_url", "TXT"),
            new Column("post_pht_4_id", "INTEGER"),
            new Column("post_pht_4_url", "TXT"),
            new Column("post_pht_5_id", "INTEGER"),
            new Column("post_pht_5_url", "TXT"),
            new Column("c1_img_1_id", "INTEGER"),
            new Column("c1_img_1_url", "TEXT"),
            new Column("c1_img_2_id", "INTEGER"),
            new Column("c1_img_2_url", "TEXT"),
            new Column("c1_img_3_id", "INTEGER"),
            new Column("c1_img_3_url", "TEXT"),
            new Column("c1_img_4_id", "INTEGER"),
            new Column("c1_img_4_url", "TEXT"),
            new Column("c1_img_5_id", "INTEGER"),
            new Column("c1_img_5_url", "TEXT"),
            new Column("c2_img_1_id", "INTEGER"),
            new Column("c2_img_1_url", "TEXT"),
            new Column("c2_img_2_id", "INTEGER"),
            new Column("c2_img_2_url", "TEXT"),
            new Column("c2_img_3_id", "INTEGER"),
            new Column("c2_img_3_url", "TEXT"),
            new Column("c2_img_4_id", "INTEGER"),
            new Column("c2_img_4_url", "TEXT"),
            new Column("c2_img_5_id", "INTEGER"),
            new Column("c2_img_5_url", "TEXT"));

    /**
     * The _id column is the primary key and is supplied by the caller, since there is no
     * AUTOINCREMENT. Many columns carry NOT NULL with a default, for example likes,
     * count_users_now, created_at and _nearby default to 0, so a row inserted with only _id still
     * satisfies every NOT NULL constraint.
     */
    final Table placesMeta = new Table("places_table",
            new Column("_id", "INTEGER NOT NULL PRIMARY KEY"),
            new Column("name", "TEXT NOT NULL DEFAULT('')"),
            new Column("address", "TEXT DEFAULT('')"),
            new Column("phone", "TEXT DEFAULT('')"),
            new Column("wifi", "INTEGER DEFAULT(0)"),
            new Column("url", "TEXT DEFAULT('')"),
            new Column("likes", "INTEGER NOT NULL DEFAULT(0)"),
            new Column("dislikes", "INTEGER NOT NULL DEFAULT(0)"),
            new Column("is_liked", "INTEGER NOT NULL DEFAULT(0)"),
            new Column("code", "TEXT NOT NULL DEFAULT('')"),
            new Column("count_users_now", "INTEGER NOT NULL DEFAULT(0)"),
            new Column("created_at", "INTEGER NOT NULL DEFAULT(0)"),
            new Column("type", "TEXT NOT NULL DEFAULT('')"),
            new Column("stars", "INTEGER DEFAULT(0)"),
            new Column("_category_id", "INTEGER"),
            new Column("_category_name", "TEXT"),
            new Column("_nearby", "INTEGER NOT NULL DEFAULT(0)"),
            new Column("text", "TEXT"),
            new Column("checkins", "INTEGER"),
            new Column("visits", "INTEGER"),
            new Column("pros", "INTEGER"),
            new Column("cons", "INTEGER"),
            new Column("photos", "INTEGER"),
            new Column("places_nearby", "INTEGER"),
            new Column("photo_ids", "TEXT"),
            new Column("temp_user_id", "INTEGER"),
            new Column("is_event","INTEGER DEFAULT(0)")
    );

    /**
     * place_id is the primary key, so each place has at most one row here. latitude, longitude and
     * radius are all required integers.
     */
    final Table placesDotsMeta = new Table("dot_table",
            new Column("place_id", "INTEGER NOT NULL PRIMARY KEY"),
            new Column("latitude", "INTEGER NOT NULL"),
            new Column("longitude", "INTEGER NOT NULL"),
            new Column("radius", "INTEGER NOT NULL")
    );

    /**
     * Each row is an _id, name pair tied to one place_id. The primary key is _id, so nothing here
     * limits how many rows share a place_id.
     */
    final Table placesCatigoriesMeta = new Table("catigory_table",
            new Column("_id", "INTEGER NOT NULL PRIMARY KEY"),
            new Column("name", "TEXT NOT NULL"),
            new Column("place_id", "INTEGER NOT NULL")
    );

    /**
     * _id is the key that both views join user_id columns against. full_name, rate and avatar are
     * NOT NULL with no default and must be given on insert. The friend and registration flags
     * default to 0.
     */
    final Table usersMeta = new Table("users_table",
            new Column("_id", "INTEGER PRIMARY KEY"),        // User ID
            new Column("full_name", "TEXT NOT NULL"),         // User Full Name
            new Column("first_name", "TEXT"),           // User First Name
            new Column("last_name", "TEXT"),                  // User Last Name
            new Column("rate", "TEXT NOT NULL"),              // User Rating
            new Column("avatar", "TEXT NOT NULL"),            // User Avatars
            new Column("distance", "TEXT"),                    // User Distance (if local)
            new Column("gender", "INTEGER"),      // User Gender
            new Column("age", "INTEGER"),
            new Column("last_comment_id", "INTEGER"),      //post Id of user last comment
            new Column("_nearby", "INTEGER NOT NULL DEFAULT(0)"),      //nearby user list
            new Column("country", "TEXT"),                 //user country
            //user menu info
            new Column("likes", "INTEGER"),
            new Column("friends", "INTEGER"),
            new Column("events", "INTEGER"),
            new Column("images", "INTEGER"),
            new Column("places", "INTEGER"),
            new Column("plans", "INTEGER"),
            new Column("mentions", "INTEGER"),
            new Column("mutual_friends", "INTEGER"),
            new Column("place_now", "INTEGER"),
            new Column("city", "TEXT"),
            new Column("updates", "INTEGER"),
            new Column("is_friend", "INTEGER DEFAULT(0)"),
            new Column("is_friend_me", "INTEGER DEFAULT(0)"),
            new Column("is_mutual_friend", "INTEGER DEFAULT(0)"),
            new Column("cover", "TEXT"),                    // User cover
            new Column("register", "INTEGER DEFAULT(0)"),    //User register
            new Column("is_invited", "INTEGER DEFAULT(0)"),    //User invited
            new Column("fb_id", "INTEGER"),                    // User Facebook ID
            new Column("timestamp", "INTEGER DEFAULT(0)"),
            new Column("update_friend", "INTEGER DEFAULT(0)"),
            new Column("update_friend_me", "INTEGER DEFAULT(0)")
    );

    /**
     * Directed pair key: (1, 2) and (2, 1) are different rows, and each ordered pair can be stored
     * only once. mutual defaults to 0.
     */
    final Table friendsMeta = new Table("friends_table",
            new Column("user_id", "INTEGER"),        // User ID
            new Column("friend_id", "INTEGER"),        // Friend ID
            new Column("mutual", "INTEGER default(0)"),
            new PrimaryKey("user_id", "friend_id"));

    /**
     * updated_at defaults to DATETIME('now'), so an insert that leaves it out stores the current
     * date-time. name is the only other required column.
     */
    final Table metadata = new Table("glomper_meta",
            new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
            new Column("name", "TEXT NOT NULL"),
            new Column("updated_at", "INTEGER NOT NULL DEFAULT (DATETIME('now'))"),
            new Column("most_recent_id", "INTEGER"),
            new Column("least_recent_id", "INTEGER"),
            new Column("total_count", "INTEGER")
    );


    /**
     * _id is AUTOINCREMENT, so rows are numbered in insert order. guid and operation are required,
     * state defaults to 0, and data and extra may be null.
     */
    final Table offlineQueue = new Table("_offline_queue",
            new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
            new Column("guid", "TEXT NOT NULL"),                       // Global operation ID
            new Column("state", "INTEGER NOT NULL DEFAULT(0)"),        // Operation state
            new Column("created_at", "INTEGER NOT NULL"),              // When was this operation started
            new Column("operation", "TEXT NOT NULL"),                  // What is the operation
            new Column("data", "TEXT"),                                // Operation data (if any)
            new Column("extra", "TEXT")                                // Operation extra data (if any)
    );


    /**
     * Index on _offline_queue.guid for lookups by operation id.
     */
    final Index idxOfflineByGuid = new Index("offline_by_guid", offlineQueue, "guid");

    /**
     * Returns one row for each _stream_cache row. Each left join matches a primary key
     * (users_table._id or posts._id), so it finds at most one row, and an unset or dangling id
     * yields NULLs instead of dropping the row. The comment author joins chain through
     * post_cmnt1.user_id, so with no comment they are NULL as well. The literal NULL columns named
     * '#...' start each group. Names such as _id and user_id repeat across aliases, so groups are
     * told apart by position; there are 65 columns. Each concatenated piece ends or starts with a
     * space so keywords stay apart.
     */
    final View streamCacheView = new View("_stream_cache_view",
            "select _stream_cache._id, null as '#post_user', post_user._id, null as '#post_cmnt1', post_cmnt1._id, post_cmnt1.user_id, post_cmnt1.created_at, post_cmnt1.text, post_cmnt1.likes, post_cmnt1.is_liked, post_cmnt1._item_count, post_cmnt1.emocode, post_cmnt1._items_list, null as '#post_cmnt1_usr', post_cmnt1_usr.full_name, post_cmnt1_usr.avatar, post_cmnt1_usr.is_mutual_friend, null as '#post_cmnt2', post_cmnt2._id, post_cmnt2.user_id, post_cmnt2.created_at, post_cmnt2.text, post_cmnt2.likes, post_cmnt2.is_liked, post_cmnt2._item_count, post_cmnt2.emocode, post_cmnt2._items_list, null as '#post_cmnt2_usr', post_cmnt2_usr.full_name, post_cmnt2_usr.avatar, post_cmnt2_usr.is_mutual_friend,  " +
                    "null as '#event_join_user1', _stream_cache.event_user1_id as 'event_user1_id',  _stream_cache.event_user1_avatar as 'event_user1_avatar',  " +
                    "null as '#event_join_user2', _stream_cache.event_user2_id as 'event_user2_id',  _stream_cache.event_user2_avatar as 'event_user2_avatar',  " +
                    "null as '#event_join_user3', _stream_cache.event_user3_id as 'event_user3_id',  _stream_cache.event_user3_avatar as 'event_user3_avatar',  " +
                    "null as '#event_join_user4', _stream_cache.event_user4_id as 'event_user4_id',  _stream_cache.event_user4_avatar as 'event_user4_avatar',  " +
                    "null as '#event_join_user5', _stream_cache.event_user5_id as 'event_user5_id',  _stream_cache.event_user5_avatar as 'event_user5_avatar',  " +
                    "null as '#event_join_user6', _stream_cache.event_user6_id as 'event_user6_id',  _stream_cache.event_user6_avatar as 'event_user6_avatar',  " +
                    "null as '#event_unread_user1', _stream_cache.event_unread_user1_id as 'event_unread_user1_id',  _stream_cache.event_unread_user1_avatar as 'event_unread_user1_avatar',  _stream_cache.event_unread_user1_count as 'event_unread_user1_count',  " +
                    "null as '#event_unread_user2', _stream_cache.event_unread_user2_id as 'event_unread_user2_id',  _stream_cache.event_unread_user2_avatar as 'event_unread_user2_avatar',  _stream_cache.event_unread_user2_count as 'event_unread_user2_count',  " +
                    "null as '#event_unread_user3', _stream_cache.event_unread_user3_id as 'event_unread_user3_id',  _stream_cache.event_unread_user3_avatar as 'event_unread_user3_avatar',  _stream_cache.event_unread_user3_count as 'event_unread_user3_count',  " +
                    "null as '#event_unread_user4', _stream_cache.event_unread_user4_id as 'event_unread_user4_id',  _stream_cache.event_unread_user4_avatar as 'event_unread_user4_avatar',  _stream_cache.event_user4_count as 'event_user4_count' " +
                    " from _stream_cache " +
                    "left join users_table as post_user on _stream_cache.user_id = post_user._id "
                    + "left join posts as post_cmnt1 on _stream_cache.c1_id = post_cmnt1._id "
                    + "left join users_table as post_cmnt1_usr on post_cmnt1.user_id = post_cmnt1_usr._id "
                    + "left join posts as post_cmnt2 on _stream_cache.c2_id = post_cmnt2._id "
                    + "left join users_table as post_cmnt2_usr on post_cmnt2.user_id = post_cmnt2_usr._id");
    /**
     * Resolves each _stream_img_cache id slot to its items_table row through left joins on _id.
     * Empty or unknown slots give NULLs and do not drop the row. Post image and comment groups
     * return type, url and image, while the five photo groups return only url and image. Counting
     * the '#' marker in each group gives 1 + 4×4 + 5×3 + 10×4 = 72 columns. ITEMS_TABLE matches
     * items_table because unquoted SQL names ignore case. The \t before each column and the space
     * after the last one keep the tokens apart when the strings are joined.
     */
    final View streamImagesView = new View("_stream_images",
            "select " +
                    "\t_stream_img_cache._id," +
                    "\tnull as '#post_img1'," +
                    "\tpost_img1.type," +
                    "\tpost_img1.url," +
                    "\tpost_img1.image," +
                    "\tnull as '#post_img2'," +
                    "\tpost_img2.type," +
                    "\tpost_img2.url," +
                    "\tpost_img2.image," +
                    "\tnull as '#post_img3'," +
                    "\tpost_img3.type," +
                    "\tpost_img3.url," +
                    "\tpost_img3.image," +
                    "\tnull as '#post_img4'," +
                    "\tpost_img4.type," +
                    "\tpost_img4.url," +
                    "\tpost_img4.image," +
                    "\tnull as '#post_pht1'," +
                    "\tpost_pht1.url," +
                    "\tpost_pht1.image," +
                    "\tnull as '#post_pht2'," +
                    "\tpost_pht2.url," +
                    "\tpost_pht2.image," +
                    "\tnull as '#post_pht3'," +
                    "\tpost_pht3.url," +
                    "\tpost_pht3.image," +
                    "\tnull as '#post_pht4'," +
                    "\tpost_pht4.url," +
                    "\tpost_pht4.image," +
                    "\tnull as '#post_pht5'," +
                    "\tpost_pht5.url," +
                    "\tpost_pht5.image," +
                    "\tnull as '#c1_img1'," +
                    "\tcomment1_img1.type," +
                    "\tcomment1_img1.url," +
                    "\tcomment1_img1.image," +
                    "\tnull as '#c1_img2'," +
                    "\tcomment1_img2.type," +
                    "\tcomment1_img2.url," +
                    "\tcomment1_img2.image," +
                    "\tnull as '#c1_img3'," +
                    "\tcomment1_img3.type," +
                    "\tcomment1_img3.url," +
                    "\tcomment1_img3.image," +
                    "\tnull as '#c1_img4'," +
                    "\tcomment1_img4.type," +
                    "\tcomment1_img4.url," +
                    "\tcomment1_img4.image," +
                    "\tnull as '#c1_img5'," +
                    "\tcomment1_img5.type," +
                    "\tcomment1_img5.url," +
                    "\tcomment1_img5.image," +
                    "\tnull as '#c2_img1'," +
                    "\tcomment2_img1.type," +
                    "\tcomment2_img1.url," +
                    "\tcomment2_img1.image," +
                    "\tnull as '#c2_img2'," +
                    "\tcomment2_img2.type," +
                    "\tcomment2_img2.url," +
                    "\tcomment2_img2.image," +
                    "\tnull as '#c2_img3'," +
                    "\tcomment2_img3.type," +
                    "\tcomment2_img3.url," +
                    "\tcomment2_img3.image," +
                    "\tnull as '#c2_img4'," +
                    "\tcomment2_img4.type," +
                    "\tcomment2_img4.url," +
                    "\tcomment2_img4.image," +
                    "\tnull as '#c2_img5'," +
                    "\tcomment2_img5.type," +
                    "\tcomment2_img5.url," +
                    "\tcomment2_img5.image " +
                    "from _stream_img_cache " +
                    " LEFT JOIN ITEMS_TABLE as post_img1 on _stream_img_cache.post_img_1_id = post_img1._id " +
                    " LEFT JOIN ITEMS_TABLE as post_img2 on _stream_img_cache.post_img_2_id = post_img2._id " +
                    " LEFT JOIN ITEMS_TABLE as post_img3 on _stream_img_cache.post_img_3_id = post_img3._id " +
                    " LEFT JOIN ITEMS_TABLE as post_img4 on _stream_img_cache.post_img_4_id = post_img4._id " +
                    " LEFT JOIN ITEMS_TABLE as post_pht1 on _stream_img_cache.post_pht_1_id = post_pht1._id " +
                    " LEFT JOIN ITEMS_TABLE as post_pht2 on _stream_img_cache.post_pht_2_id = post_pht2._id " +
                    " LEFT JOIN ITEMS_TABLE as post_pht3 on _stream_img_cache.post_pht_3_id = post_pht3._id " +
                    " LEFT JOIN ITEMS_TABLE as post_pht4 on _stream_img_cache.post_pht_4_id = post_pht4._id " +
                    " LEFT JOIN ITEMS_TABLE as post_pht5 on _stream_img_cache.post_pht_5_id = post_pht5._id " +
                    " LEFT JOIN ITEMS_TABLE as comment1_img1 on _stream_img_cache.c1_img_1_id = comment1_img1._id " +
                    " LEFT JOIN ITEMS_TABLE as comment1_img2 on _stream_img_cache.c1_img_2_id = comment1_img2._id " +
                    " LEFT JOIN ITEMS_TABLE as comment1_img3 on _stream_img_cache.c1_img_3_id = comment1_img3._id " +
                    " LEFT JOIN ITEMS_TABLE as comment1_img4 on _stream_img_cache.c1_img_4_id = comment1_img4._id " +
                    " LEFT JOIN ITEMS_TABLE as comment1_img5 on _stream_img_cache.c1_img_5_id = comment1_img5._id " +
                    " LEFT JOIN ITEMS_TABLE as comment2_img1 on _stream_img_cache.c2_img_1_id = comment2_img1._id " +
                    " LEFT JOIN ITEMS_TABLE as comment2_img2 on _stream_img_cache.c2_img_2_id = comment2_img2._id " +
                    " LEFT JOIN ITEMS_TABLE as comment2_img3 on _stream_img_cache.c2_img_3_id = comment2_img3._id " +
                    " LEFT JOIN ITEMS_TABLE as comment2_img4 on _stream_img_cache.c2_img_4_id = comment2_img4._id " +
                    " LEFT JOIN ITEMS_TABLE as comment2_img5 on _stream_img_cache.c2_img_5_id = comment2_img5._id");
    /**
     * The tab_objectType='Group' test sits in the ON clause, not a WHERE, so every tab row is
     * returned. Only Group tabs pick up groups.user_ids. A tab with tab_objectType 'Place' and
     * tab_object_id 5 gets a NULL user_ids even when group 5 exists. The view name comes from
     * GlomperStore.TabsAndGroupsView.VIEW_NAME instead of a literal here.
     */
    final View tabsAndGroupsView = new View(GlomperStore.TabsAndGroupsView.VIEW_NAME,
            "SELECT tab_table.*, groups.user_ids FROM tab_table LEFT JOIN groups ON tab_table.tab_object_id=groups._id AND tab_table.tab_objectType='Group'");
}
