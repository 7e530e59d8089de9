/*
 * Changes a stream's name and member list on the server, then brings the local stream row and
 * member rows in line with the stream the server returns. getParams sends the new name and the
 * members as a URL-encoded JSON array, and executeOnline issues a GET to the URL from
 * getCommandUrl. On an "ok" status it updates the "stream/<id>" row, deletes every member row for
 * that id and inserts the returned members. The id used locally is the one in the response, not
 * the streamId field, and offline execution only logs a warning.
 */
package com.quanolor.event.network.commands.streams;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.GlomperStore;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class EditStreamCommand extends JsonServiceCommand {

    public static final Parcelable.Creator<EditStreamCommand> CREATOR = new Parcelable.Creator<EditStreamCommand>() {

        // Reads the stream id, then the name, then the user list, matching the write order in
        // writeToParcel.
        public EditStreamCommand createFromParcel(Parcel source) {
            String streamId = source.readString();
            String name = source.readString();
            List<String> usersList = new LinkedList<String>();
            source.readStringList(usersList);
            return new EditStreamCommand(streamId, name, usersList);
        }

        @Override
        public EditStreamCommand[] newArray(int size) {
            return new EditStreamCommand[size];
        }

    };
    private static final String EDIT_PREFFIX = "/streams/%s/edit";
    private static final String EDIT_PARAMS = "name=%s&users=%s";
    private List<String> users;
    private String name;
    private String streamId;

    public EditStreamCommand(String streamId, String name, List<String> users) {
        this.streamId = streamId;
        this.name = name;
        this.users = users;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(streamId);
        dest.writeString(name);
        dest.writeStringList(users);
    }

    @Override
    protected String getApiPath() {
        // For streamId "12" the path is "/streams/12/edit"; the new values travel in getParams,
        // not in the path.
        return String.format(EDIT_PREFFIX, streamId);
    }

    @Override
    protected String getParams() {
        String params = "";
        try {
            // For users ["5"] the JSON text ["5"] is encoded to %5B%225%22%5D, and a name "Team A"
            // becomes "Team+A".
            String userIds = URLEncoder.encode(
                    new JSONArray(users).toString(), "UTF-8");
            String name = URLEncoder.encode(this.name, "UTF-8");
            params = String.format(EDIT_PARAMS, name, userIds);
        } catch (Exception e) {
            log.e(e, "Create stream - params enconding problem");
        }
        // If encoding throws, for example on a null name, the caught exception leaves this as the
        // empty string.
        return params;
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", getClass().getSimpleName());
    }

    @Override
    protected void executeOnline(Context context) {
        long stime = System.currentTimeMillis();

        try {
            String url = this.getCommandUrl(context);
            log.d("Request to %s", url);
            HttpGet request = new HttpGet(url);
            JSONObject json = getJsonObject(request);
            log.d("JSON response: %s", json);

            if (json.getString("status").equalsIgnoreCase("ok")) {

                JSONObject stream = json.getJSONObject("stream");
                String streamId = stream.getString("id");
                ContentResolver resolver = context.getContentResolver();

                // The id is appended to the path, so the update below needs no selection to target
                // the row.
                Uri streamUri = Uri.withAppendedPath(GlomperStore.CONTENT_URI,
                        "stream/" + streamId);

                ContentValues streamValues = new ContentValues();
                streamValues.put("kind",
                        stream.getString("kind"));
                streamValues.put("name",
                        stream.getString("name"));
                streamValues.put("is_public",
                        stream.getBoolean("is_public"));

                // _id is not among the values, so only kind, name and is_public change on the
                // existing row.
                resolver.update(streamUri, streamValues, null, null);

                Uri streamUsersUri = Uri.withAppendedPath(
                        GlomperStore.CONTENT_URI,
                        "stream_users");
                JSONArray streamUsers = stream.getJSONArray("user_ids");
                int usersSize = streamUsers.length();
                // Existing member rows are replaced by the list the server returned.
                resolver.delete(streamUsersUri, "stream_id = ?",
                        new String[] { streamId });

                // With an empty user_ids array the delete above still runs, so the stream is left
                // with no member rows at all.
                if (usersSize > 0) {

                    ContentValues[] streamUsersValues = new ContentValues[usersSize];
                    for (int i = 0; i < usersSize; i++) {

                        streamUsersValues[i] = new ContentValues();
                        streamUsersValues[i].put(
                                "stream_id", streamId);
                        streamUsersValues[i].put(
                                "user_id",
                                streamUsers.getString(i));
                    }
                    // Old member rows were removed above, so these rows are the whole membership.
                    resolver.bulkInsert(streamUsersUri, streamUsersValues);
                }
            }
        } catch (Exception e) {
            // A failure between the delete and bulkInsert leaves the stream with its members
            // removed; the exception is only logged.
            log.e(e, "Cannot load data");
        } finally {
            log.d(String.format("Edit stream - Elapsed: [%d]",
                    (System.currentTimeMillis() - stime)));
        }
    }
}
