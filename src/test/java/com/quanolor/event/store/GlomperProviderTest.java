/*
 * Stores a canned subscription feed the way the subscription command does and checks what the
 * caller-facing URIs return. SubscriptionAdapter turns the JSON into ContentValues, each table is
 * bulk inserted, and then the stream cache is rebuilt. The order matters: the rebuild runs after
 * all rows are stored, and that is how a comment and a photo stored before their post get attached
 * to it. Other tests pin URI rules the callers depend on. These are the try-to-update merge,
 * silent no-notify URIs, limit, metadata ids, expression values such as _nearby+1, and DELETE_ALL
 * sparing the offline queue.
 */
package com.quanolor.event.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.quanolor.event.network.commands.SubscriptionAdapter;
import com.quanolor.event.utils.MultiTableColumnMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * GlomperProvider, driven the way the commands and lists drive it: a parsed subscription feed
 * stored through GetSubscriptionCommand's URIs and read back through stream/view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlomperProviderTest {

	// The comment comes before its post, as a feed may send it.
	private static final String FEED = "{\"users\":[{\"id\":7,\"full_name\":\"Ann Lee\",\"first_name\":\"Ann\","
			+ "\"last_name\":\"Lee\",\"avatar\":\"http://127.0.0.1/a.png\",\"glomp_rate\":\"1\",\"friend\":true,\"registered\":true}],"
			+ "\"places\":[{\"id\":300,\"name\":\"Blue Cafe\",\"address\":\"Main St 1\","
			+ "\"dots\":[{\"latitude\":\"45.5\",\"longitude\":\"9.25\",\"radius\":\"50\"}]}],"
			+ "\"posts\":[{\"id\":501,\"original_id\":500,\"user_id\":7,\"is_event\":false,\"text\":\"me too\",\"last_id\":501,"
			+ "\"created_at\":\"2013-05-01T10:05:00+0000\"},"
			+ "{\"id\":500,\"user_id\":7,\"is_event\":false,\"text\":\"coffee?\",\"place_id\":300,\"last_id\":500,\"serial\":9,\"comments_count\":1,"
			+ "\"created_at\":\"2013-05-01T10:00:00+0000\",\"items\":[{\"id\":900,\"root_id\":500,\"user_id\":7,"
			+ "\"type\":\"Entity::Photo\",\"url\":\"http://127.0.0.1/p.jpg\",\"image\":\"http://127.0.0.1/p_s.jpg\","
			+ "\"created_at\":\"2013-05-01T10:00:00+0000\"}]}]}";

	private Application context;
	private ContentResolver cr;

	@Before
	public void setUp() {
		// as at process start, where providers are created before the application
		Robolectric.setupContentProvider(GlomperProvider.class);
		// Taken after the provider is registered, in the same order as at process start.
		context = RuntimeEnvironment.getApplication();
		cr = context.getContentResolver();
	}

	/** What GetSubscriptionCommand does with a response, without the network. */
	private void storeFeed() throws Exception {
		// The adapter splits the feed into per-table arrays of ContentValues: users, items, dots,
		// places and posts.
		SubscriptionAdapter.SubscriptonValues v = new SubscriptionAdapter(context, 1L, true).toContentValues(new JSONObject(FEED));
		// Users, places and posts go through the try-to-update URI, so a row already stored for
		// the same record is merged into; items and dots are plain inserts. The no-notify URIs
		// keep observers quiet during the batch.
		cr.bulkInsert(GlomperStore.noNotifyUriTryToUpdate("users/user"), v.users);
		cr.bulkInsert(GlomperStore.noNotifyUri("items/images"), v.items);
		cr.bulkInsert(GlomperStore.noNotifyUri("places/dot"), v.dots);
		cr.bulkInsert(GlomperStore.noNotifyUriTryToUpdate("places/place"), v.places);
		cr.bulkInsert(GlomperStore.noNotifyUriTryToUpdate("stream/posts"), v.posts);
		// Runs last, once every table holds its rows, so the comment sent before its post can
		// still be linked to it.
		LocalProviderManager.rebuildStreamCache(context, v.posts, false);
	}

	/**
	 * Row count of a full query on uri; the cursor is closed so repeated calls leave nothing open.
	 */
	private int count(Uri uri) {
		Cursor c = cr.query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void feedComesBackFromStreamViewWithUserPlaceCommentAndPhoto() throws Exception {
		storeFeed();
		// AbsAutoRefreshListFragment's subscription query
		Cursor c = cr.query(GlomperStore.contentUri("stream/view"), null,
				"posts.original_id is null and posts._is_subscription = 1 and (places_table.is_event is null or places_table.is_event = 0)",
				null, "posts.last_id DESC, posts._id DESC");
		// Only the top-level post matches: the comment has original_id set, and the place is not
		// an event.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Joined tables share column names such as text and _id, so MultiTableColumnMap looks each
		// one up by table alias and column.
		MultiTableColumnMap map = new MultiTableColumnMap(c);
		assertEquals("coffee?", c.getString(map.getColumnIndex("posts", "text")));
		assertEquals("Ann Lee", c.getString(map.getColumnIndex("users_table", "full_name")));
		assertEquals("Blue Cafe", c.getString(map.getColumnIndex("places_table", "name")));
		assertEquals("Main St 1", c.getString(map.getColumnIndex("places_table", "address")));
		// The latitude comes from the place's dot and is read by its bare column name.
		assertEquals(45.5, c.getDouble(c.getColumnIndex("latitude")), 0);
		// the comment and the photo, stored before their post, are found under its local id by the cache rebuild
		assertEquals("me too", c.getString(map.getColumnIndex("post_cmnt1", "text")));
		assertEquals("Ann Lee", c.getString(map.getColumnIndex("post_cmnt1_usr", "full_name")));
		// One, for the single comment stored.
		assertEquals(1, c.getInt(map.getColumnIndex("posts", "_local_comments_count")));
		assertEquals("http://127.0.0.1/p_s.jpg", c.getString(map.getColumnIndex("post_img1", "image")));
		// CursorAdapter's _id is the post's
		long id = c.getLong(map.getColumnIndex("posts", "_id"));
		// The bare _id column must be the post's local id, because a CursorAdapter takes its row
		// ids from _id.
		assertEquals(id, c.getLong(c.getColumnIndexOrThrow("_id")));
		c.close();
		// PostCommentActivity's photos of the post
		c = cr.query(GlomperStore.limit("items/images", 4), null, "root_id = " + id + " and type != 'Entity::Link'", null, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void tryToUpdateKeepsTheColumnsItDoesNotName() throws Exception {
		storeFeed();
		// Only post_id and text are given; post_id 500 selects the row stored from the feed.
		ContentValues update = new ContentValues();
		update.put("post_id", 500);
		update.put("text", "tea?");
		// Through the try-to-update URI the existing row is updated in place, and no second row is
		// added.
		Uri row = cr.insert(GlomperStore.noNotifyUriTryToUpdate("stream/posts"), update);

		Cursor c = cr.query(GlomperStore.contentUri("stream/posts"), new String[] { "_id", "text", "place_id", "comments_count", "user_id" },
				"post_id = ?", new String[] { "500" }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("tea?", c.getString(1));
		// Columns missing from the update keep their stored values: place 300, one comment, user
		// 7.
		assertEquals(300, c.getLong(2));
		assertEquals(1, c.getInt(3));
		assertEquals(7, c.getLong(4));
		// the callers parse the returned id (CreatePostWithAttachmentsCommand2)
		assertEquals(c.getLong(0), Long.parseLong(row.getLastPathSegment()));
		c.close();
	}

	@Test
	public void deleteAllEmptiesTheContentButKeepsTheOfflineQueue() throws Exception {
		storeFeed();
		ContentValues op = new ContentValues();
		op.put("guid", "a1");
		op.put("created_at", 1L);
		op.put("operation", "post");
		// A queued offline operation, which must outlive the wipe.
		cr.insert(GlomperStore.contentUri("offline/queue"), op);

		cr.delete(GlomperStore.DELETE_ALL, null, null);

		// stream/view is empty too, because its tables were emptied.
		assertEquals(0, count(GlomperStore.contentUri("stream/view")));
		assertEquals(0, count(GlomperStore.contentUri("stream/posts")));
		assertEquals(0, count(GlomperStore.contentUri("users/user")));
		assertEquals(0, count(GlomperStore.contentUri("places/place")));
		assertEquals(0, count(GlomperStore.contentUri("items/images")));
		// The queue row inserted above is the only one left.
		assertEquals(1, count(GlomperStore.contentUri("offline/queue")));
	}

	@Test
	public void streamViewObserverHearsInsertsButNotSkipNotifyOnes() {
		// An array, so that the anonymous observer can change it.
		final int[] calls = { 0 };
		// With notifyForDescendants false, the observer hears only changes notified on stream/view
		// itself or on a URI above it, so a count shows that inserting posts notifies the view. A
		// null handler runs onChange on the notifying thread, so the count can be checked right
		// after each insert.
		cr.registerContentObserver(GlomperStore.contentUri("stream/view"), false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				calls[0]++;
			}
		});
		// The no-notify URI inserts without telling any observer.
		cr.insert(GlomperStore.noNotifyUri("stream/posts"), post(600));
		assertEquals(0, calls[0]);
		cr.insert(GlomperStore.contentUri("stream/posts"), post(601));
		// The plain URI notifies exactly once.
		assertEquals(1, calls[0]);
	}

	@Test
	public void uriRulesTheCallersRelyOn() {
		// The ids are out of order, so the metadata query below has a distinct min and max.
		ContentValues[] posts = { post(10), null, post(30), post(20) };
		// null rows are skipped (GetFeedCommand2 passes an array of nulls)
		assertEquals(3, cr.bulkInsert(GlomperStore.noNotifyUri("stream/posts"), posts));
		// A limit of 2 caps the rows; -1 lifts the cap, so all three come back.
		assertEquals(2, count(GlomperStore.limit("stream/posts", 2)));
		assertEquals(3, count(GlomperStore.limit("stream/posts", -1)));

		// [count, min, max] of the fragment's column (GetSubscriptionCommand, CreatePostWithAttachmentsCommand2)
		Cursor c = cr.query(Uri.withAppendedPath(GlomperStore.CONTENT_URI, "metadata/ids/posts").buildUpon().fragment("last_id").build(),
				null, null, null, null);
		c.moveToFirst();
		// Count 3, min 10 and max 30 of last_id, which post() sets equal to the post id.
		assertEquals(3, c.getInt(0));
		assertEquals(10, c.getLong(1));
		assertEquals(30, c.getLong(2));
		c.close();

		// "_nearby+1" is an increment (GetPlacesNearbyCommand)
		ContentValues place = new ContentValues();
		place.put("_id", 1);
		place.put("name", "x");
		// Local _id 1; the updates below have no selection, so they reach every place, and this is
		// the only one.
		cr.insert(GlomperStore.noNotifyUriTryToUpdate("places/place"), place);
		ContentValues nearby = new ContentValues();
		// The value is applied as an SQL expression and not stored as text, so each update adds
		// one.
		nearby.put("_nearby", "_nearby+1");
		cr.update(GlomperStore.noNotifyUriTryToUpdate("places/place"), nearby, null, null);
		cr.update(GlomperStore.noNotifyUriTryToUpdate("places/place"), nearby, null, null);
		c = cr.query(GlomperStore.contentUri("places/place", 1), new String[] { "_nearby" }, null, null, null);
		assertTrue(c.moveToFirst());
		// Two increments give 2.
		assertEquals(2, c.getInt(0));
		c.close();
	}

	@Test
	public void aCommentStoredWithoutItsEventKeepsWhoJoinedTheEventInItsCache() throws Exception {
		storeFeed();
		// The current user id is stored as 1, apart from the joining user 7.
		Storage.saveUserIdInPreference("1", context);
		// Event post 700 with place_id 0, joined by user 7.
		ContentValues event = post(700);
		event.put("place_id", 0);
		event.put("is_event", 1);
		event.put("event_accepted_user_ids", "7");
		cr.insert(GlomperStore.noNotifyUri("stream/posts"), event);
		// The cache is rebuilt for the event alone here, and for the comment alone below; each
		// call is given a single row.
		LocalProviderManager.rebuildStreamCache(context, new ContentValues[] { event }, false);
		// a comment alone, as GetNotificationsCommand stores it
		ContentValues comment = post(701);
		// Only the event's server id links the comment to it; no local original_id is given.
		comment.put("server_original_id", 700);
		cr.insert(GlomperStore.noNotifyUri("stream/posts"), comment);
		LocalProviderManager.rebuildStreamCache(context, new ContentValues[] { comment }, false);

		// After the comment's rebuild, the event's cache must still name user 7 as its first
		// joined user.
		Cursor c = cr.query(GlomperStore.contentUri("stream/view"), new String[] { "_stream_cache.event_user1_id" },
				"posts.post_id = 700", null, null);
		assertTrue(c.moveToFirst());
		assertEquals(7, c.getLong(0));
		c.close();
	}

	/**
	 * A minimal post row: last_id equals the post id, and the times and counts are fixed.
	 */
	private static ContentValues post(long postId) {
		ContentValues v = new ContentValues();
		v.put("post_id", postId);
		v.put("last_id", postId);
		v.put("user_id", 7);
		v.put("created_at", 1000L);
		v.put("updated_at", 1000L);
		v.put("likes", 0);
		v.put("comments_count", 0);
		return v;
	}
}
