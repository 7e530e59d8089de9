/*
 * Serves content URIs by mapping each path in ROUTES either to one table or to a hand-written
 * join, over one SQLite database that is dropped and rebuilt on any version change. The matcher
 * code is the index into ROUTES, so query, insert, update and delete all start with route(uri).
 * They then use the route's table, key columns and insert mode, or switch on its path for joined
 * and computed views. Inserts into posts resolve server ids to local ids and merge by post_id or
 * guid, while other tables insert plainly, replace, or merge by key. While applyBatch runs, change
 * notifications are collected in a per-thread set and sent after the commit.
 */
package com.quanolor.event.store;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers content://AUTHORITY/... (see GlomperStore) over the database GlomperSchema declares.
 * Plain paths map to one table; the joined paths below build their SQL here. Writes notify the
 * URI without its query and fragment unless the fragment is "skipnotify"; bulkInsert and
 * applyBatch run in one transaction and notify once at the end.
 */
public class GlomperProvider extends ContentProvider {

	private static final GlomperLogger log = GlomperLogger.getLogger();

	private static final String DB_NAME = "glomper.db";

	/**
	 * user_visit_history_table key of the subscription stream. Local post ids start at 1, and
	 * users are stored under their negated id (see touchVisit), so 0 is free.
	 */
	private static final long SUBSCRIPTION_VISIT_ID = 0;

	/** Insert modes: plain insert, update-then-insert by the route's key, insert or replace. */
	private static final int PLAIN = 0, MERGE = 1, REPLACE = 2;

	/**
	 * One matchable path. A null table means only query (or insert's special cases) handles the
	 * path by name; update, delete and the default query branch throw for it through requireTable.
	 */
	private static final class Route {
		final String path;
		final String table;
		/** Column named by the segment after the path ("stream/posts/5"), qualified by table. */
		final String itemColumn;
		/**
		 * Columns whose values identify an existing row for merge; null means the table-level
		 * merge never applies.
		 */
		final String[] keys;
		final int mode;

		Route(String path, String table, String itemColumn, String[] keys, int mode) {
			this.path = path;
			this.table = table;
			this.itemColumn = itemColumn;
			this.keys = keys;
			this.mode = mode;
		}

		/**
		 * For joined or computed paths that have no single table.
		 */
		Route(String path) {
			this(path, null, null, null, PLAIN);
		}
	}

	private static final String[] ID = { "_id" };

	/**
	 * A route's position is its matcher code, so each path must be unique; "*" matches exactly one
	 * segment of any text.
	 */
	private static final Route[] ROUTES = {
			// posts merge on post_id, else guid (see mergePost)
			new Route("stream/posts", "posts", null, null, MERGE),
			new Route("stream/posts/*", "posts", "_id", null, MERGE),
			new Route("stream/view"),
			new Route("stream/view/*"),
			new Route("_feeds", "_feeds", null, null, REPLACE),
			new Route("_feeds/*"),
			new Route("view/posterstream"),
			new Route("post_and_user_and_stream"),
			new Route("events_count_by_dates"),
			new Route("event_dates_statistic"),
			new Route("events/friends"),
			new Route("event/posts/unread/*"),
			new Route("event/history/updated/*"),
			new Route("metadata/ids/posts"),
			new Route("cache/stream/post", "_stream_cache", null, ID, REPLACE),
			new Route("cache/stream/post/*", "_stream_cache", "_id", ID, REPLACE),
			new Route("cache/stream/img", "_stream_img_cache", null, ID, REPLACE),
			new Route("cache/stream/img/*", "_stream_img_cache", "_id", ID, REPLACE),
			new Route("user_visit_history", "user_visit_history_table", null, ID, MERGE),
			new Route("user_visit_history/*", "user_visit_history_table", "_id", ID, MERGE),
			new Route("user_visit_history_subscription"),
			new Route("user_visit_history_users_posts/*"),
			new Route("user_visit_history_events_posts/*"),
			new Route("users/user", "users_table", null, ID, PLAIN),
			new Route("users/user/*", "users_table", "_id", ID, PLAIN),
			new Route("users_friends"),
			new Route("profile/*"),
			new Route("friends/friend", "friends_table", null, new String[] { "user_id", "friend_id" }, MERGE),
			new Route("friends/friend/*", "friends_table", "user_id", new String[] { "user_id", "friend_id" }, MERGE),
			new Route("items/images", "items_table", null, ID, REPLACE),
			new Route("items/images/friend"),
			new Route("places/place", "places_table", null, ID, PLAIN),
			new Route("places/place/*", "places_table", "_id", ID, PLAIN),
			new Route("places/dot", "dot_table", null, null, REPLACE),
			new Route("places/category", "catigory_table", null, null, REPLACE),
			new Route("places/events_and_places"),
			new Route("notification/notification", "notification", null, ID, PLAIN),
			new Route("notification/notification/*", "notification", "_id", ID, PLAIN),
			new Route("notification/view"),
			// merged even without tryToUpdate: GetSubscriptionCommand inserts groups without user_ids
			new Route("groups", "groups", null, ID, MERGE),
			new Route("poster", "poster", null, ID, PLAIN),
			new Route("poster_streams", "poster_streams", null, null, REPLACE),
			new Route("offline/queue", "_offline_queue", null, null, PLAIN),
			new Route("offline/queue/*", "_offline_queue", "guid", null, PLAIN),
			new Route("covers/user", "user_covers", null, null, PLAIN),
			new Route("metadata/info", "glomper_meta", null, null, PLAIN),
			new Route("metadata/info/*", "glomper_meta", "name", null, PLAIN),
			new Route(GlomperStore.URI_PATH_DELET_ALL),
			new Route("user_tab", "tab_table", null, null, REPLACE),
			new Route("users_in_group", "groups_users_table", null, null, PLAIN),
	};

	/** Tables delete_all empties; the offline queue and the user's own covers are kept. */
	private static final String[] CONTENT_TABLES = { "posts", "_feeds", "_stream_cache", "_stream_img_cache",
			"users_table", "friends_table", "items_table", "places_table", "dot_table", "catigory_table",
			"notification", "groups", "groups_users_table", "tab_table", "poster", "poster_streams",
			"user_visit_history_table", "glomper_meta" };

	// An event's own dot is stored under the event id (JsonParserHelper.buildDotsContentValues),
	// every other post's under its place; an event with no dot of its own takes its place's.
	private static final String POSTS_JOIN = "posts"
			+ " LEFT JOIN users_table ON users_table._id = posts.user_id"
			+ " LEFT JOIN places_table ON places_table._id = posts.place_id"
			+ " LEFT JOIN dot_table ON dot_table.place_id = (CASE WHEN posts.is_event = 1 AND posts.post_id IN (SELECT place_id FROM dot_table) THEN posts.post_id ELSE posts.place_id END)"
			+ " LEFT JOIN user_visit_history_table ON user_visit_history_table._id = posts._id";

	/**
	 * Built in the static block together with STREAM_COLUMNS; every join added here needs its
	 * columns and marker added there in the same order.
	 */
	private static final String STREAM_TABLES;

	/**
	 * One top-level select, with the lists of _stream_cache_view and _stream_images written out:
	 * selecting from those views would rename their repeated columns (image:1 ... random suffixes),
	 * which MultiTableColumnMap cannot read back. The last _id is the post's, for CursorAdapter.
	 */
	private static final String STREAM_COLUMNS;

	static {
		// Tables (t) and columns (c) are built side by side: each joined table gets a "null AS
		// '#name'" marker in c, followed by the columns read from it.
		StringBuilder t = new StringBuilder(POSTS_JOIN)
				.append(" LEFT JOIN users_table AS friend1_table_name ON friend1_table_name._id = posts.with_friend1")
				.append(" LEFT JOIN users_table AS friend2_table_name ON friend2_table_name._id = posts.with_friend2")
				.append(" LEFT JOIN _stream_cache ON _stream_cache._id = posts._id")
				.append(" LEFT JOIN users_table AS post_user ON post_user._id = _stream_cache.user_id");
		StringBuilder c = new StringBuilder("null AS '#posts', posts.*, null AS '#users_table', users_table.*,"
				+ " null AS '#places_table', places_table.*, null AS '#dot_table', dot_table.*,"
				+ " null AS '#user_visit_history_table', user_visit_history_table.*");
		// The two friend aliases contribute only _id, full_name and is_mutual_friend.
		for (String friend : new String[] { "friend1_table_name", "friend2_table_name" }) {
			c.append(", null AS '#").append(friend).append("', ").append(friend).append("._id, ")
					.append(friend).append(".full_name, ").append(friend).append(".is_mutual_friend");
		}
		// post_user is the user the stream cache row names, joined through _stream_cache.user_id
		// and not through the post.
		c.append(", null AS '#stream_cache', _stream_cache._id, null AS '#post_user', post_user._id");
		// Two comment slots: cache column c1_id joins posts as post_cmnt1 and its author as
		// post_cmnt1_usr, and c2 does the same.
		for (int i = 1; i <= 2; i++) {
			String cmnt = "post_cmnt" + i;
			t.append(" LEFT JOIN posts AS ").append(cmnt).append(" ON ").append(cmnt).append("._id = _stream_cache.c").append(i).append("_id")
					.append(" LEFT JOIN users_table AS ").append(cmnt).append("_usr ON ").append(cmnt).append("_usr._id = ").append(cmnt).append(".user_id");
			c.append(", null AS '#").append(cmnt).append("'");
			for (String col : new String[] { "_id", "user_id", "created_at", "text", "likes", "is_liked", "_item_count", "emocode", "_items_list" }) {
				c.append(", ").append(cmnt).append('.').append(col);
			}
			c.append(", null AS '#").append(cmnt).append("_usr'");
			for (String col : new String[] { "full_name", "avatar", "is_mutual_friend" }) {
				c.append(", ").append(cmnt).append("_usr.").append(col);
			}
		}
		// The six joined-user slots need no join: their id and avatar are stored in the cache row
		// itself.
		for (int i = 1; i <= 6; i++) {
			c.append(", null AS '#event_join_user").append(i).append("', _stream_cache.event_user").append(i)
					.append("_id, _stream_cache.event_user").append(i).append("_avatar");
		}
		// The fourth unread slot reads event_user4_count where the others read their own count.
		// For example, i=3 gives _stream_cache.event_unread_user3_count and i=4 gives
		// _stream_cache.event_user4_count.
		for (int i = 1; i <= 4; i++) {
			c.append(", null AS '#event_unread_user").append(i).append("', _stream_cache.event_unread_user").append(i)
					.append("_id, _stream_cache.event_unread_user").append(i).append("_avatar, _stream_cache.")
					.append(i == 4 ? "event_user4_count" : "event_unread_user" + i + "_count");
		}
		t.append(" LEFT JOIN _stream_img_cache ON _stream_img_cache._id = posts._id");
		c.append(", null AS '#stream_img', _stream_img_cache._id");
		// marker, table alias, cache column, slot count; photo slots have no type
		Object[][] slots = { { "post_img", "post_img", "post_img_", 4 }, { "post_pht", "post_pht", "post_pht_", 5 },
				{ "c1_img", "comment1_img", "c1_img_", 5 }, { "c2_img", "comment2_img", "c2_img_", 5 } };
		// This makes 4+5+5+5 = 19 items_table joins. For example, slot c1_img with i=2 joins
		// comment1_img2 on _stream_img_cache.c1_img_2_id, marks '#c1_img2' and selects
		// comment1_img2.type, url and image.
		for (Object[] slot : slots) {
			for (int i = 1; i <= (Integer) slot[3]; i++) {
				String alias = slot[1] + "" + i;
				t.append(" LEFT JOIN items_table AS ").append(alias).append(" ON ").append(alias)
						.append("._id = _stream_img_cache.").append(slot[2]).append(i).append("_id");
				c.append(", null AS '#").append(slot[0]).append(i).append("'");
				if (!"post_pht".equals(slot[0])) {
					c.append(", ").append(alias).append(".type");
				}
				c.append(", ").append(alias).append(".url, ").append(alias).append(".image");
			}
		}
		c.append(", posts._id AS _id");
		STREAM_TABLES = t.toString();
		STREAM_COLUMNS = c.toString();
	}

	/** Posts of one event (given as ev) and the comments on them. */
	private static final String EVENT_POSTS = "posts AS ev JOIN posts AS p ON p._id != ev._id AND (p.place_id = ev.post_id"
			+ " OR p.event_id = ev._id OR p.original_id = ev._id OR p.original_id IN"
			+ " (SELECT c._id FROM posts AS c WHERE c.place_id = ev.post_id OR c.event_id = ev._id))"
			+ " LEFT JOIN user_visit_history_table AS h ON h._id = ev._id";

	/**
	 * Added to stream queries when the URI fragment is FRAGMENT_FRIENDS.
	 */
	private static final String FRIENDS_ONLY = "users_table.is_friend = 1 and users_table.register = 1";

	/** An update value such as "_nearby+1" for column _nearby means _nearby = _nearby + 1. */
	private static final Pattern INCREMENT = Pattern.compile("\\s*(\\w+)\\s*([+-])\\s*(\\d+)\\s*");

	private UriMatcher matcher;

	private DatabaseHelper helper;

	/** Set while a bulkInsert or applyBatch runs: the URIs to notify once it has committed. */
	private final ThreadLocal<Set<Uri>> pendingNotifications = new ThreadLocal<Set<Uri>>();

	@Override
	public boolean onCreate() {
		// Providers are created before Application.onCreate, where the app sets these up.
		GlomperStore.initStaticVariables(getContext());
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		for (int i = 0; i < ROUTES.length; i++) {
			// Index i is the code route() later uses to find the Route.
			matcher.addURI(GlomperStore.AUTHORITY, ROUTES[i].path, i);
		}
		GlomperSchema s = new GlomperSchema();
		// Tables are listed before the indexes and views built on them.
		helper = new DatabaseHelper(getContext(), new Schema(s.notification, s.userCovers, s.posters,
				s.posterStreams, s.userVisitHistory, s.groups, s.userInGroups, s.itemsMeta, s.tabMeta,
				s.postsSub, s.feeds, s.postsStreamCache, s.postsStreamImgCache, s.placesMeta,
				s.placesDotsMeta, s.placesCatigoriesMeta, s.usersMeta, s.friendsMeta, s.metadata,
				s.offlineQueue,
				s.idxItemsByUrl, s.idxPostsSubByLastId, s.idxPostsSubByOriginalId,
				s.idxPostsSubByStartDateId, s.idxPostsSubByCreateDateId, s.idxFeedsByPk,
				s.idxFeedsByPostId, s.idxFeedsByFeedId, s.idxOfflineByGuid,
				s.streamCacheView, s.streamImagesView, s.tabsAndGroupsView));
		return true;
	}

	private static final class DatabaseHelper extends ExternalSQLiteOpenHelper {
		private final Schema schema;

		DatabaseHelper(Context context, Schema schema) {
			super(context, DB_NAME, null, GlomperSchema.DB_VERSION);
			this.schema = schema;
		}

		/**
		 * onConfigure runs on every open, before onCreate or onUpgrade, so foreign keys are on for
		 * every connection.
		 */
		@Override
		public void onConfigure(SQLiteDatabase db) {
			// _feeds.post_id cascades on delete only with foreign keys on
			db.setForeignKeyConstraintsEnabled(true);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			schema.create(db);
			// Covers are inserted only after the schema exists, and again after every rebuild.
			addBundledCovers(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			log.i("Database version %d -> %d: recreating", oldVersion, newVersion);
			// Any version change, up or down, drops every table, including the offline queue and
			// the user's covers, and recreates them empty apart from the bundled covers.
			schema.drop(db);
			schema.create(db);
			addBundledCovers(db);
		}

		/**
		 * The bundled profile covers start the user's cover collection (covers/user), which the
		 * cover picker lists by _id and the profile gallery (UserPlansListFragment, whose own list
		 * follows this order backwards) shows; the user may delete them.
		 */
		private void addBundledCovers(SQLiteDatabase db) {
			// Insertion order sets each cover's _id in the freshly created table: cover 1 gets _id
			// 1, cover 21 gets _id 2, and so on to cover 3 with _id 21.
			int[] covers = { 1, 21, 20, 2, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3 };
			for (int cover : covers) {
				ContentValues values = new ContentValues();
				values.put("file", "drawable/cover_profile_preview_" + cover);
				db.insert("user_covers", null, values);
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A downgrade is handled like an upgrade; the base SQLiteOpenHelper would throw here.
			onUpgrade(db, oldVersion, newVersion);
		}
	}

	@Override
	public String getType(Uri uri) {
		Route route = route(uri);
		return (route.path.endsWith("/*") ? ContentResolver.CURSOR_ITEM_BASE_TYPE : ContentResolver.CURSOR_DIR_BASE_TYPE)
				+ "/vnd." + GlomperStore.AUTHORITY + "." + route.path.replace("/*", "").replace('/', '.');
	}

	// ---------------------------------------------------------------------------------------
	// query

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Route route = route(uri);
		SQLiteDatabase db = helper.getReadableDatabase();
		// The "#limit:N" fragment cap applies, unless a branch below sets its own limit.
		String limit = limit(uri);
		String segment = uri.getLastPathSegment();
		// Values the provider binds itself. Its placeholders sit in the columns, the joins or the
		// front of where (through and()), which all come before the caller's, so withArgs puts
		// these first.
		List<String> args = new ArrayList<String>();
		String tables;
		String[] columns = projection;
		String where = selection;
		String order = sortOrder;
		switch (route.path) {
		case "stream/view":
		case "stream/view/*":
		case "_feeds/*":
		case "view/posterstream":
			tables = STREAM_TABLES;
			if ("_feeds/*".equals(route.path)) {
				// The feed id from the last segment is bound in the JOIN, which precedes WHERE in
				// the SQL, so its argument comes first.
				tables += " JOIN _feeds ON _feeds.post_id = posts._id AND _feeds.feed_id = ?";
				args.add(segment);
			} else if ("view/posterstream".equals(route.path)) {
				tables += " JOIN poster_streams ON poster_streams.post_id = posts._id";
			} else if ("stream/view/*".equals(route.path)) {
				where = and("posts._id = ?", where);
				args.add(segment);
			}
			if (GlomperStore.FRAGMENT_FRIENDS.equals(uri.getFragment())) {
				where = and(FRIENDS_ONLY, where);
			}
			if (columns == null) {
				// A single element holding the whole comma-separated list works, because
				// buildQueryString joins columns with commas.
				columns = new String[] { STREAM_COLUMNS };
			}
			break;
		case "post_and_user_and_stream":
			tables = POSTS_JOIN;
			break;
		case "events_count_by_dates":
			// start, end and status per event, by day (PlansListFragment, StripAdapter)
			tables = POSTS_JOIN;
			// nullif turns an unset 0 into null so coalesce falls back. With start_date_only 0 and
			// create_date_only D, both the start and the end come out as D.
			columns = new String[] { "coalesce(nullif(posts.start_date_only, 0), posts.create_date_only)",
					"coalesce(nullif(posts.end_date_only, 0), nullif(posts.start_date_only, 0), posts.create_date_only)",
					"posts.event_my_status" };
			break;
		case "event_dates_statistic":
			// today's events and the ones the user has not declined (UpdateMenuStatistics)
			tables = POSTS_JOIN;
			// sum over (status <> 2) counts events not in status 2, and a null status adds
			// nothing; coalesce returns 0 instead of null when there are no rows.
			columns = new String[] { "count(*)", "coalesce(sum(posts.event_my_status <> 2), 0)" };
			where = and("posts.is_event = 1 and posts.original_id is null and "
					+ ProviderHelper.getEventSelectionByTime(Utils.cutTime(System.currentTimeMillis())), where);
			break;
		case "events/friends":
			// friends' events, and those updated since the subscription was last viewed
			tables = POSTS_JOIN;
			// A missing subscription visit row counts as time 0, so every friend event with a
			// positive updated_at counts as updated.
			columns = new String[] { "count(*)", "coalesce(sum(posts.updated_at > coalesce((SELECT v.last_visit_time"
					+ " FROM user_visit_history_table AS v WHERE v._id = ?), 0)), 0)" };
			// This placeholder sits in the select list, ahead of any in WHERE, so its argument is
			// added first.
			args.add(String.valueOf(SUBSCRIPTION_VISIT_ID));
			where = and("users_table.is_friend = 1 and posts.original_id is null", where);
			break;
		case "event/posts/unread/*":
			// up to 4 other users with posts in the event since its last visit, most first
			tables = EVENT_POSTS + " LEFT JOIN users_table AS u ON u._id = p.user_id";
			columns = new String[] { "p.user_id", "u.avatar", "count(*) AS cnt" };
			where = and("ev.post_id = ? and ev.post_id > 0 and p.user_id != ?"
					+ " and (h.last_visit_time is null or p.created_at > h.last_visit_time)", where);
			// Arguments follow their placeholders: the event's server id, then the current user.
			args.add(segment);
			args.add(currentUserId());
			order = "cnt DESC";
			limit = "4";
			// Returned here because this query needs GROUP BY p.user_id, which the shared path
			// below never passes; the fixed limit of 4 also replaces any fragment cap.
			return finish(uri, db.rawQuery(SQLiteQueryBuilder.buildQueryString(false, tables, columns, where,
					"p.user_id", null, order, limit), withArgs(args, selectionArgs)));
		case "event/history/updated/*":
			// read by position in RebuildCacheUtils.getEventVisitHistoryUpdatedRow; [5] = seen
			tables = EVENT_POSTS;
			// The seen flag is 1 only when the last visit is at or after the post. With no visit
			// row, last_visit_time is null and the flag is 0.
			columns = new String[] { "ev._id", "p._id", "coalesce(p.original_id, 0)", "p.last_id", "p._photos_count",
					"(CASE WHEN h.last_visit_time >= p.created_at THEN 1 ELSE 0 END)", "p.user_id" };
			where = and("ev.post_id = ? and ev.post_id > 0", where);
			args.add(segment);
			break;
		case "metadata/ids/posts":
			// [count, min, max] of the top-level posts' column the fragment names (last_id by default)
			String column = uri.getFragment();
			// The column name goes into the SQL text, so only letters and underscores are
			// accepted. Anything else, including a "#limit:N" fragment, falls back to last_id.
			if (column == null || !column.matches("[A-Za-z_]+")) {
				column = "last_id";
			}
			tables = "posts";
			// On an empty table this gives count 0 with null min and max.
			columns = new String[] { "count(*)", "min(" + column + ")", "max(" + column + ")" };
			where = and("original_id is null", where);
			break;
		case "user_visit_history_subscription":
			// other users' subscription posts updated since the subscription was last viewed
			tables = "posts";
			columns = new String[] { "count(*)" };
			where = and("posts._is_subscription = 1 and posts.original_id is null and posts.user_id != ?"
					+ " and posts.updated_at > coalesce((SELECT v.last_visit_time FROM user_visit_history_table AS v"
					+ " WHERE v._id = ?), 0)", where);
			// Argument order matches the placeholders: the current user first, then the
			// subscription visit key.
			args.add(currentUserId());
			args.add(String.valueOf(SUBSCRIPTION_VISIT_ID));
			break;
		case "users_friends":
			// the picker's rows are written through users/user (GetFollows, FindGlomperUsersCommand)
			return finish(GlomperStore.contentUri("users/user"), queryUsersFriends(db, selection, sortOrder));
		case "profile/*":
			// the user, and the post GetUserInfoCommand stored as last_comment_id
			tables = "users_table LEFT JOIN posts ON posts.post_id = users_table.last_comment_id AND posts.post_id > 0";
			if (columns == null) {
				columns = new String[] { "null AS '#users_table'", "users_table.*", "null AS '#posts'", "posts.*",
						"users_table._id AS _id" };
			}
			where = and("users_table._id = ?", where);
			args.add(segment);
			// One row per profile, whatever limit was asked.
			limit = "1";
			break;
		case "items/images/friend":
			tables = "items_table";
			where = and("items_table.type = 'Entity::Photo' and items_table.user_id IN"
					+ " (SELECT users_table._id FROM users_table WHERE users_table.is_friend = 1)", where);
			break;
		case "places/events_and_places":
			// aliases per GlomperStore.PlacesAndEventsView; _category is read as an icon level
			tables = "places_table LEFT JOIN dot_table ON dot_table.place_id = places_table._id"
					+ " LEFT JOIN posts ON posts.post_id = places_table._id AND places_table.is_event = 1"
					+ " AND posts.original_id is null";
			columns = new String[] { "places_table._id AS _id", "places_table.name AS _name",
					"posts.start_date AS _start_date", "posts.end_date AS _end_date",
					"coalesce(posts.created_at, places_table.created_at) AS _created_date",
					"places_table._category_id AS _category", "posts.event_checked_user_count AS _checked_user_count",
					"posts.accepted_user_count AS _accepted_user_count", "places_table.is_event AS _is_event",
					"dot_table.latitude", "dot_table.longitude" };
			break;
		case "notification/view":
			// parent (places_table) is the event post the notified post belongs to; the columns
			// are read by position, and the trailing _id is the notification's, for CursorAdapter
			tables = "notification LEFT JOIN users_table ON users_table._id = notification.user_id"
					+ " LEFT JOIN posts ON posts.post_id = notification.item_id AND notification.item_id > 0"
					+ " LEFT JOIN posts AS places_table ON places_table.post_id = posts.place_id AND posts.place_id > 0";
			// notification._id AS _id is always appended last, even to a caller's own projection.
			columns = append(columns == null ? new String[] { "notification.*" } : columns, "notification._id AS _id");
			break;
		case "places/place":
		case "places/place/*":
			tables = "places_table LEFT JOIN dot_table ON dot_table.place_id = places_table._id";
			if (columns == null) {
				// Each place is joined with its dot's coordinates and radius.
				columns = new String[] { "places_table.*", "dot_table.latitude", "dot_table.longitude", "dot_table.radius" };
			}
			where = itemWhere(route, segment, where, args);
			break;
		case "friends/friend/*":
			tables = "friends_table JOIN users_table ON users_table._id = friends_table.friend_id";
			if (columns == null) {
				columns = new String[] { "users_table.*", "friends_table.mutual" };
			}
			where = itemWhere(route, segment, where, args);
			break;
		default:
			// Single-table routes end up here; routes without a table throw.
			tables = requireTable(route, uri);
			where = itemWhere(route, segment, where, args);
		}
		String sql = SQLiteQueryBuilder.buildQueryString(false, tables, columns, where, null, null, order, limit);
		return finish(uri, db.rawQuery(sql, withArgs(args, selectionArgs)));
	}

	private Cursor finish(Uri uri, Cursor cursor) {
		// The notification URI drops query and fragment, matching what notifyWrite notifies, so a
		// "stream/view#friends" cursor reloads on writes to stream/view.
		cursor.setNotificationUri(getContext().getContentResolver(), baseUri(uri));
		return cursor;
	}

	/**
	 * PostFriendsActivity passes the checked user ids as the selection ("3,7") and the search text
	 * as the sort order. It lists the people I follow and my followers (the two lists it loads);
	 * the checked users come first, flagged by the last column.
	 */
	private Cursor queryUsersFriends(SQLiteDatabase db, String checkedIds, String search) {
		List<String> ids = new ArrayList<String>();
		if (checkedIds != null) {
			// Every run of digits, with an optional minus, counts as an id, and anything else is
			// ignored. "3, x7,-2" gives 3, 7 and -2.
			Matcher m = Pattern.compile("-?\\d+").matcher(checkedIds);
			while (m.find()) {
				ids.add(m.group());
			}
		}
		// One placeholder per id. With no ids the lists read "IN ()", which SQLite accepts and
		// treats as false.
		String in = TextUtils.join(",", java.util.Collections.nCopies(ids.size(), "?"));
		boolean searching = !TextUtils.isEmpty(search);
		List<String> args = new ArrayList<String>(ids);
		// The ids are bound twice: once for the _selected flag and once for the WHERE list.
		args.addAll(ids);
		args.add(currentUserId());
		StringBuilder sql = new StringBuilder("SELECT users_table.*, (users_table._id IN (").append(in)
				.append(")) AS _selected FROM users_table WHERE (users_table.is_friend = 1 OR users_table.is_friend_me = 1")
				.append(" OR users_table._id IN (").append(in).append(")");
		if (searching) {
			// users found on the server (FindGlomperUsersCommand) are registered ones
			sql.append(" OR users_table.register = 1) AND users_table._id != ? AND users_table.full_name LIKE ? ESCAPE '\\'");
			// The backslash is escaped first so the escapes added for % and _ are not doubled.
			// Search "5%_a" becomes the pattern "%5\%\_a%", which matches those characters
			// literally.
			args.add("%" + search.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
		} else {
			sql.append(") AND users_table._id != ?");
		}
		// Checked users come first (_selected 1), then everyone by last name.
		sql.append(" ORDER BY _selected DESC, users_table.last_name");
		return db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
	}

	// ---------------------------------------------------------------------------------------
	// insert

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Route route = route(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		Uri result;
		// One transaction covers every statement a single insert may run, such as a post merge and
		// the linking of its comments.
		db.beginTransaction();
		try {
			result = insert(db, route, uri, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// The notification is sent only after the commit, and only when a row was stored.
		if (result != null) {
			notifyWrite(uri, route);
		}
		return result;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		Route route = route(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (ContentValues v : values) {
				// arrays may hold null rows (GetFeedCommand2, CreatePostWithAttachmentsCommand2)
				if (v != null && insert(db, route, uri, v) != null) {
					// Only rows actually stored are counted; a failed row does not stop the rest.
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// One notification for the whole array, not one per row.
		if (count > 0) {
			notifyWrite(uri, route);
		}
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = helper.getWritableDatabase();
		Set<Uri> pending = new LinkedHashSet<Uri>();
		ContentProviderResult[] results;
		// While this is set, notifyChange on this thread collects URIs instead of notifying.
		pendingNotifications.set(pending);
		db.beginTransaction();
		try {
			// super.applyBatch calls this provider's insert, update and delete, whose transactions
			// nest inside this one. Nothing commits until the whole batch succeeds, and a throwing
			// operation rolls everything back.
			results = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// Cleared in finally, so after a failed batch later writes on this thread notify
			// directly again.
			pendingNotifications.remove();
		}
		// These run only when the batch committed, since an exception skips them. The set removes
		// duplicates: fifty post inserts notify stream/posts and the posts view once each.
		for (Uri u : pending) {
			notifyChange(u);
		}
		return results;
	}

	/**
	 * Returns content://AUTHORITY/path/rowId, also for a row that was updated instead, or null
	 * when the row could not be stored.
	 */
	private Uri insert(SQLiteDatabase db, Route route, Uri uri, ContentValues initial) {
		Uri base = baseUri(uri);
		switch (route.path) {
		case "user_visit_history_subscription":
			// The subscription visit is keyed 0, so the returned URI ends in /0.
			return ContentUris.withAppendedId(base, touchVisit(db, SUBSCRIPTION_VISIT_ID));
		case "user_visit_history_users_posts/*":
			// users share the key with local post ids; the negated id keeps them apart
			touchVisit(db, -Utils.toLong(uri.getLastPathSegment(), 0L));
			return base;
		case "user_visit_history_events_posts/*":
			// The event's server id is turned into its local _id; an event not stored yet (-1)
			// records no visit.
			long event = localPostId(db, uri.getLastPathSegment());
			if (event > 0) {
				touchVisit(db, event);
			}
			return base;
		}
		String table = requireTable(route, uri);
		// A copy, so columns added below never change the caller's values.
		ContentValues values = initial == null ? new ContentValues() : new ContentValues(initial);
		if (route.itemColumn != null && !values.containsKey(route.itemColumn)) {
			// The trailing segment fills the item column when it is missing: inserting into
			// users/user/15 without _id stores _id 15.
			values.put(route.itemColumn, uri.getLastPathSegment());
		}
		long id;
		if ("posts".equals(table)) {
			Integer deleted = values.getAsInteger("is_deleted");
			// A post flagged is_deleted is deleted instead of stored, and the URI carries 0 when
			// no such post existed.
			if (deleted != null && deleted == 1) {
				return ContentUris.withAppendedId(base, deletePost(db, values.getAsString("post_id")));
			}
			completePost(db, values);
			id = mergePost(db, values);
			Long postId = values.getAsLong("post_id");
			// Comments and items that arrived before their post have original_id or root_id 0. If
			// a comment with server_original_id 900 is waiting and post 900 is stored as _id 12,
			// the comment's original_id becomes 12.
			if (id > 0 && postId != null && postId > 0) {
				// comments and items may have come before their post
				String[] args = { String.valueOf(id), postId.toString() };
				db.execSQL("UPDATE posts SET original_id = ? WHERE server_original_id = ? AND original_id = 0", args);
				db.execSQL("UPDATE items_table SET root_id = ? WHERE server_root_id = ? AND root_id = 0", args);
			}
		} else {
			if ("items_table".equals(table) && !values.containsKey("root_id")) {
				// readers look items up by the local _id of their post (0 until it is stored)
				values.put("root_id", Math.max(localPostId(db, values.getAsString("server_root_id")), 0));
			}
			// MERGE routes always merge; the other routes merge only when the URI carries
			// tryToUpdate=1 and they have keys.
			boolean merge = route.keys != null && (route.mode == MERGE || isTryToUpdate(uri));
			if (merge) {
				id = merge(db, table, route.keys, values);
			} else if (route.mode == REPLACE) {
				// CONFLICT_REPLACE deletes the conflicting row and inserts the new one, so columns
				// not in values go back to their defaults.
				id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} else {
				id = db.insert(table, null, values);
			}
		}
		// db.insert returns -1 on failure, which becomes a null URI.
		return id == -1 ? null : ContentUris.withAppendedId(base, id);
	}

	/**
	 * Server posts carry their parent's server id; readers find comments by the parent's local
	 * _id (original_id, 0 while the parent is not stored). The *_date_only columns hold the local
	 * midnight of their date; ProviderHelper and the plan lists filter on them.
	 */
	private void completePost(SQLiteDatabase db, ContentValues values) {
		String serverOriginal = values.getAsString("server_original_id");
		if (serverOriginal != null) {
			// A parent not stored yet gives original_id 0.
			values.put("original_id", Math.max(localPostId(db, serverOriginal), 0));
		}
		String[][] dates = { { "created_at", "create_date_only" }, { "start_date", "start_date_only" },
				{ "end_date", "end_date_only" } };
		for (String[] date : dates) {
			// A *_date_only column is derived only when its source is given and the column itself
			// is not; a null source sets it to null. A start_date at 14:35 gives that day's local
			// midnight.
			if (values.containsKey(date[0]) && !values.containsKey(date[1])) {
				Long time = values.getAsLong(date[0]);
				if (time == null) {
					values.putNull(date[1]);
				} else {
					values.put(date[1], Utils.cutTime(time));
				}
			}
		}
	}

	/** Posts are keyed by their server post_id, and local ones (post_id 0) by guid. */
	private long mergePost(SQLiteDatabase db, ContentValues values) {
		Long postId = values.getAsLong("post_id");
		String guid = values.getAsString("guid");
		if (postId != null && postId > 0) {
			// The update writes every given column, so a matched row also takes the new guid and
			// other fields.
			long id = updateAndFind(db, "posts", values, "post_id = ?", new String[] { postId.toString() });
			if (id > 0) {
				return id;
			}
		}
		// The guid lookup finds a post stored locally with post_id 0 once the server returns it
		// with its post_id, so the row is updated rather than duplicated.
		if (guid != null) {
			long id = updateAndFind(db, "posts", values, "guid = ?", new String[] { guid });
			if (id > 0) {
				return id;
			}
		}
		return db.insert("posts", null, values);
	}

	/** Updates the row with the same keys, with only the given columns, or inserts it. */
	private long merge(SQLiteDatabase db, String table, String[] keys, ContentValues values) {
		String[] args = new String[keys.length];
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			String value = values.getAsString(keys[i]);
			// A missing key value cannot identify a row, so the row is inserted plainly; groups
			// inserted without _id take this path.
			if (value == null) {
				return db.insert(table, null, values);
			}
			where.append(i == 0 ? "" : " AND ").append(keys[i]).append(" = ?");
			args[i] = value;
		}
		long id = updateAndFind(db, table, values, where.toString(), args);
		// Unlike REPLACE, an update changes only the given columns and leaves the others as they
		// were.
		return id > 0 ? id : db.insert(table, null, values);
	}

	private long updateAndFind(SQLiteDatabase db, String table, ContentValues values, String where, String[] args) {
		// Returns -1 when nothing matched, which callers read as "insert instead".
		if (db.update(table, values, where, args) == 0) {
			return -1;
		}
		// Returns the rowid of the first match; for a table whose _id is an INTEGER PRIMARY KEY,
		// the rowid is that _id.
		return longFor(db, "SELECT rowid FROM " + table + " WHERE " + where + " LIMIT 1", args, -1);
	}

	/** A post marked is_deleted goes, with its comments and cache rows. */
	private long deletePost(SQLiteDatabase db, String postId) {
		long id = localPostId(db, postId);
		if (id > 0) {
			String[] args = { String.valueOf(id), String.valueOf(id) };
			// The cache tables are emptied before posts, because their subquery reads posts and
			// would find nothing once those rows were gone.
			String posts = "_id IN (SELECT _id FROM posts WHERE _id = ? OR original_id = ?)";
			db.delete("_stream_cache", posts, args);
			db.delete("_stream_img_cache", posts, args);
			db.delete("user_visit_history_table", posts, args);
			db.delete("posts", "_id = ? OR original_id = ?", args);
		}
		// A post that was not found gives 0 rather than -1.
		return Math.max(id, 0);
	}

	/** Records a visit now; a visited event counts everything in it as seen. */
	private long touchVisit(SQLiteDatabase db, long id) {
		String[] args = { String.valueOf(System.currentTimeMillis()), String.valueOf(id) };
		// The update marks everything in the row as seen. The following INSERT OR IGNORE creates a
		// row only when none exists, with just the time and id; both statements bind time first,
		// then id.
		db.execSQL("UPDATE user_visit_history_table SET last_visit_time = ?, events_sow_count = events_total_count,"
				+ " events_photo_sow_count = events_photo_total_count WHERE _id = ?", args);
		db.execSQL("INSERT OR IGNORE INTO user_visit_history_table (last_visit_time, _id) VALUES (?, ?)", args);
		return id;
	}

	/** Local _id of the post with this server id, or -1. */
	private static long localPostId(SQLiteDatabase db, String postId) {
		// Null, non-numeric, zero and negative server ids return -1 without a query, so local
		// posts (post_id 0) never match.
		if (postId == null || Utils.toLong(postId, 0L) <= 0) {
			return -1;
		}
		return longFor(db, "SELECT _id FROM posts WHERE post_id = ? LIMIT 1", new String[] { postId }, -1);
	}

	// ---------------------------------------------------------------------------------------
	// update and delete

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Route route = route(uri);
		String table = requireTable(route, uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		List<String> args = new ArrayList<String>();
		// A trailing item segment becomes a condition ahead of the caller's selection.
		String where = itemWhere(route, uri.getLastPathSegment(), selection, args);
		ContentValues v = new ContentValues(values);
		int count;
		db.beginTransaction();
		try {
			if ("posts".equals(table)) {
				// Updates to posts also resolve original_id and recompute the *_date_only columns.
				completePost(db, v);
			}
			// UploadFileCommand moves an item to its server _id, which a feed may have stored already
			count = update(db, table, v, where, withArgs(args, selectionArgs),
					"items_table".equals(table) ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE);
			if (count == 0 && "user_visit_history/*".equals(route.path)) {
				// RebuildSubscriptionCacheCommand updates counts of events never visited yet
				v.put("_id", uri.getLastPathSegment());
				// The segment becomes the new row's _id, and a failed insert counts as 0 rows.
				count = db.insert(table, null, v) == -1 ? 0 : 1;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Only changed rows lead to a notification.
		if (count > 0) {
			notifyWrite(uri, route);
		}
		return count;
	}

	private int update(SQLiteDatabase db, String table, ContentValues values, String where, String[] args, int conflict) {
		// This SQL is used only when some value is an increment; otherwise the ContentValues
		// update below runs.
		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
		List<Object> bind = new ArrayList<Object>();
		boolean increments = false;
		for (Map.Entry<String, Object> e : values.valueSet()) {
			sql.append(bind.isEmpty() ? "" : ", ").append(e.getKey()).append(" = ");
			Matcher m = e.getValue() instanceof String ? INCREMENT.matcher((String) e.getValue()) : null;
			// The value must name its own column. For key _nearby, "_nearby+1" becomes "_nearby =
			// _nearby + ?" bound to 1, while "_other+1" is stored as the literal string.
			if (m != null && m.matches() && m.group(1).equals(e.getKey())) {
				sql.append(e.getKey()).append(' ').append(m.group(2)).append(" ?");
				bind.add(Long.valueOf(m.group(3)));
				increments = true;
			} else {
				sql.append('?');
				bind.add(e.getValue());
			}
		}
		if (!increments) {
			return db.updateWithOnConflict(table, values, where, args, conflict);
		}
		if (!TextUtils.isEmpty(where)) {
			sql.append(" WHERE ").append(where);
			// The where arguments come after the SET values, matching their placeholder order.
			bind.addAll(Arrays.asList((Object[]) args));
		}
		SQLiteStatement statement = db.compileStatement(sql.toString());
		try {
			for (int i = 0; i < bind.size(); i++) {
				// Statement parameters are numbered from 1.
				DatabaseUtils.bindObjectToProgram(statement, i + 1, bind.get(i));
			}
			return statement.executeUpdateDelete();
		} finally {
			statement.close();
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Route route = route(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = 0;
		if (GlomperStore.URI_PATH_DELET_ALL.equals(route.path)) {
			db.beginTransaction();
			try {
				for (String table : CONTENT_TABLES) {
					// Passing "1" as the where clause makes delete return the number of rows
					// removed.
					count += db.delete(table, "1", null);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// Notifying the root also reaches observers registered on the paths below it, so every
			// open cursor reloads.
			notifyChange(GlomperStore.CONTENT_URI);
			return count;
		}
		String table = requireTable(route, uri);
		List<String> args = new ArrayList<String>();
		String where = itemWhere(route, uri.getLastPathSegment(), selection, args);
		count = db.delete(table, where, withArgs(args, selectionArgs));
		if (count > 0) {
			notifyWrite(uri, route);
		}
		return count;
	}

	// ---------------------------------------------------------------------------------------
	// helpers

	private Route route(Uri uri) {
		int match = matcher.match(uri);
		// An unknown URI throws instead of returning a result.
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return ROUTES[match];
	}

	private static String requireTable(Route route, Uri uri) {
		if (route.table == null) {
			throw new UnsupportedOperationException("Unsupported operation on " + uri);
		}
		return route.table;
	}

	/** Adds "column = segment" for a path with a trailing segment, before the caller's selection. */
	private static String itemWhere(Route route, String segment, String selection, List<String> args) {
		if (route.itemColumn == null) {
			return selection;
		}
		args.add(segment);
		return and(route.table + "." + route.itemColumn + " = ?", selection);
	}

	private static String and(String condition, String selection) {
		// Parentheses keep an OR in the caller's selection from binding across the added
		// condition.
		return TextUtils.isEmpty(selection) ? condition : "(" + condition + ") AND (" + selection + ")";
	}

	private static String[] withArgs(List<String> args, String[] selectionArgs) {
		if (selectionArgs != null) {
			// The provider's own arguments stay first and the caller's follow.
			args.addAll(Arrays.asList(selectionArgs));
		}
		return args.toArray(new String[args.size()]);
	}

	private static String[] append(String[] columns, String column) {
		String[] all = Arrays.copyOf(columns, columns.length + 1);
		all[columns.length] = column;
		return all;
	}

	private static long longFor(SQLiteDatabase db, String sql, String[] args, long missing) {
		Cursor c = db.rawQuery(sql, args);
		try {
			// No row, or a null first column, gives the missing value.
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : missing;
		} finally {
			c.close();
		}
	}

	/** "#limit:N" caps a query at N rows; N of 0 or less means no cap. */
	private static String limit(Uri uri) {
		String fragment = uri.getFragment();
		if (fragment != null && fragment.startsWith(GlomperStore.FRAGMENT_LIMIT)) {
			// "#limit:50" gives "50"; "#limit:0" and "#limit:abc" give no cap.
			long n = Utils.toLong(fragment.substring(GlomperStore.FRAGMENT_LIMIT.length()), 0L);
			if (n > 0) {
				return String.valueOf(n);
			}
		}
		return null;
	}

	private String currentUserId() {
		// Read from storage on each call, so a change of user applies at once.
		return String.valueOf(Storage.getUserLongId(getContext()));
	}

	private static boolean isTryToUpdate(Uri uri) {
		// Only the exact value "1" turns merging on.
		return "1".equals(uri.getQueryParameter(GlomperStore.QUERY_TRY_TO_UPDATE_KEY));
	}

	private static Uri baseUri(Uri uri) {
		return uri.buildUpon().clearQuery().fragment(null).build();
	}

	/**
	 * Writes without "#skipnotify" notify their URI. Stream lists are read through stream/view,
	 * so post and visit writes notify that too.
	 */
	private void notifyWrite(Uri uri, Route route) {
		if (GlomperStore.SKIP_NOTIFY_FRAGMENT.equals(uri.getFragment())) {
			return;
		}
		notifyChange(baseUri(uri));
		// Stream lists read through the posts view, so writes to posts and to visit history notify
		// that view too.
		if ("posts".equals(route.table) || route.path.startsWith("user_visit_history")) {
			notifyChange(GlomperStore.contentUri(GlomperStore.PostsView.CONTENT_PATH));
		}
	}

	private void notifyChange(Uri uri) {
		Set<Uri> pending = pendingNotifications.get();
		// Only inside applyBatch on this same thread; elsewhere the resolver is notified at once.
		if (pending != null) {
			pending.add(uri);
		} else {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}
}
