/*
 * Stand-in for the app's own backend server: one HTTP request as the backend replacement's handlers
 * see it (method, path segments, query parameters, body, the server's own base URL).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

final class Call {
	final String method;
	final String[] path;
	final Map<String, String> params;
	final byte[] body;
	final String contentType;
	/** "http://host:port" as the client addressed this server; absolute URLs it hands out start with it. */
	final String base;
	final String authorization;

	Call(String method, String[] path, Map<String, String> params, byte[] body, String contentType,
			String base, String authorization) {
		this.method = method;
		this.path = path;
		this.params = params;
		this.body = body;
		this.contentType = contentType;
		this.base = base;
		this.authorization = authorization;
	}

	String param(String name) {
		return params.get(name);
	}

	long longParam(String name, long def) {
		String v = params.get(name);
		if (v == null || v.isEmpty()) {
			return def;
		}
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			throw new ApiException(400, "parameter " + name + " is not a number");
		}
	}

	Double doubleParam(String name) {
		String v = params.get(name);
		if (v == null || v.isEmpty()) {
			return null;
		}
		try {
			return Double.valueOf(v.trim());
		} catch (NumberFormatException e) {
			throw new ApiException(400, "parameter " + name + " is not a number");
		}
	}

	boolean isPost() {
		return "POST".equals(method);
	}

	String bodyText() {
		return body == null ? "" : new String(body, StandardCharsets.UTF_8);
	}

	JsonObject jsonBody() {
		try {
			JsonElement e = JsonParser.parseString(bodyText());
			if (e.isJsonObject()) {
				return e.getAsJsonObject();
			}
		} catch (RuntimeException e) {
			// answered below
		}
		throw new ApiException(400, "the body is not a JSON object");
	}

	/** Raised by a handler to answer with an HTTP error status and the envelope's meta code. */
	static final class ApiException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		ApiException(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
