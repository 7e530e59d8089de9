/*
 * Fetches a JSON array of users with a GET to the URI given at construction and stores them
 * locally. Each array element becomes ContentValues through JsonParserHelper, using the inherited
 * timestamp. The whole batch goes to the users/user content URI in one bulkInsert with
 * tryToUpdate=1. Only the URI survives parceling. Errors are logged, and the elapsed time is
 * logged in every case.
 */
package com.quanolor.event.network.commands;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class UsersCommand extends JsonServiceCommand
{
	public static final Parcelable.Creator<UsersCommand> CREATOR =
			new Parcelable.Creator<UsersCommand>()
	{
		@Override
		public UsersCommand createFromParcel(Parcel source)
		{
			return new UsersCommand(Uri.CREATOR.createFromParcel(source));
		}

		@Override
		public UsersCommand[] newArray(int size)
		{
			return new UsersCommand[size];
		}
	};
	
	/**
	 * Full request URI, used as given rather than built from a base path.
	 */
	private final Uri uri; 
	
	public UsersCommand(Uri uri) {
		this.uri = uri;
	}
	
	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());
	}
	
	@Override
	protected void executeOnline(Context context) {
		long stime = System.currentTimeMillis();
		try {
			/*
			 * Load users
			 */			
			log.d("Request to %s", uri.getPath());
			
			JSONArray json = getJsonArray(new HttpGet(uri.toString()));
			log.d("JSON response: %s", json);
			
			// sstime times only conversion and insert, while stime times the whole command.
			long sstime = System.currentTimeMillis();
			/*
			 * Build the user items from the response json-array.
			 */
			int size = json.length();
			// One slot per array element, each filled below; an empty response gives an empty bulk
			// insert.
			ContentValues[] list = new ContentValues[size];
			for(int i = 0; i < size; i++) {
				JSONObject user = json.getJSONObject(i);
				list[i] = JsonParserHelper.buildUserContentValues(user, timestamp);
			}

			ContentResolver resolver = context.getContentResolver();
			// This local uri shadows the field, so from here on uri means the store URI, not the
			// request URI.
			final Uri uri = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user")
				.buildUpon().appendQueryParameter("tryToUpdate", "1").build();
			resolver.bulkInsert(uri, list);
				
			log.d("Updated %d places in %d millis",json.length(), System.currentTimeMillis() - sstime); 
		
		} catch (Exception e) {
			log.e(e, "Cannot load data");
			
		} finally {
			// Runs on success and failure alike and tags the time with the thread id.
			log.d("Elapsed %s millis [%d]", System.currentTimeMillis() - stime, Thread.currentThread().getId());
		}
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		uri.writeToParcel(dest, flags);
	}
	
	@Override
	protected String getApiPath() {
		return null;
	}
}
