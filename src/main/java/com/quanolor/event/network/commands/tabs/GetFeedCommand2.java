/*
 * Downloads the post list of one tab feed, stores its users, images, dots, places and posts, and
 * rewrites the _feeds rows that link the feed to its posts. executeOnline sends a GET to
 * tabs/{feedId}/feed, optionally anchored by the post_id stored for this feed. It hands the JSON
 * array to FeedAdapter and bulk inserts each resulting array. The stream cache rebuild returns
 * remote-to-local post ids, which insertFeeds uses to write the feed rows under a generation
 * counter. writeToParcel and CREATOR share one field order.
 */
package com.quanolor.event.network.commands.tabs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.FeedAdapter;
import com.quanolor.event.network.commands.SubscriptionAdapter;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;

import java.util.Map;

public class GetFeedCommand2 extends JsonServiceCommand {
	private static final String CMD = GetFeedCommand2.class.getSimpleName();

	public static final Parcelable.Creator<GetFeedCommand2> CREATOR = new Parcelable.Creator<GetFeedCommand2>() {

		public GetFeedCommand2[] newArray(int size) {
			return new GetFeedCommand2[size];
		}

		public GetFeedCommand2 createFromParcel(Parcel source) {
			return new GetFeedCommand2(source.readLong(), source.readInt() > 0, source.<ResultReceiver> readParcelable(GetFeedCommand2.class.getClassLoader()));
		}

	};

	protected static final Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
	protected static final Uri URI_PLACES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/place").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
	protected static final Uri URI_DOTS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/dot").buildUpon().fragment("skipnotify").build();
	protected static final Uri URI_STREAMS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/posts").buildUpon().fragment("skipnotify").build();
	protected static final Uri URI_IMAGES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "items/images").buildUpon().fragment("skipnotify").build();
	protected static final Uri URI_FEEDS = GlomperStore.noNotifyUri("_feeds");

	/**
	 * Identifies the tab feed in both the request path and the _feeds rows.
	 */
	private final long feedId;
	private final boolean updates;
	private final ResultReceiver receiver;

	public GetFeedCommand2(long feedId, boolean updates, ResultReceiver receiver) {
		this.feedId = feedId;
		this.updates = updates;
		this.receiver = receiver;
	}

	@Override
	protected void executeOnline(Context context) {
		int status = RESULT_OK;
		ContentResolver cr = context.getContentResolver();

		Uri.Builder uriBuilder = getUriBuilder(context).appendPath("tabs").appendPath(Long.toString(feedId)).appendPath("feed");
		// In updates mode the request carries the post_id read from this feed's _feeds row; with
		// no row it sends updates=0.
		if (updates) {
			long lastId = getRecentLastId(cr);
			uriBuilder.appendQueryParameter("updates", Long.toString(lastId));
		}

		String url = uriBuilder.build().toString();
		try {
			log.d(CMD + " request to %s", url);
			HttpGet request = new HttpGet(url);
			JSONArray jfeed = getJsonArray(request);
			log.d(CMD + " feed %d response: %s", feedId, jfeed);

			// The adapter is bound to this feedId and timestamp, and it splits the array into the
			// five row sets inserted below.
			final FeedAdapter feedAdapter = new FeedAdapter(context, feedId, timestamp, false);
			SubscriptionAdapter.SubscriptonValues value = feedAdapter.toContentValues(jfeed);
			// An exception in any step skips the rest and reports 65535.
			cr.bulkInsert(URI_USERS, value.users);
			cr.bulkInsert(URI_IMAGES, value.items);
			cr.bulkInsert(URI_DOTS, value.dots);
			cr.bulkInsert(URI_PLACES, value.places);
			cr.bulkInsert(URI_STREAMS, value.posts);

			// Rebuilt after the posts are stored so the cache sees the new rows; it gives their
			// local _id, which the feed rows name.
			insertFeeds(cr, value.posts, LocalProviderManager.rebuildStreamCache(context, value.posts, true));
		} catch (Exception e) {
			status = RESULT_EXCEPTION;
			log.d(e, "%s: cannot process response", getClass().getSimpleName());
		} finally {
			// The result and the change notification on GetSubscriptionCommand's URI for this feed
			// are sent whether or not processing succeeded.
			sendResult(receiver, status);
			cr.notifyChange(ContentUris.withAppendedId(GetSubscriptionCommand.URI_NOTIFY, feedId), null);
		}

	}

	/**
	 * Returns post_id of the first _feeds row the query yields for feedId, or 0 when there is
	 * none.
	 */
	private long getRecentLastId(ContentResolver cr) {
		long feedLastId = 0;
		Cursor cursor = cr.query(GlomperStore.contentUri("_feeds"), new String[] { "post_id" }, "feed_id=?", new String[] { Long.toString(feedId) }, null);
		if (cursor.moveToFirst()) {
			feedLastId = cursor.getLong(0);
		}
		cursor.close();

		return feedLastId;
	}

	/**
	 * Existing rows of this feed are bumped a generation, fresh rows are inserted, and rows with
	 * _generation above 1 are deleted. Because the delete runs last, the feed's earlier rows stay
	 * present until the new ones are written.
	 */
	private void insertFeeds(ContentResolver cr, ContentValues[] feeds, Map<Long, Long> localIds) {
		long stime = System.currentTimeMillis();
		increaseGeneration(cr);
		ContentValues[] clones = new ContentValues[feeds.length];
		for (int i = 0; i < feeds.length; i++) {
			// Posts are matched by remote post_id; remote 900 mapped to local 17 yields a row with
			// post_id 17 and this feedId. A post absent from the map gets no row built.
			Long localId = localIds.get(feeds[i].getAsLong("post_id"));
			if (localId != null) {
				clones[i] = new ContentValues();
				clones[i].put("post_id", localId);
				clones[i].put("feed_id", feedId);
			}
		}
		cr.bulkInsert(URI_FEEDS, clones);
		cleanupOldGenerations(cr);
		log.d(CMD + ": feeds updated in %d msecs", System.currentTimeMillis() - stime);
	}

	private void increaseGeneration(ContentResolver cr) {
		ContentValues cv = new ContentValues();
		// Passes the text _generation+1 as the new value for every existing row of this feed,
		// before the new rows are inserted.
		cv.put("_generation", "_generation+1");
		cr.update(URI_FEEDS, cv, "feed_id=?", new String[] { Long.toString(feedId) });
	}

	private void cleanupOldGenerations(ContentResolver cr) {
		// Removes only this feed's rows, so other feeds keep their links.
		cr.delete(URI_FEEDS, "_generation>1 AND feed_id=?", new String[] { Long.toString(feedId) });
	}

	/**
	 * Only logs; no result reaches the receiver, unlike executeOnline.
	 */
	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", CMD);
	}

	@Override
	protected String getApiPath() {
		return null;
	}

	/**
	 * The order must match CREATOR: feedId, updates as 1 or 0, then receiver.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(feedId);
		dest.writeInt(updates ? 1 : 0);
		dest.writeParcelable(receiver, flags);
	}

}
