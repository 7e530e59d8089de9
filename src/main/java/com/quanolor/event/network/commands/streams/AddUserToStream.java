/*
 * Sends a GET request asking the server to add one user to one stream, and only logs the JSON
 * reply; nothing is written to local storage. The two ids travel through a Parcel in the fixed
 * order streamId then userId, and executeOnline gets its request URL from the base class's
 * getCommandUrl.
 */
package com.quanolor.event.network.commands.streams;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class AddUserToStream extends JsonServiceCommand {

    /**
     * Reads the two strings in the same order writeToParcel writes them; swapping either side
     * would swap the stream id and the user id.
     */
    public static final Parcelable.Creator<AddUserToStream> CREATOR = new Parcelable.Creator<AddUserToStream>() {

        public AddUserToStream createFromParcel(Parcel source) {
            return new AddUserToStream(source.readString(),
                    source.readString());
        }

        @Override
        public AddUserToStream[] newArray(int size) {
            return new AddUserToStream[size];
        }

    };
    private static final String ADD_USER_PREFIX = "/streams/%s/add_user";
    private String streamId;
    private String userId;

    public AddUserToStream(String streamId, String userId) {
        this.streamId = streamId;
        this.userId = userId;
    }

    @Override
    protected String getParams() {
        // For streamId "12" and userId "7" this gives "user=7", next to the path
        // "/streams/12/add_user" from getApiPath.
        return "user=" + userId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(streamId);
        dest.writeString(userId);
    }

    @Override
    protected String getApiPath() {
        return String.format(ADD_USER_PREFIX, streamId);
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

        } catch (Exception e) {
            log.e(e, "Cannot load data");
        } finally {
            log.d(String.format("Create stream - Elapsed: [%d]",
                    (System.currentTimeMillis() - stime)));
        }
    }

}
