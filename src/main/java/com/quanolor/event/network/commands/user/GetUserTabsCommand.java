/*
 * Fetches a user's tabs from users/{id}/tabs, or from users/self/tabs for the logged-in user, and
 * bulk-inserts them into the user_tab table. Each JSON tab becomes one row, with created_at and
 * updated_at parsed into epoch milliseconds. Online, the receiver is sent RESULT_OK or
 * RESULT_EXCEPTION once the request ends; offline, nothing is sent. getUrl builds a similar tabs
 * URL carrying an access token, apart from the command itself.
 */
package com.quanolor.event.network.commands.user;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.GlomperStore;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserTabsCommand extends JsonServiceCommand {

	/**
	 * -1 marks the logged-in user; executeOnline puts "self" in the path instead of an id.
	 */
	private static final long SELF_UID = -1;
	private final ResultReceiver receiver;
	private final long userId;

	/**
	 * Default constructor without user id, so suppose it's currently logged in
	 * user
	 * 
	 * @param reciever
	 */
	public GetUserTabsCommand(ResultReceiver reciever) {
		this(SELF_UID, reciever);
	}

	/**
	 * Constructor with user id to extract user tabs from sources.
	 * 
	 * @param userId
	 *            user id to get tabs for
	 * @param receiver
	 *            result receiver to sen the result into
	 */
	public GetUserTabsCommand(long userId, ResultReceiver receiver) {
		this.userId = userId;
		this.receiver = receiver;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quanolor.event.network.JsonServiceCommand#executeOffline(android
	 * .content.Context)
	 */
	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.quanolor.event.network.JsonServiceCommand#executeOnline(android.
	 * content .Context)
	 */
	@Override
	protected void executeOnline(Context context) {
		boolean success = true;
		final long stime = System.currentTimeMillis();
		try {
			final String url = getUriBuilder(context).appendPath("users")
					.appendPath(SELF_UID != userId ? Long.toString(userId) : "self")
					.appendPath("tabs").build().toString();
			log.d("Request to %s", url);
			JSONArray response = getJsonArray(new HttpGet(url));
			log.d("JSON response: %s", response);
			
			final long sstime = System.currentTimeMillis();
			final int size = response.length();
			// The 4 is only an initial capacity; the map grows to hold the nine keys put below.
			ContentValues [] list = new ContentValues[size];
			for(int i=0;i<size;i++){
				JSONObject tabObject = response.getJSONObject(i);
				final ContentValues values = new ContentValues(4);
				
				values.put("_id", tabObject.getInt("id"));
				values.put("name", tabObject.getString("name"));
				// parseJsonDate is inherited; getTime turns its Date into milliseconds since the
				// epoch.
				values.put("created_at", parseJsonDate(tabObject.getString("created_at")).getTime());
				values.put("updated_at", parseJsonDate(tabObject.getString("updated_at")).getTime());
				values.put("order_",tabObject.getString("order"));
				values.put("filters",tabObject.getString("filters"));
				// Only these two keys are optional: a missing tab_object_id is stored as 0 and a
				// missing tab_object_type as an empty string. Any other missing key throws, so no
				// tab at all is inserted.
				values.put("tab_object_id",tabObject.optInt("tab_object_id"));
				values.put("tab_objectType",tabObject.optString("tab_object_type"));
				values.put("user_id",tabObject.getString("user_id"));
				
				list[i] = values;
			}
			
			final ContentResolver resolver = context.getContentResolver();
			final Uri uri = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "user_tab");
			// All tabs go in one bulk insert, made only after the whole array has parsed.
			resolver.bulkInsert(uri, list);
			
			log.d("Updated %d places in %d millis", response.length(),
					System.currentTimeMillis() - sstime);
			
		} catch (Exception e) {
			success = false;
			log.e(e, "Cannot load data");
		} finally {
			sendResult(receiver, success ?  RESULT_OK : RESULT_EXCEPTION);
			log.d("Elapsed %s millis [%d]", System.currentTimeMillis() - stime,
					Thread.currentThread().getId());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quanolor.event.network.JsonServiceCommand#getApiPath()
	 */
	@SuppressWarnings("unused")
	@Override
	protected String getApiPath() {
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel order is userId, then the receiver, matched by createFromParcel below.
		dest.writeLong(userId);
		dest.writeParcelable(receiver, flags);
	}

	public static final Parcelable.Creator<GetUserTabsCommand> CREATOR = new Parcelable.Creator<GetUserTabsCommand>() {
		@Override
		public GetUserTabsCommand createFromParcel(Parcel source) {
			return new GetUserTabsCommand(source.readLong(), (ResultReceiver) source
					.readParcelable(GetUserTabsCommand.class.getClassLoader()));
		}

		@Override
		public GetUserTabsCommand[] newArray(int size) {
			return new GetUserTabsCommand[size];
		}
	};

	/**
	 * Joins url, "/users/", currentUserServerId, "/tabs?access_token=" and the token as given,
	 * without encoding. For example, base "base", id "42" and token "abc" give
	 * "base/users/42/tabs?access_token=abc".
	 */
	public static Uri getUrl(String accessToken, String url, String currentUserServerId) {
		final String path = "/users/" + currentUserServerId + "/tabs?access_token=";
		return Uri.parse(url + path + accessToken);
	}
}
