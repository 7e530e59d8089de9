/*
 * Fetches one page of an event's posts from the server, stores them in the local content provider
 * and reports counts back through a ResultReceiver. executeOnline sends a POST to sources/feed
 * with a place_id filter, a page size and an optional offset or updates anchor. It then walks each
 * returned post and collects post, comment, user, place, dot and image rows into instance fields.
 * bulkInsert writes those collections, the stream cache is rebuilt and observers are notified. The
 * command travels as a Parcelable, so writeToParcel and CREATOR must handle the same fields in the
 * same order.
 */
package com.quanolor.event.network.commands.tabs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import com.quanolor.event.Glomper;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.SubscriptionPostAdapter;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetEventFeedCommand extends JsonServiceCommand {
	/**
	 * Reads fields in exactly the order writeToParcel writes them: localId, remotePostId, count,
	 * recent as an int, lastId, then receiver. filters is not parceled; the constructor rebuilds
	 * it from remotePostId.
	 */
	public static final Parcelable.Creator<GetEventFeedCommand> CREATOR = new Parcelable.Creator<GetEventFeedCommand>() {

		public GetEventFeedCommand[] newArray(int size) {
			return new GetEventFeedCommand[size];
		}

		public GetEventFeedCommand createFromParcel(Parcel source) {
			return new GetEventFeedCommand(source.readLong(), source.readLong(), source.readInt(), source.readInt() > 0, source.readLong(), source.<ResultReceiver> readParcelable(GetEventFeedCommand.class.getClassLoader()));
		}
	};

	/**
	 * Page size used when the caller passes count -1.
	 */
	public static final int MAX_COUNT = 20;
	public static final Uri URI_NOTIFY = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "posts/event");

	/**
	 * These store URIs carry a skipnotify fragment; this command sends its own notifyChange calls
	 * after writing.
	 */
	protected static final Uri URI_EVENTS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/posts").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
	protected static final Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
	protected static final Uri URI_PLACES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/place").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
	protected static final Uri URI_DOTS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/dot").buildUpon().fragment("skipnotify").build();
	static final Uri URI_IMAGES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "items/images").buildUpon().fragment("skipnotify").build();

	/**
	 * Users and places are keyed by _id, so a user or place shared by several posts is stored once
	 * and the last parsed copy wins. Dots, items and posts are plain lists and keep every entry.
	 */
	private final Map<String, ContentValues> users = new HashMap<String, ContentValues>();
	private final Map<String, ContentValues> places = new HashMap<String, ContentValues>();
	private final List<ContentValues> dots = new ArrayList<ContentValues>();
	private final List<ContentValues> items = new ArrayList<ContentValues>();
	/**
	 * Holds each top-level post followed by its recent comments, all in one list for a single bulk
	 * insert.
	 */
	private final List<ContentValues> postValues = new ArrayList<ContentValues>();

	private String filters;
	private long localId;
	private long remotePostId;
	private int count;
	private boolean recent;
	/**
	 * -1 means look the value up in the database when executing; 0 or less sends no anchor
	 * parameter.
	 */
	private long lastId;
	private final ResultReceiver receiver;

	public GetEventFeedCommand(long localId, long remotePostId, int count, boolean recent, long lastId, ResultReceiver receiver) {
		filters = getEventsFilter(remotePostId);
		this.localId = localId;
		this.remotePostId = remotePostId;
		this.count = count;
		this.recent = recent;
		this.lastId = lastId;
		this.receiver = receiver;
	}

	/**
	 * Builds the JSON sent as the filters query parameter from remotePostId; for 42 it yields
	 * {"where":[{"dataIndex":"place_id","value":42}]}.
	 */
	private static String getEventsFilter(long place_id) {
		return String.format("{\"where\":[{\"dataIndex\":\"place_id\",\"value\":%d}]}", place_id);
	}

	@Override
	protected void executeOnline(Context context) {
		final long stime = System.currentTimeMillis();

		int newPostsCount = -1;
		int postsCount = -1;
		int status = RESULT_OK;

		try {
			final Uri.Builder builder = getUriBuilder(context);
			builder.appendPath("sources");
			builder.appendPath("feed");
			if (filters != null)
				builder.appendQueryParameter("filters", filters);
			if (count == -1) // default
				count = MAX_COUNT;
			// By this point -1 has become MAX_COUNT, so only 0 or a negative count leaves the
			// count parameter out.
			if (count > 0)
				builder.appendQueryParameter("count", Integer.toString(count));
			if (lastId == -1) // perform db query to fill the value
				lastId = getLastId(context, recent);
			// The anchor is sent as updates when recent and as offset otherwise; a lastId of 0,
			// for example from an event with no stored posts, sends neither.
			if (lastId > 0)
				builder.appendQueryParameter(recent ? "updates" : "offset", Long.toString(lastId));

			final String url = builder.build().toString();
			log.d("GetEventFeedCommand: Request to %s", url);
			final HttpPost request = new HttpPost(url);

			final JSONArray jpost = getJsonArray(request);
			if (Glomper.DEBUG)
				log.d("GetEventFeedCommand: JSON response: %s", jpost);

			// An empty or missing array reports 0. postsCount stays -1 only if an exception stops
			// execution before this point.
			if (jpost == null || jpost.length() < 1)
				postsCount = 0;

			if (jpost != null && jpost.length() > 0) {
				postsCount = jpost.length();
				// parse data
				for (int i = 0; i < jpost.length(); ++i) {
					final JSONObject post_jo = jpost.getJSONObject(i);

					// A fresh adapter is built for each post with this command's timestamp.
					final SubscriptionPostAdapter postAdapter = new SubscriptionPostAdapter(context, this.timestamp, false);
					final SubscriptionPostAdapter.PostValues fullValues = postAdapter.toContentValues(post_jo, -1, false, localId);
					final ContentValues postValues1 = fullValues.post;
					// Adds the invites and checked_users data into the post values before they are
					// stored.
					postAdapter.buildWithValues(context, postValues1, post_jo.optJSONArray("invites"), post_jo.optJSONArray("checked_users"));

					// copy event post items to collection
					collectEventItem(fullValues);

					postValues.add(postValues1);

					// parse user
					final ContentValues uv = JsonParserHelper.buildUserContentValues(post_jo.getJSONObject("user"), timestamp);
					if (uv != null) {
						users.put(uv.getAsString("_id"), uv);
					}

					// parse place
					if (!post_jo.isNull("place")) {
						final JSONObject place_jo = post_jo.getJSONObject("place");
						final ContentValues pv = JsonParserHelper.buildPlaceContentValues(place_jo);
						if (pv != null) {
							places.put(pv.getAsString("_id"), pv);
							// parse dots; works only if place is present
							final ContentValues dv = JsonParserHelper.buildDotsContentValues(place_jo);
							if (dv != null) {
								dots.add(dv);
							}
						}
					}

					// parse recent comments
					buildCommentsContentValues(context, postValues1.getAsLong("post_id"), post_jo.getJSONArray("recent_comments"));

				}

				// save data
				final ContentValues[] listPost = new ContentValues[postValues.size()];
				postValues.toArray(listPost);

				final ContentResolver cr = context.getContentResolver();
				// Writes users, images, places and dots before the posts and comments.
				bulkInsert(listPost, cr);

				// get count of new posts from latest sync
				if (0 != lastId) {
					// Runs after the insert, so the count includes just-stored posts whose last_id
					// exceeds the anchor.
					newPostsCount = getNewPostsCount(context.getContentResolver(), lastId);
				}
				// Rebuilt from the same array that was just inserted, comments included.
				LocalProviderManager.rebuildStreamCache(context, listPost, true);

				// stream/view is notified only when at least one post arrived, while the event URI
				// in finally is notified in every case.
				if (postsCount > 0)
					cr.notifyChange(GlomperStore.contentUri("stream/view"), null);
			}
		} catch (final Exception e) {
			// The counts keep whatever values they held when the exception hit, so a failure
			// inside the parse loop still reports the array length as count.
			status = RESULT_EXCEPTION;
			log.e(e, "GetEventFeedCommand: Cannot load data");
			e.printStackTrace();
			log.e("trace: ", Log.getStackTraceString(e));
		} finally {
			// Runs even on failure, so observers of this event's posts are always told to refresh.
			context.getContentResolver().notifyChange(Uri.withAppendedPath(URI_NOTIFY, Long.toString(localId)), null);
			log.d(String.format("GetEventFeedCommand - Elapsed: [%d]", (System.currentTimeMillis() - stime)));

			final Bundle resultData = new Bundle();
			resultData.putInt("count", postsCount);
			resultData.putInt("new", newPostsCount);
			// hasMore compares top-level posts received with the page size; with count 20, 20
			// posts gives true and 12 gives false. Comments are not counted.
			resultData.putBoolean("hasMore", postsCount >= count);
			sendResult(receiver, status, resultData);
		}
	}

	/**
	 * Counts this event's stored posts whose last_id is greater than the given anchor.
	 */
	private int getNewPostsCount(ContentResolver rslv, long postId) {
		int cnt = 0;
		final Cursor cursor = rslv.query(
				GlomperStore.contentUri("stream/posts"),
				new String[] { "count(post_id)" },
				"last_id > ? and event_id = ?",
				new String[] { Long.toString(postId), Long.toString(localId) }, null);

		if (cursor.moveToFirst()) {
			cnt = cursor.getInt(0);
		}
		cursor.close();
		log.d("GetEventFeedCommand: posts with id > %d: %d", postId, cnt);
		return cnt;
	}

	/**
	 * Reads the lowest and highest last_id among this event's posts with id -1 and returns the
	 * highest when recent and the lowest otherwise. It returns 0 when the cursor has no row.
	 */
	private long getLastId(Context context, boolean recent) {
		long lastId = 0;
		final Cursor cursor = context.getContentResolver().query(
				GlomperStore.contentUri("stream/posts"),
				new String[] { "min(posts.last_id)", "max(posts.last_id)" },
				"event_id = ? and id=?",
				new String[] { Long.toString(localId), Long.toString(-1) }, null);
		if (cursor.moveToFirst()) {
			lastId = cursor.getInt(recent ? 1 : 0);
		}
		cursor.close();
		log.d("GetEventFeedCommand: last id: %d", lastId);
		return lastId;
	}

	/**
	 * Each array is sized to its collection, so toArray fills it in place. The postValues
	 * parameter shadows the field and receives the array built from it.
	 */
	private void bulkInsert(ContentValues[] postValues, ContentResolver cr) {
		final ContentValues[] listUserValues = new ContentValues[users.size()];
		final ContentValues[] listPlaceValues = new ContentValues[places.size()];
		final ContentValues[] listDotValues = new ContentValues[dots.size()];
		final ContentValues[] listItemValues = new ContentValues[items.size()];

		cr.bulkInsert(URI_USERS, users.values().toArray(listUserValues));
		cr.bulkInsert(URI_IMAGES, items.toArray(listItemValues));

		cr.bulkInsert(URI_PLACES, places.values().toArray(listPlaceValues));
		cr.bulkInsert(URI_DOTS, dots.toArray(listDotValues));

		cr.bulkInsert(URI_EVENTS, postValues);
	}

	/**
	 * Converts each comment with the same adapter settings used for posts and sets original_id to
	 * the parent's post_id. It appends the comment to postValues, so a parent always precedes its
	 * comments, and adds comment image items to the shared items list. If recent_comments is
	 * absent, the caller's getJSONArray throws and the whole page is abandoned.
	 */
	private void buildCommentsContentValues(Context context, long orginalId, JSONArray comments_ja) throws JSONException {
		final int size = comments_ja.length();
		final SubscriptionPostAdapter postAdapter = new SubscriptionPostAdapter(context, timestamp, false);
		for (int i = 0; i < size; ++i) {
			final JSONObject jsonEvent = comments_ja.getJSONObject(i);
			// fill post values
			final SubscriptionPostAdapter.PostValues fullComment = postAdapter.toContentValues(jsonEvent, -1, false, localId);
			final ContentValues postCommentValues = fullComment.post;
			final ContentValues[] commentItems = fullComment.items;

			// set parent event post id
			postCommentValues.put("original_id", orginalId);

			// add comment items to collection of all items
			if (commentItems != null) {
				for (final ContentValues itemValue : commentItems) {
					this.items.add(itemValue);
				}
			}

			postValues.add(postCommentValues);
		}
	}

	/**
	 * A null result, or a post without items, adds nothing.
	 */
	private void collectEventItem(SubscriptionPostAdapter.PostValues fullEventValues) {
		if (fullEventValues == null || fullEventValues.items == null)
			return;
		for (final ContentValues itemValue : fullEventValues.items) {
			this.items.add(itemValue);
		}

	}

	/**
	 * Reports RESULT_OK with no counts and notifies the event URI, so waiting callers finish
	 * without a network call.
	 */
	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());

		sendResult(receiver, RESULT_OK);
		context.getContentResolver().notifyChange(Uri.withAppendedPath(URI_NOTIFY, Long.toString(localId)), null);
	}

	@Override
	protected String getApiPath() {
		return null;
	}

	/**
	 * Writes the current field values, so a copy parceled after executeOnline carries the resolved
	 * count and lastId instead of -1.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(localId);
		dest.writeLong(remotePostId);
		dest.writeInt(count);
		dest.writeInt(recent ? 1 : 0);
		dest.writeLong(lastId);
		dest.writeParcelable(receiver, flags);
	}
}
