/*
 * Stand-in for android.net.http.AndroidHttpClient, which left the Android SDK in API 23: the
 * members the app calls, handing the requests on to Apache httpclient 4.5. The client is
 * thread-safe (a pooled connection manager), leaves gzip to the caller (modifyRequestToAcceptGzipResponse
 * asks for it, getUngzippedContent unpacks it), and reads each response body into memory so its
 * connection goes back to the pool even when a caller never consumes the entity.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public final class AndroidHttpClient {

	private static final int TIMEOUT_MILLIS = 60 * 1000;
	private static final int MAX_CONNECTIONS = 32;

	private final CloseableHttpClient client;

	private AndroidHttpClient(String userAgent) {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS)
				.setSocketTimeout(TIMEOUT_MILLIS).setConnectionRequestTimeout(TIMEOUT_MILLIS).build();
		client = HttpClients.custom().setUserAgent(userAgent).disableContentCompression()
				.setDefaultRequestConfig(config).setMaxConnTotal(MAX_CONNECTIONS)
				.setMaxConnPerRoute(MAX_CONNECTIONS).build();
	}

	/** A new client sending the given User-Agent (none when null). */
	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	/** Sends the request; the returned response holds its whole body in memory. */
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		CloseableHttpResponse response = client.execute(request);
		try {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				response.setEntity(new BufferedHttpEntity(entity));
				EntityUtils.consume(entity);
			}
		} finally {
			response.close();
		}
		return response;
	}

	/** Asks the server for a gzip-compressed body. */
	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}

	/** The entity's content, unpacked when its Content-Encoding is gzip. */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream content = entity.getContent();
		if (content == null) {
			return null;
		}
		Header encoding = entity.getContentEncoding();
		if (encoding != null && encoding.getValue() != null
				&& encoding.getValue().toLowerCase(java.util.Locale.US).contains("gzip")) {
			return new GZIPInputStream(content);
		}
		return content;
	}
}
