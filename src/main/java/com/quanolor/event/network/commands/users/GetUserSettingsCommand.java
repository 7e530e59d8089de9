/*
 * Loads a user's settings from the server and keeps them in two places. The account-link flags,
 * the name and the avatar go into Storage, and the user's row in the content provider is updated.
 * When the command targets the logged-in user it then runs the mobile-settings command inline
 * before reporting. Exactly one result is sent from the finally block, and offline execution only
 * logs and reports RESULT_OK.
 */
package com.quanolor.event.network.commands.users;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.ImageUtils;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserSettingsCommand extends JsonServiceCommand {
	private final ResultReceiver result;
	private final long userId;

	/**
	 * This targets the logged-in user (-1) and has no receiver.
	 */
	public GetUserSettingsCommand() {
		this(-1L, null);
	}

	/**
	 * Constructs command for loading user settings
	 * 
	 * @param userId id of the user, -1 for the current logged in user
	 */
	public GetUserSettingsCommand(long userId, ResultReceiver result) {
		super();
		this.userId = userId;
		this.result = result;
	}

	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());
		sendResult(result, RESULT_OK);
	}

	@Override
	protected void executeOnline(Context context) {
		final long stime = System.currentTimeMillis();
		int resultCode = RESULT_OK;
		Uri.Builder builder = getUriBuilder(context);
		builder.appendPath("users");
		// Only exactly -1 maps to "self"; any other value, 0 included, goes into the path as a
		// number.
		builder.appendPath(-1L == userId ? "self" : Long.toString(userId));
		builder.appendPath("settings");
		String uri = builder.build().toString();
		log.d("GetUserSettingsCommand: request: %s", uri);

		try {
			final JSONObject response = getJsonObject(new HttpGet(uri));
			log.d("GetUserSettingsCommand: response %s", response);
			// The payload is nested under "settings"; if that key is missing, getJSONObject throws
			// and the result becomes RESULT_EXCEPTION.
			final JSONObject settings = response.getJSONObject("settings");
			log.d("GetUserSettingsCommand: user %d settings: %s", userId, settings);
			// saveSettings runs before the row update, so a missing field stops the run before the
			// store is updated. Storage writes made earlier inside saveSettings still remain.
			saveSettings(context, settings);
			// timestamp is inherited. The built values must contain "_id", because the update URI
			// is derived from getAsLong("_id").
			final ContentValues userValues = JsonParserHelper.buildUserContentValues(settings, timestamp);
			context.getContentResolver().update(GlomperStore.contentUri("users/user", userValues.getAsLong("_id")),
					userValues, null, null);

			// load mobile settings on self
			if (-1L == userId) {
				// The mobile-settings load runs on this thread inside this try block, so this
				// command's result is sent only after it returns.
				final GetUserMobileSettingsCommand cmd = new GetUserMobileSettingsCommand();
				cmd.setExecutorId(getExecutorId());
				cmd.executeOnline(context);
			}
		} catch (Exception e) {
			log.e(e, "GetUserSettingsCommand: cannot load user %d info", userId);
			resultCode = RESULT_EXCEPTION;
		} finally {
			log.d("GetUserSettingsCommand - Elapsed %s millis [%d]", (System.currentTimeMillis() - stime), Thread
					.currentThread().getId());

			sendResult(result, resultCode);
		}
	}

	private void saveSettings(Context context, JSONObject settings) throws JSONException {
		// Both "facebook" and "twitter" objects, each with a boolean "connected", are required;
		// otherwise this throws before anything is saved.
		final boolean facebookIsConnected = settings.getJSONObject("facebook").getBoolean("connected");
		final boolean twitterIsConnected = settings.getJSONObject("twitter").getBoolean("connected");

		// save information about fb/twitter settings
		Storage.saveAccountsSettings(context, facebookIsConnected, twitterIsConnected);

		// cache name
		Storage.saveUserName(context, settings.getString("first_name"), settings.getString("last_name"));
		// If "avatar" is missing, the account flags and the name have already been saved when this
		// throws.
		Storage.saveMyAvatarUrl(context, ImageUtils.normalizeFbAvatar(settings.getString("avatar")));
	}

	@Override
	protected String getApiPath() {
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is userId, then the receiver, matching createFromParcel.
		dest.writeLong(userId);
		dest.writeParcelable(result, flags);
	}

	public static final Parcelable.Creator<GetUserSettingsCommand> CREATOR = new Parcelable.Creator<GetUserSettingsCommand>() {
		public GetUserSettingsCommand[] newArray(int size) {
			return new GetUserSettingsCommand[size];
		}

		public GetUserSettingsCommand createFromParcel(Parcel p) {
			return new GetUserSettingsCommand(p.readLong(), (ResultReceiver) p.readParcelable(GetUserSettingsCommand.class
					.getClassLoader()));
		}
	};
}
