/*
 * Base for server commands. execute first runs ServiceCommand's own step, then picks executeOnline
 * or executeOffline by hasNetworkConnection. Subclasses build request addresses with
 * getCommandUrl, which joins host, API root, getApiPath and a query of token plus getParams, or
 * with getUriBuilder when they add parameters themselves. They read response bodies through
 * toString, and every command shares the static client.
 */
package com.quanolor.event.network;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.Glomper;
import com.quanolor.event.GlomperAppConstants;
import com.quanolor.event.network.commands.defs.GeneralDef;
import com.quanolor.event.store.Storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

/**
 * A command that talks to the server over HTTP: runs executeOnline with a network connection and
 * executeOffline without one. URLs start at the API root, host_url + "/api", and carry the stored
 * access token.
 */
public abstract class HttpServiceCommand extends ServiceCommand {

	/**
	 * One client for every command: commands are Parcelable and rebuilt from their parcel, so the
	 * client cannot belong to an instance.
	 */
	protected static final AndroidHttpClient http = AndroidHttpClient.newInstance(Glomper.USER_AGENT);

	/**
	 * Appended to the application's host to form the base of every request.
	 */
	private static final String API_ROOT = "/api";

	@Override
	protected void execute(Context context) {
		// The parent's execute step runs before the connectivity check, for both the online and
		// the offline branch.
		super.execute(context);
		if (hasNetworkConnection(context)) {
			executeOnline(context);
		} else {
			executeOffline(context);
		}
	}

	protected abstract void executeOnline(Context context);

	protected abstract void executeOffline(Context context);

	/**
	 * Path below the API root used by getCommandUrl, e.g. "/events/create"; null for commands that
	 * build their URL with getUriBuilder.
	 */
	protected abstract String getApiPath();

	/**
	 * Already URL-encoded query ("k=v&k2=v2") that getCommandUrl appends; empty by default.
	 */
	protected String getParams() {
		return "";
	}

	/**
	 * A new builder on the API root, with the stored access token as the access_token query
	 * parameter when there is one.
	 */
	protected Uri.Builder getUriBuilder(Context context) {
		final Uri.Builder builder = Uri.parse(EventsApplication.getApplication().getHost() + API_ROOT).buildUpon();
		final String token = Storage.getTokenFromPreference(context);
		if (!TextUtils.isEmpty(token)) {
			builder.appendQueryParameter(GeneralDef.ACCESS_TOKEN, token);
		}
		return builder;
	}

	/**
	 * The absolute URL of this command: API root + getApiPath() + the token and getParams() as the
	 * query.
	 */
	protected String getCommandUrl(Context context) {
		final Uri root = getUriBuilder(context).build();
		final StringBuilder url = new StringBuilder(root.buildUpon().clearQuery().build().toString());
		final String apiPath = getApiPath();
		if (apiPath != null) {
			url.append(apiPath);
		}
		final String query = root.getEncodedQuery();
		final String params = getParams();
		// Without a token, getParams begins the query with '?' itself.
		char separator = '?';
		if (!TextUtils.isEmpty(query)) {
			url.append(separator).append(query);
			separator = '&';
		}
		if (!TextUtils.isEmpty(params)) {
			url.append(separator).append(params);
		}
		return url.toString();
	}

	/**
	 * The whole body as text, un-gzipped when the server compressed it. The entity is left for the
	 * caller to consume.
	 */
	protected String toString(HttpEntity entity) throws IOException {
		final InputStream in = AndroidHttpClient.getUngzippedContent(entity);
		// No content becomes an empty string and not an error.
		if (in == null) {
			return "";
		}
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The bytes are decoded only once everything has been read, so a multibyte character
			// split across two buffer reads is not broken.
			return out.toString(GlomperAppConstants.DEFAULT_ENCODING);
		} finally {
			in.close();
		}
	}
}
