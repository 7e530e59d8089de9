/*
 * Deletes a stream on the server and, when the server replies with status "ok", removes the
 * matching local stream row and then its member rows. The request is a POST to the URL from
 * getCommandUrl, whose path is "/api/streams/<id>/delete", and the local deletions use the id from
 * the response's "stream" object. Offline execution only logs a warning.
 */
package com.quanolor.event.network.commands.streams;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.GlomperStore;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class DeleteStreamCommand extends JsonServiceCommand {

    public static final Parcelable.Creator<DeleteStreamCommand> CREATOR = new Parcelable.Creator<DeleteStreamCommand>() {

        // The single string read here is the stream id written by writeToParcel.
        public DeleteStreamCommand createFromParcel(Parcel source) {
            return new DeleteStreamCommand(source.readString());
        }

        @Override
        public DeleteStreamCommand[] newArray(int size) {
            return new DeleteStreamCommand[size];
        }

    };
    private static final String DELETE_PREFIX = "/api/streams/%s/delete";
    private String streamId;

    public DeleteStreamCommand(String streamId) {
        this.streamId = streamId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(streamId);
    }

    @Override
    protected String getApiPath() {
        // For streamId "12" this gives "/api/streams/12/delete".
        return String.format(DELETE_PREFIX, streamId);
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

            if (json.getString("status").equalsIgnoreCase("ok")) {

                ContentResolver resolver = context.getContentResolver();
                Uri streamUri = Uri.withAppendedPath(GlomperStore.CONTENT_URI,
                        "stream");
                JSONObject stream = json.getJSONObject("stream");
                // This local shadows the field, so the rows removed are the ones keyed by the
                // server's id, not the id this command was built with.
                String streamId = stream.getString("id");

                // The delete targets only this stream's row via its id in the "stream" URI;
                // members are removed only if that call reports at least one deleted row.
                if (resolver.delete(Uri.withAppendedPath(streamUri, streamId), null, null) > 0) {

                    Uri streamUsersUri = Uri.withAppendedPath(
                            GlomperStore.CONTENT_URI,
                            "stream_users/" + streamId);
                    // Member rows are addressed by putting the stream id in the "stream_users"
                    // path rather than by a selection argument.
                    resolver.delete(streamUsersUri, null, null);

                }
            }
        } catch (Exception e) {
            // Errors are only logged, so callers get no signal that local rows were left in place.
            log.e(e, "Cannot load data");
        } finally {
            log.d(String.format("Delete stream - Elapsed: [%d]",
                    (System.currentTimeMillis() - stime)));
        }
    }
}
