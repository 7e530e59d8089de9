package com.quanolor.event.network;

import android.net.http.AndroidHttpClient;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.Utils;
import com.quanolor.event.network.commands.JsonDateParser;
import com.quanolor.event.store.Storage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A base class for commands that talk to the server in JSON.
 */
public abstract class JsonServiceCommand extends HttpServiceCommand {
    /**
     * Base for JSON commands; every request path adds the stored location, gzip acceptance and,
     * when jsonRequest is set, JSON headers.
     */
    private static final boolean gzip = true;

    protected static final JSONObject EMPTY = new JSONObject();
    protected static final JSONArray EMPTY_ARRAY = new JSONArray();

    /**
     * Wall-clock time just before the latest request was sent.
     */
    protected long timestamp;

    private JsonDateParser jsonDateParser = new JsonDateParser();
    private boolean jsonRequest = true;

    protected void setJsonRequest(boolean flag) {
        jsonRequest = flag;
    }

    protected boolean isJsonRequest() {
        return jsonRequest;
    }

    /**
     * A POST carrying the parameters as a UTF-8 form body, so they stay out of the URL and its
     * logs. The JSON headers are turned off for this command, so the body keeps its own form
     * content type.
     */
    protected HttpPost formPost(String uri, List<NameValuePair> params) throws UnsupportedEncodingException {
        HttpPost post = new HttpPost(uri);
        post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        setJsonRequest(false);
        return post;
    }

    protected Date parseJsonDate(final String value) {
        return jsonDateParser.parseJsonDate(value);
    }

    protected String formatJsonDate(final long value) {
        return jsonDateParser.formatJsonDate(value);
    }

    /**
     * Turns malformed JSON into an unchecked exception so callers need not declare JSONException.
     */
    protected static JSONObject parseJsonObject(final String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    protected static JSONArray parseJsonArray(final String array) {
        try {
            return new JSONArray(array);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Execute a request against the server, returning the "response" object
     *
     * @param request The request to make
     * @return The "response" object of the JSON package
     */
    protected JSONObject getJsonObject(final HttpUriRequest request) throws IOException, ParseException, JSONException {
    	addGeoData(request);
        if (gzip) AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
        if (jsonRequest){
            request.setHeader("Content-Type", "application/json;charset=UTF-8");
            request.setHeader("Accept", "application/json");
        }
        // Recorded before execute so it marks request time, not response time.
        timestamp = System.currentTimeMillis();
        return getJsonObject(http.execute(request));
    }

    protected String getResponseAsString(final HttpUriRequest request) throws IOException, ParseException, JSONException {
        addGeoData(request);
        if (gzip) AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
        if (jsonRequest){
            request.setHeader("Content-Type", "application/json;charset=UTF-8");
            request.setHeader("Accept", "application/json");
        }
        timestamp = System.currentTimeMillis();
        return getResponseAsString(http.execute(request));
    }

	// Adds the stored location as latitude/longitude parameters to GET requests
	private void addGeoData(HttpUriRequest request) {
		// Only exact HttpGet instances get the location; subclasses and other methods are left as
		// they are.
		if (request!=null&&request.getClass()==HttpGet.class){
			double lat = Storage.getMyLat(EventsApplication.getApplication().getApplicationContext());
			double lon = Storage.getMyLon(EventsApplication.getApplication().getApplicationContext());
			// A stored 0,0 is treated as no location and is not sent.
			if (lat != 0 || lon != 0){
				HttpGet get = (HttpGet)request;
		        URI uri = get.getURI();
		        String geo = "latitude=" + Utils.toString(lat) + "&longitude=" + Utils.toString(lon);
		        get.setURI(URI.create(uri.toString() + (uri.getRawQuery() == null ? "?" : "&") + geo));
			}
		}
	}

    /**
     * Returns 0 when meta is missing or has no code, which is then logged as a non-200 response.
     */
    private int getMetaResponseCode(JSONObject meta) {
		int code = 0;

		if (meta != null) {
			code = meta.optInt("code");
		}

		return code;
	}

	/**
     * Get a JSONObject for the response entity, and parse the "meta"
     * information
     *
     * @param response The response
     *
     * @return The "response" object of the JSON package
     */
    protected JSONObject getJsonObject(final HttpResponse response) throws IOException, ParseException, JSONException {
        // Checked before and after parsing, so a command cancelled mid-request throws instead of
        // returning data.
        checkExecutorId();

        // A non-200 status or missing body returns this shared empty object rather than null.
        JSONObject json = EMPTY;
        final StatusLine status = response.getStatusLine();

        if (HttpStatus.SC_OK == status.getStatusCode()) {
            final HttpEntity entity = response.getEntity();

            if (entity != null) {

                json = new JSONObject(toString(entity));

                // Check the HTTP status in the response body
                if (HttpStatus.SC_OK != getMetaResponseCode(json.optJSONObject("meta"))) {
                    log.w("Server response meta: %d", json.optInt("meta"));

                }

                // Throws JSONException if the body has no "response" object.
                json = json.getJSONObject("response");

                entity.consumeContent();
            }
        } else {
            log.e("Server response: %d %s", status.getStatusCode(), status.getReasonPhrase());
            EntityUtils.consume(response.getEntity());
        }

        checkExecutorId();

        return json;
    }
    
    /**
     * Get the "response" value of the response entity as a string, and parse the "meta"
     * information
     *
     * @param response The response
     *
     * @return The "response" value of the JSON package
     */
    protected String getResponseAsString(final HttpResponse response) throws IOException, ParseException, JSONException {
        checkExecutorId();

        // Unlike the object and array variants, this returns null on a non-200 status or missing
        // body.
        String resp = null;
        final StatusLine status = response.getStatusLine();

        if (HttpStatus.SC_OK == status.getStatusCode()) {
            final HttpEntity entity = response.getEntity();

            if (entity != null) {

                JSONObject json = new JSONObject(toString(entity));

                // Check the HTTP status in the response body
                if (HttpStatus.SC_OK != getMetaResponseCode(json.optJSONObject("meta"))) {
                    log.w("Server response meta: %d", json.optInt("meta"));

                }

                resp = json.getString("response");

                entity.consumeContent();
            }
        } else {
            log.e("Server response: %d %s", status.getStatusCode(), status.getReasonPhrase());
            EntityUtils.consume(response.getEntity());
        }

        checkExecutorId();

        return resp;
    }

    /**
     * Execute a request against the server, returning the "response" array
     *
     * @param request The request to make
     * @return The "response" array of the JSON package
     */
    protected JSONArray getJsonArray(final HttpUriRequest request) throws IOException, ParseException, JSONException 
    {
    	addGeoData(request);
        if (gzip) AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
        if (jsonRequest){
            request.setHeader("Content-Type", "application/json;charset=UTF-8");
            request.setHeader("Accept", "application/json");
        }
        timestamp = System.currentTimeMillis();
        return getJsonArray(http.execute(request));
    }

    /**
     * Get a JSONArray for the response entity and parse the "meta" information
     *
     * @param response The response
     *
     * @return The "response" array of the JSON package
     */
    protected JSONArray getJsonArray(final HttpResponse response) throws IOException, ParseException, JSONException {
        checkExecutorId();

        // A non-200 status or missing body returns this shared empty array.
        JSONArray json = EMPTY_ARRAY;
        final StatusLine status = response.getStatusLine();

        if (HttpStatus.SC_OK == status.getStatusCode()) {
            final HttpEntity entity = response.getEntity();

            if (entity != null) {

                JSONObject jrsp = new JSONObject(toString(entity));
                // Check the HTTP status in the response body
                if (HttpStatus.SC_OK != getMetaResponseCode(jrsp.optJSONObject("meta"))) {
                    log.w("Server response meta: %d", jrsp.optInt("meta"));
                }

                json = jrsp.getJSONArray("response");

				entity.consumeContent();
			}
        } else {
            log.e("Server response: %d %s", status.getStatusCode(), status.getReasonPhrase());
            EntityUtils.consume(response.getEntity());
        }

        checkExecutorId();

        return json;
    }

}
