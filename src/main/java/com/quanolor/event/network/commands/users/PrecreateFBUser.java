/*
 * Fetches a "users" array from the precreate_fb_users endpoint and converts it to ContentValues
 * with JsonParserHelper, using the inherited timestamp. The rows are bulk inserted through a
 * no-notify, try-to-update users URI, then one notifyChange is issued on the plain users URI. The
 * result is always sent from the finally block. Offline execution only logs a warning and sends no
 * result.
 */
package com.quanolor.event.network.commands.users;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;

import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class PrecreateFBUser extends JsonServiceCommand {
	/**
	 * Writes go through this URI, while notifications go to USERS below.
	 */
	private static final Uri USERS_NO_NOTIFY_TRY_TO_UPDATE = GlomperStore
			.noNotifyUriTryToUpdate("users/user");
	private static final Uri USERS = GlomperStore.contentUri("users/user");

	private final ResultReceiver result;

	public PrecreateFBUser(ResultReceiver result) {
		super();
		this.result = result;
	}

	@Override
	protected String getApiPath() {
		return null;
	}

	@Override
	protected void executeOnline(Context context) {
		int resultCode = RESULT_OK;
		Uri.Builder builder = getUriBuilder(context);
		builder.appendPath("users");
		builder.appendPath("precreate_fb_users");
		String uri = builder.build().toString();
		log.d("load user info from %s", uri);

		try {
			final JSONObject response = getJsonObject(new HttpGet(uri));
			final JSONArray usersArray = response.getJSONArray("users");
			final List<ContentValues> valuesList = JsonParserHelper
					.buildUserContentValues(usersArray,
							timestamp);

			final ContentResolver r = context.getContentResolver();
			// The array is sized to the list so that toArray fills it in place. An empty list
			// still leads to a zero-row bulkInsert and a notification.
			ContentValues[] valuesArray = new ContentValues[valuesList.size()];
			r.bulkInsert(USERS_NO_NOTIFY_TRY_TO_UPDATE,
					valuesList.toArray(valuesArray));
			// The single notification comes after all rows are inserted, so observers see the
			// whole batch at once.
			r.notifyChange(USERS, null);

		} catch (Exception e) {
			log.e(e, "cannot execute PrecreateFBUser");
			resultCode = RESULT_EXCEPTION;
		} finally {
			sendResult(result, resultCode);
		}
	}

	@Override
	protected void executeOffline(Context context) {
		// No sendResult is called here, so a receiver waiting on this command hears nothing when
		// offline.
		log.w("%s no offline support yet", getClass().getSimpleName());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the receiver is parcelled, which matches the single-argument constructor used by
		// CREATOR.
		dest.writeParcelable(result, flags);
	}

	public static final Parcelable.Creator<PrecreateFBUser> CREATOR = new Parcelable.Creator<PrecreateFBUser>() {
		public PrecreateFBUser[] newArray(int size) {
			return new PrecreateFBUser[size];
		}

		public PrecreateFBUser createFromParcel(Parcel p) {
			return new PrecreateFBUser((ResultReceiver) p
					.readParcelable(PrecreateFBUser.class.getClassLoader()));
		}
	};
}
