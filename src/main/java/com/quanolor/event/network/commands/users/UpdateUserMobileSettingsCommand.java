/*
 * Sends the user's og_flags value to the server as a JSON POST and writes the previous flags back
 * to local storage when the update does not succeed. The command is Parcelable: both flag values
 * and the optional ResultReceiver travel through a Parcel, and executeOnline or executeOffline
 * then reports a result code to that receiver through sendResult.
 */
package com.quanolor.event.network.commands.users;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.Storage;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserMobileSettingsCommand extends JsonServiceCommand {
    public UpdateUserMobileSettingsCommand(int ogFlags, int oldsOgFlags) {
        this(ogFlags, oldsOgFlags, null);
    }

    /**
     * ogFlags is the value sent to the server; oldsOgFlags is what gets written back through
     * Storage.saveOgFlags if the request throws or the reply is not "ok".
     */
    private int ogFlags;
    private int oldsOgFlags;
    
    public UpdateUserMobileSettingsCommand(int ogFlags, int oldsOgFlags, ResultReceiver result) {
        this.ogFlags = ogFlags;
        this.oldsOgFlags = oldsOgFlags;
        this.result = result;
    }
    
    /**
     * Null when built with the two-argument constructor; it is handed to sendResult as is.
     */
    private final ResultReceiver result;

    @Override
    protected String getApiPath() {
        // The endpoint path is appended directly in executeOnline instead.
        return null;
    }

    @Override
    protected void executeOffline(Context ctx) {
        // Offline, nothing is sent and the stored flags are left unchanged, yet the receiver gets
        // RESULT_OK.
        log.w("%s no offline support yet", getClass().getSimpleName());
        sendResult(result, RESULT_OK);
    }

    @Override
    protected void executeOnline(Context ctx) {
        long stime = System.currentTimeMillis();
        int resultCode = RESULT_OK;
        final Uri.Builder uri = getUriBuilder(ctx);
        uri.appendPath("users").appendPath("mobile_settings");
        String url = uri.build().toString();
        log.d("UpdateUserMobileSettingsCommand: request: %s", url);

        JSONObject eventsRequest = new JSONObject();
        StringEntity entity;
        try {
            // The body carries only the new flags, e.g. {"og_flags":5}; the old value never leaves
            // the device.
            eventsRequest.put("og_flags", this.ogFlags);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            log.d("UpdateUserMobileSettingsCommand: req %s", eventsRequest);
            HttpPost httpPost = new HttpPost(url);
            entity = new StringEntity(eventsRequest.toString(), HTTP.UTF_8);
            entity.setContentType("application/json");
            httpPost.setEntity(entity);
            String response = getResponseAsString(httpPost);
            log.d("UpdateUserMobileSettingsCommand: response %s", response);
            // server rejected the change: restore the previous flags locally
            if (!"ok".equals(response)) Storage.saveOgFlags(ctx, this.oldsOgFlags);
        }
        catch (Exception e) {
            // Any thrown failure (building the request, network, reading the reply) restores the
            // old flags and reports RESULT_EXCEPTION; a reply other than "ok" restores them too
            // but keeps RESULT_OK.
            log.e(e, "UpdateUserMobileSettingsCommand: cannot load mobile settings");
            Storage.saveOgFlags(ctx, this.oldsOgFlags);
            resultCode = RESULT_EXCEPTION;
        } finally {
            log.d("UpdateUserMobileSettingsCommand - Elapsed %s millis [%d]",  (System.currentTimeMillis() - stime), Thread.currentThread().getId());
            // Runs on success and failure alike, so sendResult is called once per online
            // execution.
            sendResult(result, resultCode);
        }
    }
    public static final Parcelable.Creator<UpdateUserMobileSettingsCommand> CREATOR = 
            new Parcelable.Creator<UpdateUserMobileSettingsCommand>() {

                @Override
                public UpdateUserMobileSettingsCommand[] newArray(int size) {
                    return new UpdateUserMobileSettingsCommand[size];
                }

                @Override
                public UpdateUserMobileSettingsCommand createFromParcel(Parcel source) {
                    // Reads in the same order writeToParcel writes: ogFlags, oldsOgFlags, then the
                    // receiver; changing one side alone would swap or misread the two flag values.
                    return new UpdateUserMobileSettingsCommand(
                            source.readInt(),
                            source.readInt(),
                            (ResultReceiver)source.readParcelable(UpdateUserMobileSettingsCommand.class.getClassLoader()));
                }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.ogFlags);
        out.writeInt(this.oldsOgFlags);
        out.writeParcelable(this.result, flags);
        
    }
}
