/*
 * Tells the server that notifications are read up to a given id by sending one GET request to
 * notifications/mark_read, with that id as last_read_id. The response is only logged, and any
 * exception is caught and logged. Callers such as the notifications fetch are therefore never
 * interrupted by it, and no result is reported to anyone.
 */
package com.quanolor.event.network.commands.notification;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;

import org.apache.http.client.methods.HttpGet;

public class ReadNotificationCommand extends JsonServiceCommand {
    public static final Parcelable.Creator<ReadNotificationCommand> CREATOR = new Parcelable.Creator<ReadNotificationCommand>() {
        @Override
        public ReadNotificationCommand[] newArray(int size) {
            return new ReadNotificationCommand[size];
        }

        @Override
        public ReadNotificationCommand createFromParcel(Parcel source) {
            return new ReadNotificationCommand(source.readLong());
        }
    };
    /**
     * The only state; it is written to and read from a Parcel as a single long, so writeToParcel
     * and CREATOR must keep matching.
     */
    private long notifyId;

    public ReadNotificationCommand(long lastNotifyId) {
        notifyId = lastNotifyId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(notifyId);
    }

    @Override
    protected void executeOnline(Context context) {
        Uri.Builder builder = getUriBuilder(context).appendPath("notifications");
        builder.appendPath("mark_read");
        builder.appendQueryParameter("last_read_id", String.valueOf(notifyId));
        String uri = builder.toString();

        log.d("%s req = %s", ReadNotificationCommand.this.getClass().getSimpleName(), uri);
        try {
            String response = getResponseAsString(new HttpGet(uri));

            log.d("%s resp = %s", ReadNotificationCommand.this.getClass().getSimpleName(), response);
        } catch (Exception e) {
            log.e(e, "%s: cannot fetch data", ReadNotificationCommand.this.getClass().getSimpleName());
        }
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", this.getClass().getSimpleName());
    }

    @Override
    protected String getApiPath() {
        return null;
    }
}
