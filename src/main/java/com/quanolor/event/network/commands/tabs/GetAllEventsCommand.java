/*
 * Fetches a page of posts from the server's sources/feed endpoint and stores them, with their
 * users, places, dots, image items and recent comments, in the local content provider.
 * executeOnline builds the request from filters, count, offset and types, and looks up an offset
 * of -1 from the local store via getLastId. The parse loop fills the instance collections users,
 * places, dots, items and postValues, which bulkInsert then writes in one pass. Progress pings go
 * to the receiver along the way, and a final Bundle reports how many posts came back, how many are
 * new and whether more pages remain. The command is Parcelable, so writeToParcel and CREATOR must
 * keep the same field order.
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
import android.text.TextUtils;
import android.util.Log;

import com.quanolor.event.Glomper;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.ThreadPoolService;
import com.quanolor.event.network.commands.SubscriptionPostAdapter;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.network.commands.util.PosterUtils;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;
import com.quanolor.event.ui.activities.streams.StreamFilters;
import com.quanolor.event.utils.ProgressResultReciever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllEventsCommand extends JsonServiceCommand {

	/**
	 * Unlike URI_DOTS, the post, user and place insert URIs carry the tryToUpdate=1 parameter as
	 * well as the skipnotify fragment.
	 */
	protected static final Uri URI_EVENTS_TRY_TO_UPDATE = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/posts")
			.buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();

	protected static final Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user").buildUpon()
			.fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();

	protected static final Uri URI_PLACES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/place").buildUpon()
			.fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();

	protected static final Uri URI_DOTS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/dot").buildUpon()
			.fragment("skipnotify").build();

	private static final Uri URI_IMAGES = GlomperStore.noNotifyUri("items/images");

	/**
	 * The same code is sent on every updateProgress call, so a receiver can only count pings, not
	 * read a stage from them.
	 */
	public static final int ALL_EVENTS_UPDATE_PROGRESS = 10002;

	private long posterStreamId;

	private String filters;

	private String types;

	private final ResultReceiver receiver;

	/**
	 * -1 means the offset is looked up from the local store before the request; 0 or less sends no
	 * paging parameter at all.
	 */
	private long offset;

	/**
	 * Requested page size: 0 leaves the count parameter off, and the value is also the threshold
	 * for hasMore in the result.
	 */
	private int count;

	/**
	 * Selects both the query parameter name ("updates" versus "offset") and whether getLastId
	 * returns the newest or the oldest stored post id.
	 */
	private boolean update;

	/**
	 * A HashSet compares ContentValues by their contents, so only fully identical user rows
	 * collapse; the same user with differing fields is kept twice.
	 */
	private final Set<ContentValues> users = new HashSet<ContentValues>();

	/**
	 * Keyed by the place _id, so a place seen again in a later post replaces the earlier row,
	 * while dots stay in a list and keep duplicates.
	 */
	private final Map<String, ContentValues> places = new HashMap<String, ContentValues>();

	private final List<ContentValues> dots = new ArrayList<ContentValues>();

	private final List<ContentValues> items = new ArrayList<ContentValues>();

	/**
	 * Holds event posts and their comments together, in the order: an event, then its recent
	 * comments, then the next event.
	 */
	private final List<ContentValues> postValues = new ArrayList<ContentValues>();

	/**
	 * Parameter order must match the read order in CREATOR.createFromParcel.
	 */
	public GetAllEventsCommand(long posterStreamId, String filter, String types, int count, long offset, boolean update, ResultReceiver reciever) {
		this.posterStreamId = posterStreamId;
		this.filters = filter;
		this.count = count;
		this.offset = offset;
		this.receiver = reciever;
		this.update = update;
		this.types = types;
	}

	@Override
	public void execute(Context context) {
		super.execute(context);
	}
	
	
	@Override
	protected void executeOnline(Context context) {
		updateProgress();

		long stime = System.currentTimeMillis();
		int resultCode = RESULT_OK;
		// Shadows the count field: it holds the number of posts received, stays -1 if an exception
		// occurs before the response is read, and this.count stays the requested size.
		int count = -1;
		int newPosts = -1;

		try {
			Uri.Builder builder = getUriBuilder(context);

			builder.appendPath("sources");
			builder.appendPath("feed");
			if (filters != null) {
				builder.appendQueryParameter("filters", filters);
			} else {
				log.d("GetAllEventsCommand: filters is not set");
			}
			if (this.count != 0) {
				builder.appendQueryParameter("count", Integer.toString(this.count));
			}
			
			// Example: with offset -1 and update false, the smallest stored post_id matching the
			// filters is used, so the next older page is requested; with update true the largest
			// id is used instead.
			if (offset == -1) {
				offset = getLastId(context);
			}
			if (offset > 0) {
				builder.appendQueryParameter((update) ? "updates" : "offset", Long.toString(offset));
			}
			if(!TextUtils.isEmpty(types)) {
				builder.appendQueryParameter("types", types);
			} else {
				if(!TextUtils.isEmpty(GlomperStore.SUBSRIPTION_SUPPORTED_TYPES)) {
					builder.appendQueryParameter("types", GlomperStore.SUBSRIPTION_SUPPORTED_TYPES);
				}
			}
			
			ContentResolver cr = context.getContentResolver();

			updateProgress();

			final String url = builder.build().toString();

			log.d("GetAllEventsCommand: Request to %s", url);
			log.d("Users Command: Updates: start");

			final JSONArray response = getJsonArray(new HttpPost(url));
			if (Glomper.DEBUG)
				log.d("GetAllEventsCommand: JSON response[%d]: %s", response.length(), response);

			updateProgress();

			// An empty or null response reports count 0 and skips all parsing and inserts.
			if (response == null || response.length() == 0) {
				count = 0;
			}

			if (response != null && response.length() > 0) {
				count = response.length();
				updateProgress();
				for (int i = 0; i < response.length(); i++) {
					final JSONObject postJson = response.getJSONObject(i);
					final SubscriptionPostAdapter adapter = new SubscriptionPostAdapter(context, timestamp, false);
					SubscriptionPostAdapter.PostValues fullEvent = adapter.toContentValues(postJson, -1, false, -1);
					final ContentValues value = fullEvent.post;

					adapter.buildWithValues(context, value, postJson.optJSONArray("invites"), postJson.optJSONArray("checked_users"));

					// accepted users
					if (!postJson.isNull("accepted_users")) {
						final JSONArray accepted_users = postJson.getJSONArray("accepted_users");
						final List<ContentValues> acceptedUsers = JsonParserHelper.buildUserContentValues(accepted_users, timestamp);
						users.addAll(acceptedUsers);
					}

					if (!postJson.isNull("checked_users")) {
						final JSONArray checked_users = postJson.getJSONArray("checked_users");
						users.addAll(JsonParserHelper.buildUserContentValues(checked_users, timestamp));
					}

					collectEventItem(fullEvent);

					postValues.add(value);

					// getJSONObject throws if a post has no user (as getJSONArray does below for
					// recent_comments), which lands in the catch before anything is inserted, so
					// the whole batch is dropped.
					final ContentValues _user = JsonParserHelper.buildUserContentValues(postJson.getJSONObject("user"), timestamp);
					if (_user != null) {
						users.add(_user);
					}

					if (!postJson.isNull("place")) {
						final JSONObject jsonPlaceObject = postJson.getJSONObject("place");
						ContentValues place = JsonParserHelper.buildPlaceContentValues(jsonPlaceObject);
						if (place != null) {
							places.put(place.getAsString("_id"), place);

							ContentValues dot = JsonParserHelper.buildDotsContentValues(jsonPlaceObject);
							if (dot != null)
								dots.add(dot);
						}
					}

					updateProgress();

					// The stored post_id becomes server_original_id on each comment row, linking
					// comments to their event.
					buildCommentsContentValues(context, value.getAsLong("post_id"), postJson.getJSONArray("recent_comments"));
				}

				updateProgress();

				// wait until pending create operations have finished
				if (ThreadPoolService.createSemaphore.availablePermits() == 0) {
					log.d("GetAllEventsCommand: createSemaphore isLocked");
					ThreadPoolService.createSemaphore.acquire();
					ThreadPoolService.createSemaphore.release();
				}
				log.d("GetAllEventsCommand: createSemaphore isUnLocked");

				PosterUtils.updateAllPosterCounts(context);

				final ContentValues[] values = new ContentValues[postValues.size()];
				postValues.toArray(values);
				// Inserts run only after the semaphore wait, so rows are not written while a
				// create operation is still pending.
				bulkInsert(values, cr);

				// Counted after the insert, so the fetched events are among the stored event rows
				// with post_id above the offset.
				if (0 != offset) {
					newPosts = getNewPostsCount(context.getContentResolver(), offset);
				}

				updateProgress();

				log.d("Users Command: Updates: end");

				// The inserts used skipnotify URIs, so the stream view is notified once here after
				// the cache rebuild.
				LocalProviderManager.rebuildStreamCache(context, values, true);
				if (values != null && values.length > 0) {
					cr.notifyChange(GlomperStore.contentUri("stream/view"), null);
				}

				updateProgress();
			}

			updateProgress();
		} catch (Exception e) {
			log.e(e, "GetAllEventsCommand: Cannot load data");
			e.printStackTrace();
			log.e("trace: ", Log.getStackTraceString(e));
			resultCode = RESULT_EXCEPTION;
		} finally {
			log.d(String.format("GetAllEventsCommand - Elapsed: [%d]", System.currentTimeMillis() - stime));

			// The finally block always sends a result, including on exception. Example for
			// hasMore: 20 requested and 20 received gives true, 7 received gives false, and a
			// count still at -1 gives false whenever a size was requested.
			Bundle result = new Bundle();
			result.putInt("count", count);
			result.putInt("new", newPosts);
			result.putBoolean("hasMore", count >= this.count);
			sendResult(receiver, resultCode, result);
		}

		// Runs after the result is sent; exceptions are caught above, so this notification follows
		// both success and failure.
		context.getContentResolver().notifyChange(Uri.withAppendedPath(URI_NOTIFY, Integer.toString(0)), null);
	}

	private void updateProgress() {
		// instanceof is already false for null; only ProgressResultReciever receivers get progress
		// pings.
		if (receiver != null && receiver instanceof ProgressResultReciever) {
			((ProgressResultReciever) receiver).sendProgress(ALL_EVENTS_UPDATE_PROGRESS);
		}
	}

	/**
	 * Counts stored event rows whose post_id is above lastId; the cursor yields exactly one
	 * aggregate row.
	 */
	private int getNewPostsCount(ContentResolver cr, long lastId) {
		int result = 0;
		final Cursor cursor = cr.query(GlomperStore.contentUri("stream/posts"), new String[] { "count(post_id)" },
				"post_id> ? and is_event = 1", new String[] { Long.toString(lastId) }, null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}

		cursor.close();

		log.d("GetFeedCommand: posts with id > %d: %d", lastId, result);
		return result;
	}

	/**
	 * Selects both min and max in one query; the filters string is turned into a selection the
	 * same way the stream screen builds it.
	 */
	private long getLastId(Context context) {
		final Cursor cursor = context.getContentResolver().query(GlomperStore.contentUri("post_and_user_and_stream"),
				new String[] { "min(posts.post_id)", "max(posts.post_id)" }, StreamFilters.getSelection(StreamFilters.build(filters)), null, null);

		long r = 0;
		if (cursor.moveToFirst()) {
			// Column 1 is max(post_id) for update mode, column 0 is min(post_id); on an empty
			// match the aggregate is SQL NULL, which the cursor reads as 0, so no offset is sent.
			r = cursor.getLong((update) ? 1 : 0);
		}

		cursor.close();

		log.d("GetAllEventsCommand: last id: %d", r);
		return r;
	}

	private void bulkInsert(ContentValues[] values, ContentResolver cr) {

		// Each array is sized to its collection so toArray fills it rather than allocating a new
		// one.
		final ContentValues[] on = new ContentValues[users.size()];
		final ContentValues[] dt = new ContentValues[places.size()];
		final ContentValues[] dts = new ContentValues[dots.size()];
		final ContentValues[] im = new ContentValues[items.size()];
		long time = System.currentTimeMillis();

		cr.bulkInsert(URI_USERS, users.toArray(on));
		cr.bulkInsert(URI_IMAGES, items.toArray(im));
		cr.bulkInsert(URI_DOTS, dots.toArray(dts));
		cr.bulkInsert(URI_PLACES, places.values().toArray(dt));
		// Posts and comments are inserted last, after the users, images, dots and places they
		// refer to.
		cr.bulkInsert(URI_EVENTS_TRY_TO_UPDATE, values);

		if (Glomper.DEBUG) {
			Log.d("TIME", "GetAllEvents: insert = " + (System.currentTimeMillis() - time));
		}
	}

	/**
	 * Unlike the per-post adapters in executeOnline, one adapter is shared by all comments of a
	 * post; each comment is marked with _is_subscription = 1 and its attachments join the shared
	 * items list.
	 */
	private void buildCommentsContentValues(Context context, long serverId, JSONArray recentComments) throws JSONException {

		final int size = recentComments.length();
		final SubscriptionPostAdapter adapter = new SubscriptionPostAdapter(context, timestamp, false);
		for (int i = 0; i < size; i++) {
			final JSONObject commentJson = recentComments.getJSONObject(i);
			final SubscriptionPostAdapter.PostValues fullComment = adapter.toContentValues(commentJson);
			final ContentValues comment = fullComment.post;
			final ContentValues[] _it = fullComment.items;
			comment.put("server_original_id", serverId);
			comment.put("_is_subscription", 1);

			if (_it != null) {
				for (ContentValues _v : _it) {
					items.add(_v);
				}
			}

			postValues.add(comment);

		}

	}

	/**
	 * A null PostValues or null items array simply adds nothing.
	 */
	private void collectEventItem(SubscriptionPostAdapter.PostValues fullEvent) {
		if (fullEvent != null) {
			if (fullEvent.items != null) {
				for (ContentValues _v : fullEvent.items) {
					items.add(_v);
				}
			}
		}
	}

	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());
		Bundle result = new Bundle();
		result.putBoolean("offline", true);
		sendResult(receiver, RESULT_OK, result);

		context.getContentResolver().notifyChange(Uri.withAppendedPath(URI_NOTIFY, Integer.toString(0)), null);
	}

	@Override
	protected String getApiPath() {
		// The request URL is built in executeOnline from getUriBuilder, so no API path is returned
		// here.
		return null;
	}

	// Parcelable stuff

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order (stream id, filters, types, count, offset, update as 0/1, receiver) must
		// match the read order in createFromParcel.
		dest.writeLong(posterStreamId);
		dest.writeString(filters);
		dest.writeString(types);
		dest.writeInt(count);
		dest.writeLong(offset);
		dest.writeInt((update) ? 1 : 0);
		dest.writeParcelable(receiver, flags);
	}

	public static final Parcelable.Creator<GetAllEventsCommand> CREATOR = new Parcelable.Creator<GetAllEventsCommand>() {

		@Override
		public GetAllEventsCommand[] newArray(int size) {
			return new GetAllEventsCommand[size];
		}

		@Override
		public GetAllEventsCommand createFromParcel(Parcel source) {
			return new GetAllEventsCommand(source.readLong(), source.readString(),source.readString(), source.readInt(), source.readLong(), (source
					.readInt() == 1), (ResultReceiver) source.readParcelable(GetAllEventsCommand.class.getClassLoader()));
		}

	};

	/**
	 * Observers of this URI with suffix 0 are notified at the end of both executeOnline and
	 * executeOffline.
	 */
	public static final Uri URI_NOTIFY = buildNotifyUri(GetAllEventsCommand.class);

	public static final int MAX_COUNT = 20;
	public static final int DEFAULT_VALUE = 0;
}
