/*
 * Fetches the user's mobile settings from the server, saves the og_flags integer through Storage,
 * and announces the change on a URI derived from this class. executeOnline requests
 * users/mobile_settings. A response without og_flags, or any network error, yields
 * RESULT_EXCEPTION and no notification. The receiver always gets one result from the finally
 * block, and offline it gets RESULT_OK with nothing stored.
 */
package com.quanolor.event.network.commands.users;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.Storage;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserMobileSettingsCommand extends JsonServiceCommand {

    /**
     * Public so observers can register for it. notifyChange is sent on it only after the flags
     * have been saved.
     */
    public static final Uri URI_NOTIFY = buildNotifyUri(GetUserMobileSettingsCommand.class);

    private final ResultReceiver result;

    /**
     * The command still runs without a receiver, and the result code is handed to sendResult with
     * a null receiver.
     */
    public GetUserMobileSettingsCommand() {
        this(null);
    }

    public GetUserMobileSettingsCommand(ResultReceiver result) {
        this.result = result;
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", getClass().getSimpleName());
        sendResult(result, RESULT_OK);
    }

    @Override
    protected void executeOnline(Context context) {
        long stime = System.currentTimeMillis();
        int result = RESULT_OK;

        Uri.Builder builder = getUriBuilder(context);
        builder.appendPath("users").appendPath(
                "mobile_settings");

        String url = builder.build().toString();
        log.d("GetUserMobileSettingsCommand: request: %s", url);
        try {
            JSONObject response = getJsonObject(new HttpGet(url));
            log.d("GetUserMobileSettingsCommand: response %s", response);
            // getInt throws when og_flags is missing or not numeric, which skips both the save and
            // the notification.
            int ogFlags = response.getInt("og_flags");
            saveSettings(context, ogFlags);
            // notify that settings are updated.
            context.getContentResolver().notifyChange(URI_NOTIFY, null);
        } catch (Exception e) {
            log.e(e, "GetUserMobileSettingsCommand: cannot load mobile settings");
            result = RESULT_EXCEPTION;
        } finally {
            log.d("GetUserMobileSettingsCommand - Elapsed %s millis [%d]",
                    (System.currentTimeMillis() - stime), Thread.currentThread().getId());
            sendResult(this.result, result);
        }
    }

    private void saveSettings(Context context, int setting) throws JSONException {
        Storage.saveOgFlags(context, setting);
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the receiver is parcelled, since the command holds no other state.
        out.writeParcelable(result, flags);
    }

    public static final Parcelable.Creator<GetUserMobileSettingsCommand> CREATOR = new Parcelable.Creator<GetUserMobileSettingsCommand>() {
        @Override
        public GetUserMobileSettingsCommand[] newArray(int size) {
            return new GetUserMobileSettingsCommand[size];
        }

        @Override
        public GetUserMobileSettingsCommand createFromParcel(Parcel source) {

            return new GetUserMobileSettingsCommand(
                    (ResultReceiver) source.readParcelable(GetUserMobileSettingsCommand.class
                            .getClassLoader()));
        }
    };
}
