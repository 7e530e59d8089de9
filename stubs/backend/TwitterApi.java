/*
 * Stand-in for Twitter's API, for the calls twitter4j makes to post a status: OAuth 1.0a request
 * token, the authorize page (it redirects to the app's callback with a verifier), access token,
 * statuses/update.json and account/verify_credentials.json. Served under /twitter/ by
 * backend.BackendServer; src/main/resources/twitter4j.properties points twitter4j here. Requests are
 * signed by twitter4j; this stand-in reads the OAuth parameters but does not check signatures.
 */
package backend;

import backend.BackendServer.Reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class TwitterApi {

	private static final class Account {
		long id;
		String screenName;
		long createdAt;
		int statuses;
	}

	private static final class RequestToken {
		String secret;
		String callback;
		String verifier;
		Account account;
	}

	private static final class Tweet {
		long id;
		Account account;
		String text;
		long createdAt;
	}

	private final Map<Long, Account> accounts = new LinkedHashMap<>();
	private final Map<String, RequestToken> requestTokens = new HashMap<>();
	/** access token to its secret's account */
	private final Map<String, Account> accessTokens = new HashMap<>();
	private final List<Tweet> tweets = new ArrayList<>();
	private long nextAccountId = 100001;
	private long nextTweetId = 1;

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** The OAuth parameters of the Authorization header, merged with the form or query parameters. */
	static Map<String, String> oauthParams(String authorization, Map<String, String> params) {
		Map<String, String> m = new HashMap<>(params);
		if (authorization != null && authorization.startsWith("OAuth ")) {
			for (String part : authorization.substring(6).split(",")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					String v = part.substring(eq + 1).trim();
					if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
						v = v.substring(1, v.length() - 1);
					}
					m.put(part.substring(0, eq).trim(), URLDecoder.decode(v, StandardCharsets.UTF_8));
				}
			}
		}
		return m;
	}

	private static Reply reply(int status, String contentType, String body) {
		return new Reply(status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply form(String body) {
		return reply(200, "text/html; charset=utf-8", body);
	}

	private static Reply error(int status, int code, String message) {
		JsonObject e = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("message", message);
		JsonArray a = new JsonArray();
		a.add(e);
		JsonObject o = new JsonObject();
		o.add("errors", a);
		return reply(status, "application/json; charset=utf-8", o.toString());
	}

	private static String twitterDate(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	/** path: the segments after /twitter/ */
	Reply handle(String method, String[] path, Map<String, String> params, String authorization, String base) {
		String p = String.join("/", path);
		Map<String, String> oauth = oauthParams(authorization, params);
		switch (p) {
		case "oauth/request_token": {
			RequestToken rt = new RequestToken();
			rt.secret = Backend.token(12);
			rt.callback = oauth.get("oauth_callback");
			String token = Backend.token(12);
			requestTokens.put(token, rt);
			return form("oauth_token=" + token + "&oauth_token_secret=" + rt.secret + "&oauth_callback_confirmed=true");
		}
		case "oauth/authorize":
		case "oauth/authenticate": {
			String token = params.get("oauth_token");
			RequestToken rt = token == null ? null : requestTokens.get(token);
			if (rt == null) {
				return reply(401, "text/html; charset=utf-8", "<html><body>Unknown request token</body></html>");
			}
			// Twitter's authorize page asks the user to sign in and approve the app. Here any
			// known request token is approved at once, for an account made on the spot the first
			// time.
			if (rt.account == null) {
				// A new account authorizes the app on this stand-in's page.
				Account a = new Account();
				a.id = nextAccountId++;
				a.screenName = "twuser" + a.id;
				a.createdAt = System.currentTimeMillis();
				accounts.put(a.id, a);
				rt.account = a;
			}
			rt.verifier = Backend.token(12);
			if (rt.callback == null || "oob".equals(rt.callback)) {
				return reply(200, "text/html; charset=utf-8", "<html><body>PIN: " + rt.verifier + "</body></html>");
			}
			String sep = rt.callback.contains("?") ? "&" : "?";
			Reply r = reply(302, "text/html; charset=utf-8", "");
			r.location = rt.callback + sep + "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(rt.verifier);
			return r;
		}
		case "oauth/access_token": {
			String token = oauth.get("oauth_token");
			RequestToken rt = token == null ? null : requestTokens.get(token);
			if (rt == null || rt.verifier == null || !rt.verifier.equals(oauth.get("oauth_verifier"))) {
				return reply(401, "text/plain; charset=utf-8", "Invalid request token or verifier");
			}
			requestTokens.remove(token);
			// twitter4j reads the user id from the token's prefix.
			String access = rt.account.id + "-" + Backend.token(12);
			accessTokens.put(access, rt.account);
			return form("oauth_token=" + access + "&oauth_token_secret=" + Backend.token(12) + "&user_id=" + rt.account.id
					+ "&screen_name=" + rt.account.screenName);
		}
		default:
			break;
		}
		Account a = accessTokens.get(oauth.get("oauth_token"));
		if (a == null) {
			return error(401, 89, "Invalid or expired token.");
		}
		if ("1.1/statuses/update.json".equals(p) && "POST".equals(method)) {
			String text = params.get("status");
			if (text == null || text.isEmpty()) {
				return error(403, 170, "Missing required parameter: status.");
			}
			// Twitter weighs characters when counting, so a link counts as a fixed length and many
			// CJK characters count double. Here every code point counts as one.
			if (text.codePointCount(0, text.length()) > 280) {
				return error(403, 186, "Status is over 280 characters.");
			}
			Tweet t = new Tweet();
			t.id = nextTweetId++;
			t.account = a;
			t.text = text;
			t.createdAt = System.currentTimeMillis();
			tweets.add(t);
			a.statuses++;
			return reply(200, "application/json; charset=utf-8", status(t, base).toString());
		}
		if ("1.1/account/verify_credentials.json".equals(p)) {
			return reply(200, "application/json; charset=utf-8", user(a, base).toString());
		}
		return error(404, 34, "Sorry, that page does not exist.");
	}

	private static JsonObject user(Account a, String base) {
		JsonObject u = new JsonObject();
		u.addProperty("id", a.id);
		u.addProperty("id_str", String.valueOf(a.id));
		u.addProperty("name", a.screenName);
		u.addProperty("screen_name", a.screenName);
		u.addProperty("location", "");
		u.addProperty("description", "");
		u.addProperty("protected", false);
		// Unlike Twitter, every count except statuses_count is fixed at zero, and every account
		// gets the same profile image.
		u.addProperty("followers_count", 0);
		u.addProperty("friends_count", 0);
		u.addProperty("listed_count", 0);
		u.addProperty("favourites_count", 0);
		u.addProperty("statuses_count", a.statuses);
		u.addProperty("created_at", twitterDate(a.createdAt));
		u.addProperty("verified", false);
		u.addProperty("lang", "en");
		u.addProperty("profile_image_url", base + "/avatars/0.png");
		u.addProperty("profile_image_url_https", base + "/avatars/0.png");
		return u;
	}

	private static JsonObject status(Tweet t, String base) {
		JsonObject s = new JsonObject();
		s.addProperty("created_at", twitterDate(t.createdAt));
		s.addProperty("id", t.id);
		s.addProperty("id_str", String.valueOf(t.id));
		s.addProperty("text", t.text);
		s.addProperty("source", "FreeTime");
		s.addProperty("truncated", false);
		s.addProperty("favorited", false);
		s.addProperty("retweeted", false);
		s.addProperty("retweet_count", 0);
		s.addProperty("favorite_count", 0);
		s.add("user", user(t.account, base));
		return s;
	}

	List<String> tweets() {
		List<String> l = new ArrayList<>();
		for (Tweet t : tweets) {
			l.add(t.text);
		}
		return l;
	}
}
