/*
 * Fetches server suggestions for the object of a status post, matching a search pattern, and hands
 * them back to a ResultReceiver as parallel arrays in a Bundle. The constructor stores the post
 * kind, search text and receiver. executeOnline builds the request URL through getRequestUrl and
 * getEntityType, POSTs it and parses the JSON array with parseResponse into an EntitiesData. It
 * then always reports a result code to the receiver. The same three fields are written to and read
 * back from a Parcel, so the command can be passed between components.
 */
package com.quanolor.event.network.commands.post;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;

import java.util.Arrays;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPostStatusEntityCommand extends JsonServiceCommand {

    /**
     * Prefix for every log line from this command.
     */
    private static final String CMD = GetPostStatusEntityCommand.class
            .getSimpleName();

    public static final int MIN_SEARCH_TEXT_LENGTH = 4;

    /**
     * Bundle keys for the result; the three arrays share one index, so position i in each
     * describes the same suggestion.
     */
    public static final String ENTITY_ID_KEY = "entity_id_key";
    public static final String ENTITY_STRING_KEY = "entity_string_key";
    public static final String ENTITY_SUBTITLE_KEY = "entity_subtitle_key";

    /**
     * These three fields are the whole parcelled state; writeToParcel and CREATOR must keep them
     * in the same order.
     */
    private final int kindId;
    private final String entitySearchText;
    private final ResultReceiver receiver;

    public GetPostStatusEntityCommand(int kindId, String entitySearchText,
            ResultReceiver receiver) {
        super();
        this.receiver = receiver;
        this.kindId = kindId;
        this.entitySearchText = entitySearchText;
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    /**
     * Example: kindId 15 and text "cafe" give a URL ending in
     * posts/suggest_action_object?type=1&pattern=cafe, with the search text added as a query
     * parameter.
     */
    protected String getRequestUrl(Context context) {
        final Uri.Builder params = getUriBuilder(context);
        params.appendPath("posts");
        params.appendPath("suggest_action_object");
        params.appendQueryParameter("type", String.valueOf(getEntityType(kindId)));
        params.appendQueryParameter("pattern", entitySearchText);
        return params.build().toString();
    }

    // Maps the post kind to the entity type expected by the server
    private int getEntityType(int kindId) {
        // Kinds other than 15, 13 and 18 keep the default 0; for example kindId 13 yields type 4.
        int entityType = 0;
        switch (kindId) {
            case 15:
                entityType = 1;
                break;
            case 13:
                entityType = 4;
            break;
            case 18:
                entityType = 2;
                break;
        }
        return entityType;
    }

    @Override
    protected void executeOnline(Context context) {
        // Set only after parseResponse returns, so a failure partway through parsing leaves it
        // null and the receiver gets an empty bundle.
        EntitiesData entitiesData = null;
        final long stime = System.currentTimeMillis();

        int resultCode = RESULT_OK;
        try {
            String reqUrl = getRequestUrl(context);
            log.d("%s Request to %s", CMD, reqUrl);
            // The parameters travel only in the URL; no body is set on this HttpPost.
            JSONArray response = getJsonArray(new HttpPost(reqUrl));
            log.d("%s JSON response: %s", CMD, response);
            entitiesData = parseResponse(response);
            log.d("%s JSON parsed response: %s", CMD, entitiesData);

        } catch (Exception e) {
            resultCode = RESULT_EXCEPTION;
            log.e(e, "%s Cannot load data", CMD);
        } finally {
            // Running in finally means the receiver gets exactly one result whether the request
            // succeeded or threw, and on failure only the result code tells it so.
            final Bundle retBundle = new Bundle();
            if (entitiesData != null) { 
                retBundle.putLongArray(ENTITY_ID_KEY, entitiesData.entityIds);
                retBundle.putStringArray(ENTITY_STRING_KEY, entitiesData.entityStrings);
                retBundle.putStringArray(ENTITY_SUBTITLE_KEY, entitiesData.entitySubtitles);
            }
            sendResult(receiver, resultCode, retBundle);
            // Elapsed time covers URL building, the request, parsing and sending the result.
            log.d(String.format("%s - Elapsed: [%d]", CMD,
                    (System.currentTimeMillis() - stime)));
        }
    }

    /**
     * Each element must have "action_object_id" and "string", or getLong or getString throws and
     * the whole response is dropped; "subtitle" is optional and stays null when absent. An empty
     * array gives three zero-length arrays.
     */
    private EntitiesData parseResponse(JSONArray response) throws JSONException {
        int len = response.length();
        EntitiesData entitiesData = new EntitiesData(len);
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = response.getJSONObject(i);
            entitiesData.entityIds[i] = jsonObject.getLong("action_object_id");
            entitiesData.entityStrings[i] = jsonObject.getString("string");
            entitiesData.entitySubtitles[i] = jsonObject.optString("subtitle", null);
        }
        return entitiesData;
    }

    @Override
    protected void executeOffline(Context context) {
        // Offline, no lookup happens; the receiver gets RESULT_OK with no suggestion arrays.
        log.w("%s %s no offline support yet", CMD, this.getClass()
                .getSimpleName());
        sendResult(receiver, RESULT_OK);
    }

    // PARCELABLE BEGIN

    public static final Parcelable.Creator<GetPostStatusEntityCommand> CREATOR = new Parcelable.Creator<GetPostStatusEntityCommand>() {
        public GetPostStatusEntityCommand createFromParcel(Parcel in) {
            // Reads int, string, then receiver, matching the order used by writeToParcel.
            return new GetPostStatusEntityCommand(in.readInt(), in.readString(),
                    (ResultReceiver) in
                            .readParcelable(GetPostStatusEntityCommand.class
                                    .getClassLoader()));
        }

        public GetPostStatusEntityCommand[] newArray(int size) {
            return new GetPostStatusEntityCommand[size];
        }
    };

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(kindId);
        out.writeString(entitySearchText);
        out.writeParcelable(receiver, flags);
    }

    // PARCELABLE END

    private class EntitiesData   {

        /**
         * All three arrays are allocated with the same length in the constructor and filled at the
         * same index by parseResponse.
         */
        private long[] entityIds;
        private String[] entityStrings;
        private String[] entitySubtitles;

        public EntitiesData(int len) {
            entityIds = new long[len];
            entityStrings = new String[len];
            entitySubtitles = new String[len];
        }

        @Override
        public String toString() {
            return new StringBuilder() .append(Arrays.toString(entityIds))
                                       .append(" ") 
                                       .append(Arrays.toString(entityStrings))
                                       .append(" ") 
                                       .append(Arrays.toString(entitySubtitles))
                                       .toString();
        }
    }
}
