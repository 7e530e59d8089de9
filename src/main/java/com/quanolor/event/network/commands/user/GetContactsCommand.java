/*
 * Downloads the logged-in user's contact groups from users/{id}/contacts and stores them locally.
 * For each entry in the response's "groups" array, it bulk-inserts one users_in_group row per
 * member id. After the loop, it inserts all groups into groups at once. Errors are only logged,
 * and no result is reported to a caller.
 */
package com.quanolor.event.network.commands.user;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Command for loading the user's contact groups and the users in each group.
 * 
 */
public class GetContactsCommand extends JsonServiceCommand {

	@SuppressWarnings("unused")
	@Override
	protected String getApiPath() {
		return null;
	}
	
	public GetContactsCommand(Uri uri) {
		
	}

	/**
	 * The class declares no fields of its own, so nothing is written here, and CREATOR rebuilds it
	 * from a null Uri.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void executeOnline(Context context) {

		long stime = System.currentTimeMillis();

		try {
			Uri.Builder builder = this.getUriBuilder(context);
			builder.appendPath("users");
			// The path uses the user id kept in preferences, not one passed to the command.
			builder.appendPath(Storage.getUserIdFromPreference(context));
			builder.appendPath("contacts");

			final String url = builder.build().toString();
			log.d("Request to %s", url);
			JSONObject response = getJsonObject(new HttpGet(url));
			log.d("JSON response: %s", response);

			long sstime = System.currentTimeMillis();
			ContentResolver resolver = context.getContentResolver();
			
			final Uri uriUsersInGroup = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users_in_group");
			final Uri uri = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "groups");
			final JSONArray groups = response.getJSONArray("groups");
			int size = groups.length();
			ContentValues [] groupsToInsert = new ContentValues[size];
			for (int i = 0; i < size; i++) {
				final JSONObject group = groups.getJSONObject(i);
				ContentValues value = new ContentValues(4);
				// A group without "id" gets -1, and its member rows carry that same group_id.
				int groupId=  group.optInt("id", -1);
				value.put("_id", groupId);
				// name, kind and is_public are required; if any is missing, the call throws and
				// ends the whole load.
				value.put("name", group.getString("name"));
				value.put("kind", group.getString("kind"));
				value.put("is_public", group.getString("is_public"));
				
				JSONArray usersIds = group.getJSONArray("user_ids");
				int userIdsSize = usersIds.length();
				ContentValues[] usersInGroup = new ContentValues[userIdsSize];
				for(int j=0; j < userIdsSize; j++){
					ContentValues userIdWrapper = new ContentValues();
					int userId = usersIds.getInt(j);
					userIdWrapper.put("group_id", groupId);
					userIdWrapper.put("user_id", userId);
					usersInGroup[j] = userIdWrapper;
				}
				
				// Member rows are inserted group by group inside the loop. If a later group fails
				// to parse, the earlier groups' members are already stored, while the groups table
				// is not touched.
				resolver.bulkInsert(uriUsersInGroup, usersInGroup);
			
				groupsToInsert[i] = value;
			}
			
			// Groups are written in one bulk insert, only after every group has parsed.
			resolver.bulkInsert(uri, groupsToInsert);

			log.d("Updated %d places in %d millis", response.length(),
					System.currentTimeMillis() - sstime);
		} catch (Exception e) {
			log.e(e, "Cannot load data");
		} finally {
			log.d("Elapsed %s millis [%d]", System.currentTimeMillis() - stime,
					Thread.currentThread().getId());
		}
	}
	
	public static final Parcelable.Creator<GetContactsCommand> CREATOR = new Parcelable.Creator<GetContactsCommand>() {
		@Override
		public GetContactsCommand[] newArray(int size) {
			return new GetContactsCommand[size];
		}

		@Override
		public GetContactsCommand createFromParcel(Parcel source) {
			return new GetContactsCommand((Uri) null);
		}
	};
}
