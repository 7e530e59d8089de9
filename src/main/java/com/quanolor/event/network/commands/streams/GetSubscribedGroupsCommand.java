/*
 * Fetches the user's subscribed groups, replaces the locally stored group list with them, then
 * reports RESULT_OK to an optional ResultReceiver. executeOnline builds its own URL from
 * getUriBuilder and never calls getCommandUrl or getApiPath. updateGroups writes the groups
 * through URI_GROPS in three steps around a _serial column, then sends one change notification on
 * the "groups" content URI. The receiver is the only state carried through the Parcel.
 */
package com.quanolor.event.network.commands.streams;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GetSubscribedGroupsCommand represents a service command for obtaining a list
 * of groups and streams user subscribed to. You can specify an optional parcelable {@link ResultReceiver}
 * to be notified once the request has completed.
 *
 */
public class GetSubscribedGroupsCommand extends JsonServiceCommand {

	private static final Uri URI_GROPS = GlomperStore.noNotifyUri("groups");
	
    public static final Parcelable.Creator<GetSubscribedGroupsCommand> CREATOR = 
    		new Parcelable.Creator<GetSubscribedGroupsCommand>() {
        @Override
        public GetSubscribedGroupsCommand[] newArray(int size) {
            return new GetSubscribedGroupsCommand[size];
        }
        @Override
        public GetSubscribedGroupsCommand createFromParcel(Parcel source) {
        	return new GetSubscribedGroupsCommand(
        			(ResultReceiver)source.readParcelable(
        					GetSubscribedGroupsCommand.class.getClassLoader()));
        }
    };

    private final ResultReceiver receiver;

    public GetSubscribedGroupsCommand(ResultReceiver receiver) {
    	this.receiver = receiver;
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", getClass().getSimpleName());
    }

    @Override
    protected void executeOnline(Context context) {

    	Uri.Builder builder = getUriBuilder(context);
    	builder.appendPath("posts").appendPath("subscription")
    		.appendQueryParameter("since", "0")
    		.appendQueryParameter("limit", "0")
    		.appendQueryParameter("groups", "1");
    	try {
    		String url = builder.build().toString();
    		log.d("GetSubscribedGroupsCommand: request to %s", url);
        	JSONObject json = getJsonObject(new HttpGet(url));
        	updateGroups(context.getContentResolver(), json.getJSONArray("groups"));
    	} catch(Exception e) {
    		log.e(e, "GetSubscribedGroupsCommand: cannot fetch groups");
    	}

    	// This runs after the catch, so the receiver gets RESULT_OK whether the fetch and store
    	// succeeded or failed.
    	sendResult(receiver, RESULT_OK);
    }

    /*
     * Groups are refreshed by marking the stored rows as stale (raising
     * _serial), inserting the fetched rows with _serial 0 and then deleting
     * the rows that are still stale.
     */
    private void increaseSerial(ContentResolver resolver) {
    	ContentValues values = new ContentValues();
    	values.put("_serial", "_serial" + "+1");
    	resolver.update(URI_GROPS, values, null, null);
    }

    private void cleanupStale(ContentResolver resolver) {
    	resolver.delete(URI_GROPS, "_serial" + ">0", null);
    }
    
    private void updateGroups(ContentResolver resolver, JSONArray groups)
    	throws JSONException {
    	int size = groups.length();
    	ContentValues[] list = new ContentValues[size];	
    	// Marking runs before the insert so the new rows, written with _serial 0, are not removed
    	// by cleanupStale; if a group fails to parse below, the marking stays and neither the
    	// insert nor the cleanup runs.
    	increaseSerial(resolver);
    	for (int i = 0; i < size; ++i) {
    		JSONObject group = groups.getJSONObject(i);
    		ContentValues values = new ContentValues();
    		list[i] = values;
    		// Negative server ids are stored by magnitude, so id -42 is stored as 42.
    		values.put("_id", Math.abs(group.getInt("id")));
    		values.put("kind", group.getInt("kind"));
    		values.put("name", group.getString("name"));
    		// A missing is_public gives false from optBoolean and is stored as 0.
    		values.put("is_public",
    				group.optBoolean("is_public")? 1: 0);
    		values.put("user_ids",
    				getUserIdsString(group.getJSONArray("user_ids")));
    		// _ordinal keeps the server's order: the first group gets 0, the next 1, and so on.
    		values.put("_ordinal", i);
    		values.put("_serial", 0);
    	}
    	// An empty groups array inserts nothing, so the cleanup after it keeps only rows whose
    	// _serial is 0.
    	resolver.bulkInsert(URI_GROPS, list);
    	cleanupStale(resolver);
    	resolver.notifyChange(GlomperStore.contentUri("groups"), null);
    }
    private String getUserIdsString(JSONArray userIds) throws JSONException {
    	// A null array yields the empty string; otherwise ids are joined with commas, so [3, 7,
    	// 12] becomes "3,7,12".
    	int size = (null != userIds)? userIds.length(): 0;
    	StringBuilder list = new StringBuilder(size * 16);
    	for (int i = 0; i < size; ++i) {
    		if (0 < list.length())
    			list.append(',');
    		list.append(userIds.getInt(i));
    	}
    	return list.toString();
    }

    @Override
    protected String getApiPath() {
        return null;
    }


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(receiver, flags);
	}
}
