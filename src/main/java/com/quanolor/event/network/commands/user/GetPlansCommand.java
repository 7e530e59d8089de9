/*
 * Posts a request for the plans feed to sources/feed, passing a fixed JSON filter as the filters
 * query parameter. The returned array is only logged: nothing is stored and no result is reported.
 * Any exception is swallowed.
 */
package com.quanolor.event.network.commands.user;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;

/**
 * Command for requesting the plans feed.
 * 
 * 
 */
public class GetPlansCommand extends JsonServiceCommand {

	private long userId;
	/**
	 * The filter is not parceled, so a command rebuilt from a parcel gets this literal again from
	 * the initializer.
	 */
	private String filter = "{\"who\":[{\"dataIndex\":\"user_id\",\"value\":446}],\"when\":[{\"dataIndex\":\"plans\"}]}";

	/** Default constructor. */
	public GetPlansCommand(long userId) {
		this.userId = userId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only userId goes into the parcel; createFromParcel reads it back through the
		// single-argument constructor.
		dest.writeLong(userId);
	}

	public static final Parcelable.Creator<GetPlansCommand> CREATOR = new Parcelable.Creator<GetPlansCommand>() {
		@Override
		public GetPlansCommand[] newArray(int size) {
			return new GetPlansCommand[size];
		}

		@Override
		public GetPlansCommand createFromParcel(Parcel source) {
			return new GetPlansCommand(source.readLong());
		}
	};

	@Override
	protected void executeOnline(Context context) {
		try {
			Uri.Builder builder = getUriBuilder(context);
			builder.appendPath("sources");
			builder.appendPath("feed");
			// Uri.Builder encodes the JSON text when it adds it as a query parameter.
			builder.appendQueryParameter("filters", filter);
			final String url = builder.build().toString();
			log.d(("GetAllEventsCommand: Request to %s"), url);

			final HttpPost method = new HttpPost(url);

			final JSONArray method2 = getJsonArray(method);
			int size = method2.length();
			final JSONArray eventsJSONArray = method2;
			log.d(("GetAllEventsCommand: JSON response: %s"), eventsJSONArray);
		} catch (Exception e) {
			// errors are ignored
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected void executeOffline(Context context) {
		log.w(GetPlansCommand.class.getName() + ": command not maintained in offline mode");

	}

	@SuppressWarnings("unused")
	@Override
	protected String getApiPath() {
		return null;
	}

}
