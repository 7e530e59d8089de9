/*
 * Creates a stream on the server with a name and a list of member user ids, then copies the
 * server's answer into the local content provider. getParams packs the name and the member list
 * into a URL-encoded form string, and executeOnline POSTs to the URL from getCommandUrl. On an
 * "ok" status it inserts one row into "stream" and one row per returned member into
 * "stream_users". The stored ids come from the server's response, not from this command's fields,
 * and offline execution only logs a warning.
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

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateStreamCommand extends JsonServiceCommand implements
        Parcelable {

    /**
     * Rebuilds the command by reading the name first and then the string list, the same order
     * writeToParcel uses.
     */
    public static final Parcelable.Creator<CreateStreamCommand> CREATOR = new Parcelable.Creator<CreateStreamCommand>() {

        public CreateStreamCommand createFromParcel(Parcel source) {
            String name = source.readString();
            List<String> usersList = new LinkedList<String>();
            source.readStringList(usersList);
            return new CreateStreamCommand(name, usersList);
        }

        @Override
        public CreateStreamCommand[] newArray(int size) {
            return new CreateStreamCommand[size];
        }
    };
    private static final String CREATE_PREFIX = "/streams/create";
    private static final String CREATE_PARAMS = "name=%s&users=%s";
    private List<String> users;
    private String name;

    public CreateStreamCommand(String name, List<String> users) {
        this.name = name;
        this.users = users;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeStringList(users);
    }

    @Override
    protected String getApiPath() {
        return CREATE_PREFIX;
    }

    @Override
    protected String getParams() {
        String params = "";
        try {
            // Users go out as a JSON array inside one parameter: for ["5","9"] the array text
            // ["5","9"] is URL-encoded to %5B%225%22%2C%229%22%5D.
            String userIds = URLEncoder.encode(new JSONArray(users).toString(),"UTF-8"); 
            // A null name makes encode throw; the catch below then leaves params as the empty
            // string.
            String name = URLEncoder.encode(this.name,"UTF-8"); 
            
            params = String.format(CREATE_PARAMS, name, userIds);
        } catch (Exception e) {
            log.e(e, "Create stream - params enconding problem");
        }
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
            HttpPost request = new HttpPost(url);
            JSONObject json = getJsonObject(request);
            log.d("JSON response: %s", json);

            // The status check ignores case, so "OK" also passes; any other status stores nothing,
            // and a missing status throws a JSONException that the outer catch logs.
            if (json.getString("status").equalsIgnoreCase("ok")) {

                ContentResolver resolver = context.getContentResolver();

                Uri streamUri = Uri.withAppendedPath(GlomperStore.CONTENT_URI,
                        "stream");
                JSONObject stream = json.getJSONObject("stream");
                ContentValues streamValues = new ContentValues();
                String streamId = stream.getString("id");
                // The row's _id is the server-assigned id, which also links each member row
                // written below.
                streamValues.put("_id", streamId);
                streamValues.put("kind",
                        stream.getString("kind"));
                streamValues.put("name",
                        stream.getString("name"));
                streamValues.put("is_public",
                        stream.getBoolean("is_public"));
                resolver.insert(streamUri, streamValues);

                Uri streamUsersUri = Uri.withAppendedPath(
                        GlomperStore.CONTENT_URI,
                        "stream_users");
                JSONArray streamUsers = stream.getJSONArray("user_ids");
                int usersSize = streamUsers.length();

                // An empty user_ids array skips bulkInsert, leaving the stream row with no member
                // rows.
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
                    resolver.bulkInsert(streamUsersUri, streamUsersValues);
                }
            }
        } catch (Exception e) {
            // Any failure, from the request or from a missing JSON key, is only logged; a failure
            // after the stream insert leaves that row stored without its member rows.
            log.e(e, "Cannot load data");
        } finally {
            log.d(String.format("Create stream - Elapsed: [%d]",
                    (System.currentTimeMillis() - stime)));
        }
    }
}
