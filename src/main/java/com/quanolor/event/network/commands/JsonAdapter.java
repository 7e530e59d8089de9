/*
 * Base class for adapters that map server JSON to row data. Each subclass converts both an array
 * and a single object into a Values subclass, and both date helpers delegate to a JsonDateParser
 * owned by the adapter instance.
 */
package com.quanolor.event.network.commands;

import com.quanolor.event.GlomperLogger;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonAdapter {
    protected static final GlomperLogger log = GlomperLogger.getLogger();
    protected final JsonDateParser jsonDateParser = new JsonDateParser();

    public abstract Values toContentValues(JSONArray json) throws JSONException;

    public abstract Values toContentValues(JSONObject json) throws JSONException;

    protected Date parseJsonDate(final String jsonFormattedDate) {
        return jsonDateParser.parseJsonDate(jsonFormattedDate);
    }

    protected long parseJsonDateAsLong(final String jsonFormattedDate) {
        return jsonDateParser.parseJsonDateAsLong(jsonFormattedDate);
    }

    /**
     * Empty base type that concrete adapters extend with their own row fields.
     */
    public static class Values {
    }
}
