/*
 * Searches the server for users matching a name fragment and caches the results in the local users
 * table. executeOnline requests users/find with the fragment as the search parameter. It converts
 * the JSON array to ContentValues stamped with the request start time, bulk-inserts them through
 * URI_USERS_NO_NOTIFY, then sends one change notification on URI_USERS. The receiver gets exactly
 * one result from the finally block, either RESULT_OK or RESULT_EXCEPTION. Offline, the receiver
 * gets RESULT_OK and no data is touched.
 */
package com.quanolor.event.network.commands.users;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;

import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;

public class FindGlomperUsersCommand extends JsonServiceCommand {
    
    /**
     * Rows are written through this URI, and observers are then notified once through URI_USERS
     * after the whole batch.
     */
    private static final Uri URI_USERS_NO_NOTIFY = GlomperStore.noNotifyUriTryToUpdate("users/user");
    private static final Uri URI_USERS = GlomperStore.contentUri("users/user");
    
    private String namePart;
    private ResultReceiver receiver;

    public FindGlomperUsersCommand(String namePart, ResultReceiver receiver) {
        this.namePart = namePart;
        this.receiver = receiver;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(namePart);
        dest.writeParcelable(receiver, flags);
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    @Override
    protected void executeOnline(Context context) {
        // The start time serves both the elapsed-time log and the timestamp passed to
        // buildUserContentValues, so all rows from one search share it.
        long stime = System.currentTimeMillis();
        int result = RESULT_OK;
        
        try {
            Uri.Builder builder = getUriBuilder(context);
            builder.appendPath("users");
            builder.appendPath("find");
            builder.appendQueryParameter("search", namePart);
            
            String url = builder.build().toString();
            log.d("Request to %s", url);
            JSONArray jsonArray = getJsonArray(new HttpGet(url));
            log.d("JSON response: %s", jsonArray);
            List<ContentValues> users = JsonParserHelper.buildUserContentValues(jsonArray, stime);
            // An empty result skips both the insert and the notification, and rows cached by
            // earlier searches stay in place.
            if (users.size() > 0) {
                context.getContentResolver().bulkInsert(URI_USERS_NO_NOTIFY, 
                        users.toArray(new ContentValues[users.size()]));
                context.getContentResolver().notifyChange(URI_USERS, null);
            }
            
        } catch (Exception e) {
            log.e(e, "Cannot load data");
            result = RESULT_EXCEPTION;
        } finally {
            log.d("Elapsed %s millis [%d]", (System.currentTimeMillis() - stime), Thread.currentThread().getId());
            
            sendResult(receiver, result);
        }
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", getClass().getSimpleName());
        sendResult(receiver, RESULT_OK);
    }

    public static final Parcelable.Creator<FindGlomperUsersCommand> CREATOR
            = new Parcelable.Creator<FindGlomperUsersCommand>() {
        public FindGlomperUsersCommand[] newArray(int size) {
            return new FindGlomperUsersCommand[size];
        }

        // Reads the search text and then the receiver, matching the order in writeToParcel.
        public FindGlomperUsersCommand createFromParcel(Parcel in) {
            return new FindGlomperUsersCommand(in.readString(), (ResultReceiver) in
                    .readParcelable(FindGlomperUsersCommand.class.getClassLoader()));
        }
    };
}
