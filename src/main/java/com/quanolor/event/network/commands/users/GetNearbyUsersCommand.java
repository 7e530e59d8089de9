/*
 * Fetches users near a location and merges them into the local users table while maintaining a
 * _nearby marker column. executeOnline requests users/nearby, adding latitude and longitude only
 * when a Location was given. If the response is non-empty, it shifts the marker on previously
 * marked rows, bulk-inserts the new rows, clears the marker on rows still above 1, and notifies
 * observers of the users URI once. The parcel form writes a presence flag before the optional
 * Location.
 */
package com.quanolor.event.network.commands.users;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetNearbyUsersCommand extends JsonServiceCommand {

    private static final Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI,
            "users/user");
    /**
     * The same users URI with a skipnotify fragment and tryToUpdate=1. All writes in executeOnline
     * use it, while the plain URI_USERS is used only for the final notifyChange.
     */
    private static final Uri URI_USERS_NO_NOTIFY = URI_USERS.buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();

    private final Location location;
    private final ResultReceiver result;

    public GetNearbyUsersCommand(Location location) {
        this(location, null);
    }

    public GetNearbyUsersCommand(Location location, ResultReceiver result) {
        this.location = location;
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
        // This local result code shadows the receiver field of the same name. The finally block
        // passes this.result as the receiver and result as the code.
        int result = RESULT_OK;

        try {
            Uri.Builder builder = getUriBuilder(context);
            builder.appendPath("users");
            builder.appendPath("nearby");
            // With no location, the request goes out without coordinates rather than failing.
            if (location != null) {
                builder.appendQueryParameter("latitude",
                        Double.toString(location.getLatitude()));
                builder.appendQueryParameter("longitude",
                        Double.toString(location.getLongitude()));
            }
            String url = builder.build().toString();
            log.d("Request to %s", url);
            JSONArray jsonArray = getJsonArray(new HttpGet(url));
            log.d("JSON response: %s", jsonArray);

            long sstime = System.currentTimeMillis();

            int length = jsonArray.length();
            ContentResolver resolver = context.getContentResolver();
            ContentValues[] list = new ContentValues[length];

            // The shift runs only when the server returned users, so an empty response leaves
            // every existing _nearby value untouched.
            if (length > 0) {
                // shift the nearby marker of users marked before
                ContentValues values = new ContentValues(1);
                values.put("_nearby", "_nearby+1");
                resolver.update(URI_USERS_NO_NOTIFY, values, "_nearby>0", null);
            }
            
            for (int i = 0; i < length; i++) {
                JSONObject jsonData = jsonArray.getJSONObject(i);
                // Rows are stamped with the inherited timestamp field, not with stime.
                list[i] = JsonParserHelper.buildUserContentValues(jsonData, timestamp);
            }

            // The order is fixed: shift, then insert, then reset. The reset must follow bulkInsert
            // so it applies to the rows as the insert left them.
            if (length > 0) {
                resolver.bulkInsert(URI_USERS_NO_NOTIFY,  list);
                
                // reset the marker of users still above 1
                ContentValues values = new ContentValues(1);
                values.put("_nearby", 0);
                resolver.update(URI_USERS_NO_NOTIFY, values, "_nearby>1", null);
                
                // One notification covers all three writes and is sent only after the reset, so
                // observers are not told about the intermediate shifted markers.
                resolver.notifyChange(URI_USERS, null);
            }

            log.d("Updated %d places in %d millis", jsonArray.length(),
                    (System.currentTimeMillis() - sstime));

        } catch (Exception e) {
            log.e(e, "Cannot load data");
            result = RESULT_EXCEPTION;
        } finally {
            log.d("Elapsed %s millis [%d]", (System.currentTimeMillis() - stime),
                    Thread.currentThread().getId());
            sendResult(this.result, result);
        }
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The 1/0 flag comes before the Location so createFromParcel knows whether to read one.
        // The receiver is always written last.
        out.writeInt(location != null ? 1 : 0);
        if (location != null) {
            location.writeToParcel(out, flags);
        }
        out.writeParcelable(result, flags);
    }

    public static final Parcelable.Creator<GetNearbyUsersCommand> CREATOR = new Parcelable.Creator<GetNearbyUsersCommand>() {
        @Override
        public GetNearbyUsersCommand[] newArray(int size) {
            return new GetNearbyUsersCommand[size];
        }

        @Override
        public GetNearbyUsersCommand createFromParcel(Parcel source) {

            // Any positive flag means a Location follows. It must be read before the receiver to
            // keep the stream aligned.
            int hasLocation = source.readInt();
            return new GetNearbyUsersCommand((hasLocation > 0) ? Location.CREATOR
                    .createFromParcel(source) : null,
                    (ResultReceiver) source.readParcelable(GetNearbyUsersCommand.class
                            .getClassLoader()));
        }
    };
}
