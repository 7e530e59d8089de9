/*
 * Stand-in for the app's own backend server (host_url, http://127.0.0.1:8089): a plain Java program
 * on the JDK's HTTP server, with its data in memory. It serves the JSON API under /api (see
 * backend.Backend), the uploaded photos, avatars, preset event covers and resized images, the few
 * web pages the app links to (account activation, password reset, shared posts, Twitter callback)
 * and, under /twitter/, the Twitter calls twitter4j makes (backend.TwitterApi).
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer [-Dexec.args=PORT]
 * In tests: BackendServer server = BackendServer.start(8089, waitMillis); ... server.stop();
 */
package backend;

import backend.Call.ApiException;
import backend.Model.Photo;
import backend.Model.Post;
import backend.Model.User;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BackendServer {

	public static final int DEFAULT_PORT = 8089;
	private static final Logger LOG = Logger.getLogger(BackendServer.class.getName());

	private final HttpServer http;
	private final ExecutorService pool;
	private final Backend backend = new Backend();
	private final TwitterApi twitter = new TwitterApi();
	private final Map<String, byte[]> resized = new HashMap<>();
	private final Map<String, Long> passwordResets = new HashMap<>();

	private BackendServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newFixedThreadPool(4);
		http.setExecutor(pool);
		http.createContext("/", this::serve);
	}

	/** Starts a server with empty data on 127.0.0.1:port. */
	public static BackendServer start(int port) throws IOException {
		BackendServer s = new BackendServer(port);
		s.http.start();
		LOG.info("Backend replacement listening on http://127.0.0.1:" + s.port());
		return s;
	}

	/**
	 * Starts a server as start(port) does, trying again every 200 ms while the port is taken (another
	 * run's server may still hold it) and giving up with the BindException after waitMillis.
	 */
	public static BackendServer start(int port, long waitMillis) throws IOException, InterruptedException {
		long deadline = System.currentTimeMillis() + waitMillis;
		while (true) {
			try {
				return start(port);
			} catch (BindException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Test-only: the activation code last sent (logged) for the e-mail, or null once activated. */
	public String activationCode(String email) {
		synchronized (backend) {
			return backend.activationCode(email);
		}
	}

	/**
	 * Test-only: what Facebook knows of an account (the Facebook stand-in's default account is
	 * known already; another undeclared id is named "Facebook User &lt;id&gt;").
	 */
	public void facebookAccount(long fbId, String firstName, String lastName) {
		synchronized (backend) {
			backend.facebookAccount(fbId, firstName, lastName);
		}
	}

	/** Test-only: makes the two Facebook accounts friends on Facebook (users/precreate_fb_users reads them). */
	public void facebookFriends(long fbId1, long fbId2) {
		synchronized (backend) {
			backend.facebookFriends(fbId1, fbId2);
		}
	}

	/** Test-only: the texts of the statuses posted to the Twitter stand-in, oldest first. */
	public List<String> tweets() {
		synchronized (twitter) {
			return twitter.tweets();
		}
	}

	/** Test-only: the posts the backend published on Facebook for cross-posted plans and posts, oldest first. */
	public List<String> facebookPosts() {
		synchronized (backend) {
			return new ArrayList<>(backend.facebookPosts);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		BackendServer s = start(port);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		new CountDownLatch(1).await();
	}

	// ---------------------------------------------------------------- HTTP plumbing

	/** What a handler answers: an HTTP status, a content type, a body and an optional redirect. */
	static final class Reply {
		int status = 200;
		String contentType = "application/json; charset=utf-8";
		byte[] body = new byte[0];
		String location;

		Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private static Reply json(int status, JsonElement response, String error) {
		JsonObject meta = new JsonObject();
		meta.addProperty("code", status);
		if (error != null) {
			meta.addProperty("error_text", error);
		}
		JsonObject o = new JsonObject();
		o.add("meta", meta);
		o.add("response", response == null ? JsonNull.INSTANCE : response);
		return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply html(int status, String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
				+ escape(title) + "</h1>" + body + "</body></html>";
		return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** Path segments, percent-decoded; a '+' in a path stays a '+'. */
	private static String[] segments(String rawPath) {
		List<String> l = new ArrayList<>();
		for (String s : rawPath.split("/")) {
			if (!s.isEmpty()) {
				l.add(decode(s.replace("+", "%2B")));
			}
		}
		return l.toArray(new String[0]);
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq < 0) {
					m.put(decode(pair), "");
				} else {
					m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
				}
			}
		}
		return m;
	}

	private void serve(HttpExchange ex) throws IOException {
		Reply r;
		try {
			r = route(ex);
		} catch (ApiException e) {
			r = json(e.status, null, e.getMessage());
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Cannot answer " + ex.getRequestURI(), e);
			r = json(500, null, String.valueOf(e));
		}
		try {
			ex.getResponseHeaders().set("Content-Type", r.contentType);
			if (r.location != null) {
				ex.getResponseHeaders().set("Location", r.location);
			}
			boolean head = "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(r.status, head || r.body.length == 0 ? -1 : r.body.length);
			if (!head && r.body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(r.body);
				}
			}
		} finally {
			ex.close();
		}
	}

	private Reply route(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
		String[] path = segments(uri.getRawPath());
		Map<String, String> params = form(uri.getRawQuery());
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			params.putAll(form(new String(body, StandardCharsets.UTF_8)));
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null && !host.isEmpty() ? host : "127.0.0.1:" + port());
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		String p0 = path.length > 0 ? path[0] : "";
		String[] rest = java.util.Arrays.copyOfRange(path, Math.min(1, path.length), path.length);

		if ("api".equals(p0)) {
			Call call = new Call(method, rest, params, body, contentType, base, authorization);
			if (rest.length == 2 && "posts".equals(rest[0]) && "upload".equals(rest[1])) {
				return upload(call);
			}
			synchronized (backend) {
				return json(200, backend.handle(call), null);
			}
		}
		if ("twitter".equals(p0)) {
			synchronized (twitter) {
				return twitter.handle(method, rest, params, authorization, base);
			}
		}
		Reply image = image(path);
		if (image != null) {
			return image;
		}
		if (path.length == 2 && "resized_images".equals(p0)) {
			return resized(params.get("url"), params.get("width"));
		}
		if (path.length == 2 && "users".equals(p0) && "activate".equals(path[1])) {
			synchronized (backend) {
				return backend.activate(params.get("code"))
						? html(200, "Your account is active", "<p>You can now use FreeTime.</p>")
						: html(404, "Unknown activation code", "<p>This link is not valid any more.</p>");
			}
		}
		if (path.length == 2 && "users".equals(p0) && "forget_password".equals(path[1])) {
			return forgetPassword(method, params, base);
		}
		if (path.length == 2 && "users".equals(p0) && "reset_password".equals(path[1])) {
			return resetPassword(method, params);
		}
		if (path.length == 2 && "posts".equals(p0) && path[1].matches("[0-9]{1,18}")) {
			synchronized (backend) {
				Post p = backend.publicPost(Long.parseLong(path[1]));
				if (p == null) {
					return html(404, "Not found", "<p>This post is not public.</p>");
				}
				User u = backend.users.get(p.userId);
				return html(200, p.name != null && !p.name.isEmpty() ? p.name : "Post by " + u.fullName(),
						"<p>" + escape(p.text) + "</p><p>" + escape(u.fullName()) + "</p>");
			}
		}
		if (path.length == 2 && "login".equals(p0) && "twitter_callback".equals(path[1])) {
			return html(200, "Twitter", "<p>Twitter has answered; return to FreeTime.</p>");
		}
		return html(404, "Not found", "");
	}

	/** The photo (images/ID.ext), avatar (avatars/ID.png) or preset cover (images/covers/N.png) at path, or null. */
	private Reply image(String[] path) throws IOException {
		if (path.length == 2 && "images".equals(path[0])) {
			Photo ph = photo(path[1]);
			return ph == null ? null : new Reply(200, ph.contentType, ph.data);
		}
		if (path.length == 2 && "avatars".equals(path[0]) && path[1].matches("[0-9]{1,18}\\.png")) {
			return new Reply(200, "image/png", Images.avatar(Long.parseLong(path[1].substring(0, path[1].length() - 4))));
		}
		if (path.length == 3 && "images".equals(path[0]) && "covers".equals(path[1]) && path[2].matches("[0-9]{1,4}\\.png")) {
			return new Reply(200, "image/png", Images.cover(Integer.parseInt(path[2].substring(0, path[2].length() - 4))));
		}
		return null;
	}

	private Photo photo(String file) {
		int dot = file.indexOf('.');
		String id = dot < 0 ? file : file.substring(0, dot);
		if (!id.matches("[0-9]{1,9}")) {
			return null;
		}
		synchronized (backend) {
			return backend.photos.get(Integer.valueOf(id));
		}
	}

	/** The resizer: the image found at url (on this server), scaled to width, as a JPEG. */
	private Reply resized(String url, String width) throws IOException {
		if (url == null || width == null || !width.matches("[0-9]{1,5}")) {
			return html(400, "Bad request", "");
		}
		String key = width + " " + url;
		byte[] out;
		synchronized (resized) {
			out = resized.get(key);
		}
		if (out == null) {
			URI u;
			try {
				u = URI.create(url);
			} catch (IllegalArgumentException e) {
				return html(400, "Bad request", "");
			}
			String[] path = u.getRawPath() == null ? new String[0] : segments(u.getRawPath());
			// Only images served by this server itself are resized; a URL on any host that is not
			// a loopback address gives 404 here.
			boolean local = u.getHost() != null && InetAddress.getByName(u.getHost()).isLoopbackAddress();
			Reply src = local ? image(path) : null;
			out = src == null ? null : Images.resize(src.body, Integer.parseInt(width));
			if (out == null) {
				return html(404, "Not found", "");
			}
			synchronized (resized) {
				resized.put(key, out);
			}
		}
		return new Reply(200, "image/jpeg", out);
	}

	/** posts/upload: reads the multipart part "file" and stores it as a photo of the caller. */
	private Reply upload(Call call) {
		String ct = call.contentType == null ? "" : call.contentType;
		int b = ct.indexOf("boundary=");
		if (!ct.startsWith("multipart/form-data") || b < 0) {
			throw new ApiException(400, "a multipart/form-data body is expected");
		}
		String boundary = ct.substring(b + 9).split(";")[0].trim().replace("\"", "");
		Multipart.Part part = Multipart.find(call.body, boundary, "file");
		if (part == null || part.data.length == 0) {
			throw new ApiException(400, "the part \"file\" is missing");
		}
		String type = part.contentType == null ? "application/octet-stream" : part.contentType;
		String ext = type.equals("image/jpeg") ? "jpg" : type.startsWith("image/") ? type.substring(6) : null;
		if (ext == null && part.filename != null && part.filename.contains(".")) {
			ext = part.filename.substring(part.filename.lastIndexOf('.') + 1);
		}
		if (ext == null || !ext.matches("[A-Za-z0-9]{1,8}")) {
			ext = "bin";
		}
		synchronized (backend) {
			return json(200, backend.upload(call, part.data, type, ext), null);
		}
	}

	private Reply forgetPassword(String method, Map<String, String> params, String base) {
		if ("POST".equals(method)) {
			synchronized (backend) {
				User u = backend.byEmail(params.get("email"));
				if (u != null) {
					String code = Backend.token(16);
					passwordResets.put(code, u.id);
					// The reset link is only written to the log, not mailed, though the page below
					// says it was sent; the code stays valid until a new password is saved with
					// it.
					LOG.info("Password reset link for " + u.email + ": " + base + "/users/reset_password?code=" + code);
				}
			}
			return html(200, "Check your mail", "<p>If the address is registered, a link to set a new password was sent.</p>");
		}
		return html(200, "Forgot your password?", "<form method=\"post\"><input name=\"email\" type=\"email\">"
				+ "<input type=\"submit\" value=\"Send\"></form>");
	}

	private Reply resetPassword(String method, Map<String, String> params) {
		String code = params.get("code");
		synchronized (backend) {
			Long uid = code == null ? null : passwordResets.get(code);
			if (uid == null) {
				return html(404, "Unknown link", "");
			}
			if ("POST".equals(method) && params.get("password") != null && !params.get("password").isEmpty()) {
				backend.users.get(uid).password = params.get("password");
				passwordResets.remove(code);
				return html(200, "Your password is changed", "");
			}
		}
		return html(200, "Set a new password", "<form method=\"post\"><input type=\"hidden\" name=\"code\" value=\""
				+ escape(code) + "\"><input name=\"password\" type=\"password\"><input type=\"submit\" value=\"Save\"></form>");
	}
}
