/*
 * Stand-in for the app's own backend server: the API behind host_url + "/api" (users, sessions,
 * follows, plans and posts, feeds, likes, comments, notifications, places), computed from the
 * requests it has received and held in memory. Served over HTTP by backend.BackendServer.
 */
package backend;

import backend.Call.ApiException;
import backend.Model.Notification;
import backend.Model.Photo;
import backend.Model.Post;
import backend.Model.User;
import backend.Model.Venue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Every user, session, post, place, photo and notification lives only in these fields for as long
 * as the process runs. Nothing is written out, so a new Backend starts again from the shipped
 * places alone. It has no users, user ids count from 1, and object ids start above the highest
 * place id.
 */
final class Backend {

	private static final Logger LOG = Logger.getLogger(Backend.class.getName());
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	private static final int RECENT_COMMENTS = 3;
	private static final int PAGE = 20;
	/** Category group of the places that plans name by text and point (not in the shipped list). */
	private static final int NAMED_PLACE_GROUP = 99;
	private static final SecureRandom RANDOM = new SecureRandom();

	final Map<Long, User> users = new LinkedHashMap<>();
	/**
	 * Tokens are only ever added here, by newSession on Facebook sign-in, login and registration.
	 * No route in this class removes one, so every token handed out keeps working until the
	 * process ends.
	 */
	private final Map<String, Long> sessions = new HashMap<>();
	/** Plans and posts, and the places, share one id sequence: a post id can stand as a place id. */
	final Map<Long, Post> posts = new TreeMap<>();
	final Map<Long, Venue> venues = new TreeMap<>();
	final Map<Integer, Photo> photos = new HashMap<>();
	final List<Notification> notifications = new ArrayList<>();
	/** What the backend published on its users' Facebook walls for posts cross-posted there ("fb" in raw_data.crosspost). */
	final List<String> facebookPosts = new ArrayList<>();
	private long nextUserId = 1;
	private long nextObjectId = 1000;
	private int nextPhotoId = 1;
	private long nextNotificationId = 1;
	private long serial;
	/** Base URL of the request being answered; absolute URLs handed out start with it. */
	private String base = "";

	Backend() {
		loadVenues();
	}

	// ---------------------------------------------------------------- dates and small helpers

	static String date(long millis) {
		return DATE.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC));
	}

	static Long parseDate(String s) {
		if (s == null || s.isEmpty() || "null".equals(s)) {
			return null;
		}
		try {
			return OffsetDateTime.parse(s, DATE).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			try {
				return OffsetDateTime.parse(s).toInstant().toEpochMilli();
			} catch (DateTimeParseException e2) {
				throw new ApiException(400, "bad date " + s);
			}
		}
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static Long lng(JsonObject o, String key) {
		JsonElement e = o.get(key);
		if (e == null || e.isJsonNull() || e.getAsString().isEmpty()) {
			return null;
		}
		try {
			return e.getAsLong();
		} catch (RuntimeException ex) {
			throw new ApiException(400, key + " is not a number");
		}
	}

	private static boolean bool(JsonObject o, String key, boolean def) {
		JsonElement e = o.get(key);
		if (e == null || e.isJsonNull()) {
			return def;
		}
		JsonPrimitive p = e.getAsJsonPrimitive();
		return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsInt() != 0 : Boolean.parseBoolean(p.getAsString());
	}

	private static JsonArray arr(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	/** A random hex string of this many bytes (twice as many characters). */
	static String token(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double r = 6371000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	private static JsonArray ids(Iterable<Long> ids) {
		JsonArray a = new JsonArray();
		for (Long id : ids) {
			a.add(id);
		}
		return a;
	}

	// ---------------------------------------------------------------- Facebook stand-in tokens

	/** The Facebook account a token stands for, as far as the backend can know it without asking Facebook. */
	static final class FbAccount {
		final long id;
		final String firstName;
		final String lastName;
		final String email;

		FbAccount(long id, String firstName, String lastName, String email) {
			this.id = id;
			this.firstName = firstName;
			this.lastName = lastName;
			this.email = email;
		}
	}

	/** The Facebook stand-in's default account (stubs/com/facebook/android/Facebook.java) and its "me" answer. */
	private static final FbAccount FB_STAND_IN_ACCOUNT = new FbAccount(100000000000001L, "Sam", "Standin", "sam.standin@example.com");

	/** Facebook accounts and friendships the tests declare, as Facebook would tell them (see BackendServer). */
	private final Map<Long, FbAccount> facebookAccounts = new HashMap<>();
	private final Map<Long, Set<Long>> facebookFriends = new HashMap<>();

	void facebookAccount(long fbId, String firstName, String lastName) {
		facebookAccounts.put(fbId, new FbAccount(fbId, firstName, lastName, null));
	}

	void facebookFriends(long fbId1, long fbId2) {
		facebookFriends.computeIfAbsent(fbId1, k -> new LinkedHashSet<>()).add(fbId2);
		facebookFriends.computeIfAbsent(fbId2, k -> new LinkedHashSet<>()).add(fbId1);
	}

	/**
	 * The user's Facebook friends: each one that has no user yet gets one made (precreated, not
	 * registered), and the first time a friend is seen here the user follows him, which is the
	 * relationship precreated between the two.
	 */
	private JsonObject precreateFacebookUsers(User me) {
		JsonArray a = new JsonArray();
		// The friend list comes only from what facebookFriends(long, long) was told, and no
		// request goes to Facebook. A user with no Facebook id, or whose id has no declared
		// friends, gets an empty "users" array.
		Set<Long> friends = me.fbId == 0 ? null : facebookFriends.get(me.fbId);
		if (friends != null) {
			for (Long fbId : friends) {
				User u = byFbId(fbId);
				if (u == null) {
					// A friend not declared through facebookAccount(long, String, String) gets the
					// name derived from his token form. Friend 42, for example, is made as first
					// name "Facebook" and last name "User 42".
					FbAccount acc = facebookAccounts.containsKey(fbId) ? facebookAccounts.get(fbId) : facebookAccount("fb-" + fbId);
					u = newUser(null, acc.firstName, acc.lastName);
					u.fbId = fbId;
					u.precreated = true;
				}
				if (u != me && me.facebookFriendsLinked.add(u.id) && me.follows.add(u.id)) {
					me.state++;
				}
				a.add(user(u, me));
			}
		}
		JsonObject o = new JsonObject();
		o.add("users", a);
		return o;
	}

	/**
	 * The backend cannot ask Facebook, so it derives the account from the token the Facebook stand-in
	 * issues, "fb-&lt;account id&gt;" (null for an empty, "null" or foreign token). The details are
	 * those of the stand-in's "me" answer for its default account; for another id only the id is
	 * known, so the name is made from it and there is no e-mail. Keep this logic here, in one place.
	 */
	static FbAccount facebookAccount(String token) {
		// Nothing here is checked with Facebook: any token of this shape is taken for the account
		// its digits name. For example, "fb-42" gives id 42, first name "Facebook", last name
		// "User 42" and no e-mail. A genuine Facebook access token does not have this shape, so it
		// gives null. The limit of 18 digits keeps Long.parseLong clear of the 19-digit overflow.
		if (token == null || !token.matches("fb-[0-9]{1,18}")) {
			return null;
		}
		long id = Long.parseLong(token.substring(3));
		return id == FB_STAND_IN_ACCOUNT.id ? FB_STAND_IN_ACCOUNT : new FbAccount(id, "Facebook", "User " + id, null);
	}

	// ---------------------------------------------------------------- dispatch

	JsonElement handle(Call c) {
		base = c.base;
		String[] s = c.path;
		String p0 = s.length > 0 ? s[0] : "";
		if (s.length == 2 && "oauth".equals(p0) && "with_fb".equals(s[1])) {
			return withFacebook(c);
		}
		if (s.length == 2 && "users".equals(p0) && "login".equals(s[1])) {
			return login(c);
		}
		if (s.length == 2 && "users".equals(p0) && "register".equals(s[1])) {
			return register(c);
		}
		User me = session(c);
		switch (p0) {
		case "users":
			return users(me, c, s);
		case "posts":
			return posts(me, c, s);
		case "sources":
			if (s.length == 2 && "feed".equals(s[1])) {
				return sourcesFeed(me, c);
			}
			break;
		case "places":
			if (s.length == 2 && "nearby".equals(s[1])) {
				return placesNearby(c);
			}
			if (s.length == 3 && "feed".equals(s[2])) {
				final long placeId = id(s[1]);
				return feed(me, c, p -> p.placeId != null && p.placeId == placeId);
			}
			break;
		case "notifications":
			if (s.length == 2 && "unread".equals(s[1])) {
				return unreadNotifications(me, c);
			}
			if (s.length == 2 && "mark_read".equals(s[1])) {
				me.readNotificationId = Math.max(me.readNotificationId, c.longParam("last_read_id", 0));
				return new JsonPrimitive("ok");
			}
			break;
		default:
			break;
		}
		throw new ApiException(404, "no such API method: " + String.join("/", s));
	}

	private static long id(String segment) {
		try {
			return Long.parseLong(segment);
		} catch (NumberFormatException e) {
			throw new ApiException(404, "no such object: " + segment);
		}
	}

	private User session(Call c) {
		String t = c.param("access_token");
		if ((t == null || t.isEmpty()) && c.authorization != null && c.authorization.startsWith("Bearer ")) {
			t = c.authorization.substring(7).trim();
		}
		Long uid = t == null ? null : sessions.get(t);
		if (uid == null) {
			throw new ApiException(401, "no valid access_token");
		}
		User u = users.get(uid);
		if (!u.activated) {
			throw new ApiException(403, "account is not activated");
		}
		return u;
	}

	private String newSession(User u) {
		String t = token(16);
		sessions.put(t, u.id);
		return t;
	}

	private User user(String idOrSelf, User me) {
		if ("self".equals(idOrSelf)) {
			return me;
		}
		User u = users.get(id(idOrSelf));
		if (u == null) {
			throw new ApiException(404, "no such user: " + idOrSelf);
		}
		return u;
	}

	// ---------------------------------------------------------------- sign-in

	User byEmail(String email) {
		for (User u : users.values()) {
			if (u.email != null && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	/** The user with this Facebook id: the last one made, should two share it. */
	private User byFbId(long fbId) {
		User u = null;
		for (User x : users.values()) {
			if (x.fbId == fbId) {
				u = x;
			}
		}
		return u;
	}

	private User newUser(String email, String firstName, String lastName) {
		User u = new User();
		u.id = nextUserId++;
		u.email = email;
		u.firstName = firstName == null ? "" : firstName;
		u.lastName = lastName == null ? "" : lastName;
		u.createdAt = System.currentTimeMillis();
		users.put(u.id, u);
		return u;
	}

	private static JsonObject error(String code, String text) {
		JsonObject o = new JsonObject();
		o.addProperty("error_code", code);
		o.addProperty("error_text", text);
		return o;
	}

	private JsonObject withFacebook(Call c) {
		String fbToken = c.param("fb_access_token");
		FbAccount acc = facebookAccount(fbToken);
		if (acc == null) {
			throw new ApiException(401, "not a Facebook token");
		}
		User u = byFbId(acc.id);
		if (u == null && acc.email != null) {
			u = byEmail(acc.email);
		}
		if (u == null) {
			u = newUser(acc.email, acc.firstName, acc.lastName);
		}
		// Facebook has vouched for the account, so it needs no activation mail.
		u.activated = true;
		u.precreated = false;
		u.fbId = acc.id;
		u.fbToken = fbToken;
		JsonObject o = new JsonObject();
		o.addProperty("access_token", newSession(u));
		o.addProperty("user_id", u.id);
		return o;
	}

	private JsonObject login(Call c) {
		User u = byEmail(String.valueOf(c.param("email")));
		if (u == null || u.password == null || !u.password.equals(c.param("password"))) {
			return error("invalid_credentials", "Wrong e-mail or password");
		}
		JsonObject o = new JsonObject();
		o.addProperty("user_id", u.id);
		o.addProperty("access_token", newSession(u));
		if (u.fbId != 0 && u.fbToken != null) {
			o.addProperty("fb_token", u.fbToken);
			o.addProperty("fb_id", u.fbId);
		}
		return o;
	}

	private JsonObject register(Call c) {
		String email = c.param("email");
		String password = c.param("password");
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return error("invalid_email", "Please enter a valid e-mail address");
		}
		if (password == null || password.isEmpty()) {
			return error("invalid_password", "Please enter a password");
		}
		User u = byEmail(email);
		if (u != null && (u.activated || !password.equals(u.password))) {
			return error("email_taken", "This e-mail address is already registered");
		}
		if (u == null) {
			u = newUser(email, c.param("first_name"), c.param("last_name"));
			u.password = password;
			u.activationCode = token(16);
		}
		// A repeated registration of a waiting account sends its activation link again.
		LOG.info("Activation link for " + u.email + ": " + c.base + "/users/activate?code=" + u.activationCode);
		JsonObject o = new JsonObject();
		o.addProperty("user_id", u.id);
		o.addProperty("access_token", newSession(u));
		return o;
	}

	/** Web route /users/activate?code=...: activates the account the code was sent for. */
	boolean activate(String code) {
		for (User u : users.values()) {
			if (code != null && code.equals(u.activationCode)) {
				u.activated = true;
				u.activationCode = null;
				return true;
			}
		}
		return false;
	}

	String activationCode(String email) {
		User u = byEmail(email);
		return u == null ? null : u.activationCode;
	}

	// ---------------------------------------------------------------- users

	private JsonElement users(User me, Call c, String[] s) {
		if (s.length == 2) {
			switch (s[1]) {
			case "connect_fb":
				return connectFacebook(me, c);
			case "update_fb_token": {
				FbAccount acc = facebookAccount(c.param("token"));
				boolean ok = acc != null && (me.fbId == 0 || me.fbId == acc.id);
				if (ok) {
					me.fbId = acc.id;
					me.fbToken = c.param("token");
				}
				JsonObject o = new JsonObject();
				o.addProperty("updated", ok);
				return o;
			}
			case "precreate_fb_users":
				return precreateFacebookUsers(me);
			case "find":
				return findUsers(me, c.param("search"));
			case "mobile_settings":
				if (c.isPost()) {
					JsonObject b = c.jsonBody();
					Long flags = lng(b, "og_flags");
					if (flags == null) {
						throw new ApiException(400, "og_flags missing");
					}
					me.ogFlags = flags.intValue();
					return new JsonPrimitive("ok");
				} else {
					JsonObject o = new JsonObject();
					o.addProperty("og_flags", me.ogFlags);
					return o;
				}
			default:
				break;
			}
		}
		if (s.length == 3) {
			User u = user(s[1], me);
			switch (s[2]) {
			case "info":
				return fullUser(u, me, "1".equals(c.param("gallery")));
			case "followers": {
				JsonArray a = new JsonArray();
				for (User x : users.values()) {
					if (x.follows.contains(u.id)) {
						a.add(user(x, me));
					}
				}
				return a;
			}
			case "follows": {
				JsonArray a = new JsonArray();
				for (Long id : u.follows) {
					a.add(user(users.get(id), me));
				}
				return a;
			}
			case "follow":
			case "unfollow":
				return follow(me, u, "follow".equals(s[2]));
			case "settings": {
				JsonObject o = user(u, me);
				JsonObject fb = new JsonObject();
				fb.addProperty("connected", u.fbId != 0);
				o.add("facebook", fb);
				// Twitter sign-in happens between the app and Twitter; the backend never learns of it.
				JsonObject tw = new JsonObject();
				tw.addProperty("connected", false);
				o.add("twitter", tw);
				JsonObject r = new JsonObject();
				r.add("settings", o);
				return r;
			}
			case "feed": {
				final long uid = u.id;
				return feed(me, c, p -> p.userId == uid);
			}
			default:
				break;
			}
		}
		throw new ApiException(404, "no such API method: " + String.join("/", s));
	}

	private JsonObject connectFacebook(User me, Call c) {
		long fbId = c.longParam("fb_id", 0);
		String fbToken = c.param("fb_access_token");
		FbAccount acc = facebookAccount(fbToken);
		JsonObject o;
		if (acc == null || acc.id != fbId) {
			o = error("invalid_fb_token", "The Facebook token does not belong to this Facebook account");
			o.addProperty("ok", false);
			return o;
		}
		for (User x : users.values()) {
			if (x != me && x.fbId == fbId) {
				o = error("fb_account_taken", "This Facebook account is connected to another user");
				o.addProperty("ok", false);
				return o;
			}
		}
		me.fbId = fbId;
		me.fbToken = fbToken;
		me.state++;
		o = new JsonObject();
		o.addProperty("ok", true);
		return o;
	}

	private JsonArray findUsers(User me, String search) {
		JsonArray a = new JsonArray();
		if (search == null || search.trim().isEmpty()) {
			return a;
		}
		String q = search.trim().toLowerCase(Locale.ROOT);
		for (User u : users.values()) {
			if (u != me && u.activated && (u.fullName().toLowerCase(Locale.ROOT).contains(q)
					|| (u.email != null && u.email.toLowerCase(Locale.ROOT).startsWith(q)))) {
				a.add(user(u, me));
			}
		}
		return a;
	}

	private JsonObject follow(User me, User u, boolean follow) {
		if (u == me) {
			throw new ApiException(400, "a user cannot follow himself");
		}
		boolean changed = follow ? me.follows.add(u.id) : me.follows.remove(u.id);
		if (changed) {
			me.state++;
			u.state++;
			if (follow) {
				notify(u.id, me.id, "add_following", me.fullName() + " started following you", null);
			}
		}
		JsonObject o = new JsonObject();
		o.add("user", user(u, me));
		return o;
	}

	private int likesReceived(User u) {
		int n = 0;
		for (Post p : posts.values()) {
			if (p.userId == u.id && !p.deleted) {
				n += p.likes.size();
			}
		}
		return n;
	}

	JsonObject user(User u, User viewer) {
		JsonObject o = new JsonObject();
		o.addProperty("id", u.id);
		o.addProperty("full_name", u.fullName());
		o.addProperty("first_name", u.firstName);
		o.addProperty("last_name", u.lastName);
		o.addProperty("avatar", base + "/avatars/" + u.id + ".png");
		o.addProperty("glomp_rate", String.valueOf(likesReceived(u)));
		if (u.fbId != 0) {
			o.addProperty("fb_id", u.fbId);
		}
		boolean friend = viewer.follows.contains(u.id);
		boolean friendsMe = u.follows.contains(viewer.id);
		o.addProperty("registered", !u.precreated);
		o.addProperty("friend", friend);
		o.addProperty("friends_me", friendsMe);
		o.addProperty("mutual_friend", friend && friendsMe);
		return o;
	}

	private JsonObject fullUser(User u, User me, boolean gallery) {
		JsonObject o = user(u, me);
		int events = 0;
		int plans = 0;
		int updates = 0;
		int mentions = 0;
		Set<Long> places = new HashSet<>();
		Post latest = null;
		for (Post p : posts.values()) {
			if (p.deleted || p.originalId != null) {
				continue;
			}
			if (p.userId == u.id) {
				updates++;
				events += p.isEvent ? 1 : 0;
				plans += "Plan".equals(p.type) ? 1 : 0;
				if (p.placeId != null) {
					places.add(p.placeId);
				}
				if (visible(me, p) && (latest == null || p.updatedAt >= latest.updatedAt)) {
					latest = p;
				}
			} else if (p.invited.contains(u.id) || p.checked.contains(u.id)) {
				mentions++;
			}
		}
		o.addProperty("likes_count", likesReceived(u));
		o.addProperty("events_count", events);
		o.addProperty("places_count", places.size());
		o.addProperty("plans_count", plans);
		o.addProperty("mentions_count", mentions);
		o.addProperty("updates_count", updates);
		JsonArray friends = new JsonArray();
		JsonArray mutual = new JsonArray();
		for (Long id : u.follows) {
			friends.add(user(users.get(id), me));
			if (me != u && me.follows.contains(id)) {
				mutual.add(user(users.get(id), me));
			}
		}
		o.add("friends", friends);
		o.add("mutual_friends", mutual);
		o.addProperty("country", "");
		o.addProperty("city", "");
		if (latest != null) {
			o.add("latest_update", post(latest, me, false));
		}
		if (gallery) {
			JsonArray images = new JsonArray();
			for (Photo ph : photos.values()) {
				Post root = posts.get(ph.rootId);
				if (ph.userId == u.id && root != null && !root.deleted && visible(me, root)) {
					images.add(item(ph));
				}
			}
			o.add("images", images);
		}
		return o;
	}

	// ---------------------------------------------------------------- visibility

	Post root(Post p) {
		Post r = p;
		while (r.originalId != null && posts.containsKey(r.originalId)) {
			r = posts.get(r.originalId);
		}
		return r;
	}

	/** The members of a group id handed out in the subscription's "groups": friends (kind 0) or follows. */
	private Set<Long> groupMembers(long groupId) {
		Set<Long> m = new HashSet<>();
		User owner = users.get(groupId / 2);
		if (owner != null) {
			m.addAll(owner.follows);
			if (groupId % 2 == 0) {
				for (User x : users.values()) {
					if (x.follows.contains(owner.id)) {
						m.add(x.id);
					}
				}
			}
		}
		return m;
	}

	private boolean inGroups(User v, Post r) {
		for (Long g : r.groupIds) {
			if (groupMembers(g).contains(v.id)) {
				return true;
			}
		}
		return false;
	}

	private static boolean involved(User v, Post r) {
		return r.userId == v.id || r.invites.containsKey(v.id) || r.checked.contains(v.id);
	}

	boolean visible(User v, Post p) {
		Post r = root(p);
		if (r.hiddenFor.contains(v.id) || p.reportedBy.contains(v.id) || r.reportedBy.contains(v.id)) {
			return false;
		}
		return involved(v, r) || r.isPublic || inGroups(v, r);
	}

	private boolean inSubscription(User v, Post p) {
		Post r = root(p);
		return visible(v, p) && (involved(v, r) || v.follows.contains(r.userId) || inGroups(v, r));
	}

	private static char typeLetter(Post r) {
		if ("Plan".equals(r.type)) {
			return 'p';
		}
		if ("Story".equals(r.type)) {
			return 's';
		}
		return r.isEvent ? 'e' : 'o';
	}

	/** "types" as the client sends it (e.g. "p", "p,s"); null when absent, meaning every type. */
	private static Set<Character> types(String t) {
		if (t == null || t.trim().isEmpty()) {
			return null;
		}
		Set<Character> s = new HashSet<>();
		for (char ch : t.toCharArray()) {
			if (Character.isLetter(ch)) {
				s.add(ch);
			}
		}
		return s;
	}

	private boolean typeOk(Set<Character> types, Post p) {
		return types == null || types.contains(typeLetter(root(p)));
	}

	private List<Post> comments(Post p) {
		List<Post> l = new ArrayList<>();
		for (Post x : posts.values()) {
			if (x.originalId != null && x.originalId == p.id && !x.deleted) {
				l.add(x);
			}
		}
		return l;
	}

	/** The point of a post: its own first dot, else the point of its place. */
	private double[] position(Post p) {
		if (!p.dots.isEmpty()) {
			return p.dots.get(0);
		}
		if (p.placeId != null) {
			Venue v = venues.get(p.placeId);
			if (v != null) {
				return new double[] {v.latitude, v.longitude, v.radius};
			}
			Post pl = posts.get(p.placeId);
			if (pl != null && pl.id < p.id) {
				return position(pl);
			}
		}
		return null;
	}

	private static boolean started(Post p, long now) {
		return p.startDate != null && p.startDate <= now && (p.endDate == null || p.endDate >= now);
	}

	// ---------------------------------------------------------------- JSON views

	private JsonObject item(Photo ph) {
		JsonObject o = new JsonObject();
		o.addProperty("id", ph.id);
		o.addProperty("created_at", date(ph.createdAt));
		o.addProperty("image", ph.url);
		o.addProperty("root_id", ph.rootId);
		o.addProperty("type", "Entity::Photo");
		o.addProperty("url", ph.url);
		o.addProperty("user_id", ph.userId);
		return o;
	}

	private JsonObject venue(Venue v) {
		JsonObject o = new JsonObject();
		o.addProperty("id", v.id);
		o.addProperty("name", v.name);
		if (v.address != null) {
			o.addProperty("address", v.address);
		}
		if (v.phone != null) {
			o.addProperty("phone", v.phone);
		}
		o.addProperty("created_at", date(v.createdAt));
		JsonArray dots = new JsonArray();
		JsonObject dot = new JsonObject();
		dot.addProperty("latitude", v.latitude);
		dot.addProperty("longitude", v.longitude);
		dot.addProperty("radius", v.radius);
		dots.add(dot);
		o.add("dots", dots);
		JsonArray cats = new JsonArray();
		JsonObject cat = new JsonObject();
		cat.addProperty("name", v.categoryName);
		JsonArray groups = new JsonArray();
		groups.add(v.categoryGroup);
		cat.add("category_groups", groups);
		cats.add(cat);
		o.add("categories", cats);
		long now = System.currentTimeMillis();
		Set<Long> here = new HashSet<>();
		for (Post p : posts.values()) {
			if (!p.deleted && p.placeId != null && p.placeId == v.id && started(p, now)) {
				here.addAll(p.checked);
			}
		}
		o.addProperty("count_users_now", here.size());
		return o;
	}

	/**
	 * A post as the parsers read it. The feed form adds the User objects of the accepted and checked
	 * users, the latest comments and the post's place (a venue, or the plan it was posted in).
	 */
	JsonObject post(Post p, User v, boolean feed) {
		JsonObject o = new JsonObject();
		o.addProperty("id", p.id);
		o.addProperty("last_id", p.id);
		o.addProperty("serial", p.serial);
		o.addProperty("user_id", p.userId);
		o.addProperty("text", p.text == null ? "" : p.text);
		o.addProperty("created_at", date(p.createdAt));
		o.addProperty("updated_at", date(p.updatedAt));
		if (p.startDate != null) {
			o.addProperty("start_date", date(p.startDate));
		}
		if (p.endDate != null) {
			o.addProperty("end_date", date(p.endDate));
		}
		o.addProperty("type", p.type);
		// always given: the subscription's cache rebuild (LocalProviderManager) reads it from every post
		o.addProperty("is_event", p.isEvent);
		if (p.name != null) {
			o.addProperty("name", p.name);
		}
		o.addProperty("kind", p.kind);
		o.addProperty("fuzzy_date", p.fuzzyDate);
		o.addProperty("comments_count", comments(p).size());
		o.addProperty("emocode", p.emocode);
		if (p.defIcon != null) {
			o.addProperty("def_icon", p.defIcon);
		}
		o.addProperty("public", p.isPublic);
		o.add("all_group_ids", ids(p.groupIds));
		o.addProperty("likes", p.likes.size());
		o.addProperty("dislikes", p.dislikes.size());
		o.addProperty("is_liked", p.likes.contains(v.id));
		if (p.placeId != null) {
			o.addProperty("place_id", p.placeId);
		}
		if (p.placeString != null) {
			o.addProperty("place_string", p.placeString);
		}
		if (p.originalId != null) {
			o.addProperty("original_id", p.originalId);
			o.addProperty("root_id", p.originalId);
		}
		JsonArray invites = new JsonArray();
		int accepted = 0;
		for (Map.Entry<Long, Integer> e : p.invites.entrySet()) {
			JsonObject i = new JsonObject();
			i.addProperty("user_id", e.getKey());
			i.addProperty("state", e.getValue());
			invites.add(i);
			accepted += e.getValue() == 1 ? 1 : 0;
		}
		o.add("invites", invites);
		o.addProperty("accepted_users_count", accepted);
		if (p.invites.containsKey(v.id)) {
			JsonObject mine = new JsonObject();
			mine.addProperty("user_id", v.id);
			mine.addProperty("state", p.invites.get(v.id));
			o.add("user_invite", mine);
		}
		o.addProperty("user_checked", p.checked.contains(v.id));
		o.add("checked_user_ids", ids(p.checked));
		o.addProperty("mark_deleted", p.deleted);
		if (p.actionObjectName != null) {
			o.addProperty("action_object_name", p.actionObjectName);
		}
		if (p.actionObjectId != null) {
			o.addProperty("action_object_id", p.actionObjectId);
		}
		JsonArray items = new JsonArray();
		for (Integer id : p.items) {
			items.add(item(photos.get(id)));
		}
		o.add("items", items);
		if (!p.dots.isEmpty()) {
			JsonArray dots = new JsonArray();
			for (double[] d : p.dots) {
				JsonObject dot = new JsonObject();
				dot.addProperty("latitude", d[0]);
				dot.addProperty("longitude", d[1]);
				dot.addProperty("radius", (int) d[2]);
				dots.add(dot);
			}
			o.add("dots", dots);
		}
		o.add("user", user(users.get(p.userId), v));
		if (feed) {
			JsonArray acceptedUsers = new JsonArray();
			for (Map.Entry<Long, Integer> e : p.invites.entrySet()) {
				if (e.getValue() == 1) {
					acceptedUsers.add(user(users.get(e.getKey()), v));
				}
			}
			o.add("accepted_users", acceptedUsers);
			JsonArray checkedUsers = new JsonArray();
			for (Long id : p.checked) {
				checkedUsers.add(user(users.get(id), v));
			}
			o.add("checked_users", checkedUsers);
			JsonArray recent = new JsonArray();
			if (p.originalId == null) {
				List<Post> cs = comments(p);
				for (Post cm : cs.subList(Math.max(0, cs.size() - RECENT_COMMENTS), cs.size())) {
					recent.add(post(cm, v, false));
				}
			}
			o.add("recent_comments", recent);
			if (p.placeId != null) {
				// Place ids point only to venues or to earlier posts, so this ends.
				Venue ve = venues.get(p.placeId);
				o.add("place", ve != null ? venue(ve) : post(posts.get(p.placeId), v, true));
			} else if (p.isEvent && !p.dots.isEmpty()) {
				// an event's own point reaches the feed parsers only as its place
				o.add("place", post(p, v, false));
			}
		}
		return o;
	}

	private JsonArray feedArray(List<Post> list, User v) {
		JsonArray a = new JsonArray();
		for (Post p : list) {
			a.add(post(p, v, true));
		}
		return a;
	}

	private JsonArray groups(User v) {
		JsonArray a = new JsonArray();
		JsonObject friends = new JsonObject();
		friends.addProperty("id", v.id * 2);
		friends.addProperty("name", "friends");
		friends.addProperty("kind", 0);
		friends.addProperty("is_public", false);
		friends.add("user_ids", ids(new java.util.TreeSet<>(groupMembers(v.id * 2))));
		a.add(friends);
		JsonObject follows = new JsonObject();
		follows.addProperty("id", v.id * 2 + 1);
		follows.addProperty("name", "follows");
		follows.addProperty("kind", 1);
		follows.addProperty("is_public", false);
		follows.add("user_ids", ids(v.follows));
		a.add(follows);
		return a;
	}

	/** The subscription block: {"users","posts","places","follows"} for the given posts. */
	private JsonObject block(User v, List<Post> list) {
		Map<Long, JsonObject> userMap = new LinkedHashMap<>();
		userMap.put(v.id, user(v, v));
		for (Long id : v.follows) {
			userMap.put(id, user(users.get(id), v));
		}
		JsonArray postsJson = new JsonArray();
		Map<Long, JsonObject> places = new LinkedHashMap<>();
		for (Post p : list) {
			JsonObject pj = post(p, v, false);
			postsJson.add(pj);
			if (p.isEvent && !p.dots.isEmpty()) {
				// the parser stores an event's own point only from the places block (JsonParserHelper.buildDotsContentValues)
				places.put(p.id, pj);
			}
			Set<Long> people = new LinkedHashSet<>();
			people.add(p.userId);
			people.addAll(p.invites.keySet());
			people.addAll(p.checked);
			for (Long id : people) {
				userMap.computeIfAbsent(id, k -> user(users.get(k), v));
			}
			Long placeId = p.placeId;
			while (placeId != null && !places.containsKey(placeId)) {
				Venue ve = venues.get(placeId);
				Post pl = posts.get(placeId);
				if (ve != null) {
					places.put(placeId, venue(ve));
					placeId = null;
				} else if (pl != null && visible(v, pl)) {
					places.put(placeId, post(pl, v, false));
					userMap.computeIfAbsent(pl.userId, k -> user(users.get(k), v));
					placeId = pl.placeId != null && pl.placeId < pl.id ? pl.placeId : null;
				} else {
					placeId = null;
				}
			}
		}
		JsonObject o = new JsonObject();
		JsonArray usersJson = new JsonArray();
		userMap.values().forEach(usersJson::add);
		o.add("users", usersJson);
		o.add("posts", postsJson);
		JsonArray placesJson = new JsonArray();
		places.values().forEach(placesJson::add);
		o.add("places", placesJson);
		o.add("follows", ids(v.follows));
		return o;
	}

	// ---------------------------------------------------------------- feeds

	private JsonObject subscription(User me, Call c) {
		if (c.param("ids") != null) {
			List<Post> list = new ArrayList<>();
			for (String id : c.param("ids").split(",")) {
				Post p = id.trim().isEmpty() ? null : posts.get(id(id.trim()));
				if (p != null && visible(me, p)) {
					list.add(p);
				}
			}
			JsonObject o = block(me, list);
			o.addProperty("has_more", false);
			return o;
		}
		if ("1".equals(c.param("groups"))) {
			JsonObject o = block(me, Collections.emptyList());
			o.add("groups", groups(me));
			return o;
		}
		int limit = (int) c.longParam("limit", PAGE);
		if (limit <= 0) {
			limit = PAGE;
		}
		Set<Character> types = types(c.param("types"));
		List<Post> all = new ArrayList<>();
		long maxSerial = 0;
		for (Post p : posts.values()) {
			if (typeOk(types, p) && inSubscription(me, p)) {
				all.add(p);
				maxSerial = Math.max(maxSerial, p.serial);
			}
		}
		all.sort(Comparator.comparingLong(p -> p.serial));
		List<Post> page = new ArrayList<>();
		boolean hasMore;
		long lastSerial;
		Long loadBefore = null;
		if (c.param("since_serial") != null) {
			// Newer changes, oldest first, deleted posts included so the client drops them.
			long since = c.longParam("since_serial", 0);
			List<Post> newer = new ArrayList<>();
			for (Post p : all) {
				if (p.serial > since) {
					newer.add(p);
				}
			}
			page.addAll(newer.subList(0, Math.min(limit, newer.size())));
			hasMore = newer.size() > page.size();
			lastSerial = page.isEmpty() ? since : page.get(page.size() - 1).serial;
		} else {
			// The first page ("since=0") or an older one ("before=<load_before>"), newest first.
			long before = c.param("before") != null ? c.longParam("before", 0) : Long.MAX_VALUE;
			List<Post> older = new ArrayList<>();
			for (int i = all.size() - 1; i >= 0; i--) {
				Post p = all.get(i);
				if (p.serial < before && !p.deleted) {
					older.add(p);
				}
			}
			page.addAll(older.subList(0, Math.min(limit, older.size())));
			hasMore = older.size() > page.size();
			lastSerial = maxSerial;
			loadBefore = page.isEmpty() ? (before == Long.MAX_VALUE ? 0 : before) : page.get(page.size() - 1).serial;
		}
		JsonObject o = block(me, page);
		o.addProperty("has_more", hasMore);
		o.addProperty("my_state", String.valueOf(me.state));
		o.addProperty("last_serial", lastSerial);
		if (loadBefore != null) {
			o.addProperty("load_before", loadBefore);
		}
		o.add("groups", groups(me));
		return o;
	}

	/** One page of posts ordered by id (= last_id): "updates" newer than, "offset" older than, else the newest. */
	private static List<Post> page(List<Post> list, Call c) {
		int count = (int) c.longParam("count", PAGE);
		if (count <= 0) {
			count = PAGE;
		}
		long updates = c.longParam("updates", 0);
		long offset = c.longParam("offset", 0);
		List<Post> page = new ArrayList<>();
		if (updates > 0) {
			for (Post p : list) {
				if (p.id > updates && page.size() < count) {
					page.add(p);
				}
			}
			Collections.reverse(page);
		} else {
			for (int i = list.size() - 1; i >= 0 && page.size() < count; i--) {
				if (offset <= 0 || list.get(i).id < offset) {
					page.add(list.get(i));
				}
			}
		}
		return page;
	}

	private JsonArray feed(User me, Call c, java.util.function.Predicate<Post> filter) {
		Set<Character> types = types(c.param("types"));
		List<Post> list = new ArrayList<>();
		for (Post p : posts.values()) {
			if (p.originalId == null && !p.deleted && typeOk(types, p) && visible(me, p) && filter.test(p)) {
				list.add(p);
			}
		}
		return feedArray(page(list, c), me);
	}

	private static List<Object> entries(JsonObject f, String key) {
		List<Object> l = new ArrayList<>();
		for (JsonElement e : arr(f, key)) {
			if (e.isJsonObject()) {
				l.add(e.getAsJsonObject());
			} else if (e.isJsonPrimitive()) {
				l.add(e.getAsString());
			}
		}
		return l;
	}

	private static String index(Object entry) {
		return entry instanceof JsonObject ? str((JsonObject) entry, "dataIndex") : (String) entry;
	}

	private static String value(Object entry) {
		return entry instanceof JsonObject ? str((JsonObject) entry, "value") : null;
	}

	/** sources/feed: the visible plans and posts that pass the stream filters (what, where, when, who). */
	private JsonArray sourcesFeed(User me, Call c) {
		JsonObject f = new JsonObject();
		String filters = c.param("filters");
		if (filters != null && !filters.trim().isEmpty()) {
			try {
				f = JsonParser.parseString(filters).getAsJsonObject();
			} catch (RuntimeException e) {
				throw new ApiException(400, "filters is not a JSON object");
			}
		}
		final List<Object> what = entries(f, "what");
		final List<Object> where = entries(f, "where");
		final List<Object> when = entries(f, "when");
		final List<Object> who = entries(f, "who");
		final long now = System.currentTimeMillis();
		try {
			return filteredFeed(me, c, what, where, when, who, now);
		} catch (NumberFormatException e) {
			throw new ApiException(400, "filters hold a value that is not a number");
		}
	}

	private JsonArray filteredFeed(User me, Call c, List<Object> what, List<Object> where, List<Object> when,
			List<Object> who, long now) {
		return feed(me, c, p -> {
			for (Object e : what) {
				String v = value(e);
				if ("is_event".equals(index(e)) && v != null
						&& p.isEvent != ("true".equals(v) || !"false".equals(v) && Double.parseDouble(v) > 0)) {
					return false;
				}
				if ("kind".equals(index(e)) && v != null
						&& !java.util.Arrays.asList(v.replace(" ", "").split(",")).contains(String.valueOf(p.kind))) {
					return false;
				}
				if ("favorites".equals(index(e)) && !(Integer.valueOf(1).equals(p.invites.get(me.id))
						|| p.checked.contains(me.id) || p.likes.contains(me.id))) {
					return false;
				}
			}
			double[] center = null;
			Double radius = null;
			for (Object e : where) {
				String v = value(e);
				String i = index(e);
				if ("place_id".equals(i) && v != null && (p.placeId == null || p.placeId != (long) Double.parseDouble(v))) {
					return false;
				}
				if ("center".equals(i) && v != null && v.contains(",")) {
					String[] ll = v.split(",");
					center = new double[] {Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
				}
				if (("radius".equals(i) || "nearby".equals(i)) && v != null) {
					radius = Double.valueOf(v);
				}
			}
			if (center != null && radius != null) {
				double[] pos = position(p);
				if (pos == null || distance(center[0], center[1], pos[0], pos[1]) > radius) {
					return false;
				}
			}
			for (Object e : when) {
				// "plans": those that are not over, i.e. ending today or later
				if ("plans".equals(index(e)) && p.endDate != null && p.endDate < now - now % 86400000L) {
					return false;
				}
			}
			if (!who.isEmpty()) {
				boolean any = false;
				for (Object e : who) {
					String i = index(e);
					String v = value(e);
					any |= "user_id".equals(i) && v != null && p.userId == (long) Double.parseDouble(v);
					any |= "public_groups".equals(i) && p.isPublic;
					any |= "private_groups".equals(i) && !p.isPublic && !p.groupIds.isEmpty();
				}
				return any;
			}
			return true;
		});
	}

	// ---------------------------------------------------------------- posts

	private JsonElement posts(User me, Call c, String[] s) {
		if (s.length == 2) {
			switch (s[1]) {
			case "subscription":
				return subscription(me, c);
			case "create":
				return create(me, c.jsonBody());
			case "update":
				return update(me, c.jsonBody());
			default:
				break;
			}
		}
		if (s.length == 3) {
			Post p = posts.get(id(s[1]));
			if (p == null || !visible(me, p)) {
				throw new ApiException(404, "no such post: " + s[1]);
			}
			switch (s[2]) {
			case "comments": {
				JsonArray a = new JsonArray();
				for (Post cm : comments(p)) {
					a.add(post(cm, me, false));
				}
				return a;
			}
			case "hide": {
				root(p).hiddenFor.add(me.id);
				JsonObject o = new JsonObject();
				o.addProperty("status", "ok");
				return o;
			}
			case "report_abuse":
				p.reportedBy.add(me.id);
				// Reporting only logs the count and, through visible(), hides this post from the
				// reporter alone; every other user still sees it.
				LOG.info("Post " + p.id + " reported by user " + me.id + " (" + p.reportedBy.size() + " reports)");
				return new JsonPrimitive("ok");
			case "like":
			case "unlike":
			case "dislike":
				return rate(me, p, s[2]);
			default:
				break;
			}
		}
		throw new ApiException(404, "no such API method: " + String.join("/", s));
	}

	private JsonObject rate(User me, Post p, String action) {
		boolean changed;
		if ("like".equals(action)) {
			changed = p.likes.add(me.id) | p.dislikes.remove(me.id);
		} else if ("dislike".equals(action)) {
			changed = p.dislikes.add(me.id) | p.likes.remove(me.id);
		} else {
			changed = p.likes.remove(me.id);
		}
		if (changed) {
			p.serial = ++serial;
		}
		JsonObject o = new JsonObject();
		o.addProperty("status", "ok");
		o.addProperty("likes", p.likes.size());
		o.addProperty("dislikes", p.dislikes.size());
		return o;
	}

	/** A place id must name a venue or an earlier post; anything else is dropped. */
	private Long placeId(Long placeId, long postId) {
		if (placeId == null || placeId <= 0) {
			return null;
		}
		return venues.containsKey(placeId) || (posts.containsKey(placeId) && placeId < postId) ? placeId : null;
	}

	/** raw_data's "invites": the known users among them, in order, each with his invite state. */
	private Map<Long, Integer> invites(JsonObject raw, User me) {
		Map<Long, Integer> m = new LinkedHashMap<>();
		for (JsonElement i : arr(raw, "invites")) {
			long uid = i.getAsJsonObject().get("user_id").getAsLong();
			if (users.containsKey(uid)) {
				// Only the owner can say he goes; the others are asked.
				m.put(uid, uid == me.id ? 1 : 0);
			}
		}
		return m;
	}

	private JsonObject create(User me, JsonObject body) {
		JsonArray idsJson = new JsonArray();
		List<Post> changed = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (JsonElement el : arr(body, "events")) {
			JsonObject e = el.getAsJsonObject();
			Post p = new Post();
			p.id = nextObjectId++;
			p.userId = me.id;
			p.type = str(e, "type") == null ? "Event" : str(e, "type");
			p.isEvent = bool(e, "is_event", false);
			p.kind = lng(e, "kind") == null ? 0 : lng(e, "kind").intValue();
			p.text = str(e, "text");
			p.name = str(e, "name");
			Long created = parseDate(str(e, "created_at"));
			p.createdAt = created == null ? now : created;
			p.updatedAt = now;
			p.startDate = parseDate(str(e, "start_date"));
			p.endDate = parseDate(str(e, "end_date"));
			p.fuzzyDate = lng(e, "fuzzy_date") == null ? 0 : lng(e, "fuzzy_date").intValue();
			Long original = lng(e, "original_id");
			if (original != null && original > 0) {
				if (!posts.containsKey(original) || posts.get(original).deleted || !visible(me, posts.get(original))) {
					throw new ApiException(400, "no post " + original + " to comment on");
				}
				p.originalId = original;
			}
			p.placeId = placeId(lng(e, "place_id"), p.id);
			p.placeString = str(e, "place_string");
			p.defIcon = str(e, "def_icon");
			p.actionObjectName = str(e, "action_object_name");
			p.actionObjectId = lng(e, "action_object_id");
			for (JsonElement d : arr(e, "dots")) {
				JsonObject dot = d.getAsJsonObject();
				p.dots.add(new double[] {dot.get("latitude").getAsDouble(), dot.get("longitude").getAsDouble(),
						lng(dot, "radius") == null ? 0 : lng(dot, "radius")});
			}
			JsonObject raw = e.has("raw_data") && e.get("raw_data").isJsonObject() ? e.getAsJsonObject("raw_data") : new JsonObject();
			for (JsonElement g : arr(raw, "groupIds")) {
				p.groupIds.add(g.getAsLong());
			}
			p.isPublic = bool(raw, "public", p.groupIds.isEmpty()) && !bool(raw, "isInviteOnly", false);
			p.emocode = lng(raw, "emocode") == null ? 0 : lng(raw, "emocode").intValue();
			Map<Long, Integer> invites = invites(raw, me);
			p.invited.addAll(invites.keySet());
			p.invites.putAll(invites);
			for (JsonElement i : arr(raw, "checked_user_ids")) {
				if (users.containsKey(i.getAsLong())) {
					p.checked.add(i.getAsLong());
				}
			}
			if (p.isEvent && !p.checked.contains(me.id)) {
				p.invites.put(me.id, 1);
			}
			for (JsonElement i : arr(raw, "items")) {
				JsonObject it = i.getAsJsonObject();
				Long photoId = it.has("id") ? lng(it, "id") : lng(it, "Entity::Photo");
				Photo ph = photoId == null ? null : photos.get(photoId.intValue());
				if (ph != null && ph.userId == me.id && ph.rootId == 0) {
					ph.rootId = p.id;
					p.items.add(ph.id);
				}
			}
			p.serial = ++serial;
			posts.put(p.id, p);
			changed.add(p);
			JsonObject crosspost = raw.has("crosspost") && raw.get("crosspost").isJsonObject() ? raw.getAsJsonObject("crosspost")
					: new JsonObject();
			// The wall post is recorded only when the author's stored Facebook token is one
			// facebookAccount accepts. Otherwise a "fb" crosspost flag is ignored without an
			// error.
			FbAccount fb = facebookAccount(me.fbToken);
			if (bool(crosspost, "fb", false) && fb != null) {
				// Facebook is out of reach: the wall post is recorded as it would be sent (account, message, link)
				facebookPosts.add(fb.id + ": " + title(p) + " " + base + "/posts/" + p.id);
				LOG.info("Facebook wall post for " + facebookPosts.get(facebookPosts.size() - 1));
			}
			if (p.placeString != null && !p.dots.isEmpty() && p.placeId == null) {
				namedPlace(p.placeString, p.dots.get(0), now);
			}
			JsonObject idJson = new JsonObject();
			idJson.addProperty("guid", str(e, "guid"));
			idJson.addProperty("id", p.id);
			idJson.addProperty("last_id", p.id);
			idsJson.add(idJson);
			notifyCreated(me, p);
			if (p.originalId != null) {
				// The parent's comment count changed.
				Post parent = posts.get(p.originalId);
				parent.serial = ++serial;
				changed.add(parent);
			}
		}
		JsonObject o = new JsonObject();
		o.add("ids", idsJson);
		o.add("updates", block(me, changed));
		return o;
	}

	private void namedPlace(String name, double[] dot, long now) {
		for (Venue v : venues.values()) {
			if (v.name.equalsIgnoreCase(name) && distance(v.latitude, v.longitude, dot[0], dot[1]) < 200) {
				return;
			}
		}
		Venue v = new Venue();
		v.id = nextObjectId++;
		v.name = name;
		v.latitude = dot[0];
		v.longitude = dot[1];
		v.radius = (int) dot[2];
		v.categoryName = "Other";
		v.categoryGroup = NAMED_PLACE_GROUP;
		v.createdAt = now;
		venues.put(v.id, v);
	}

	private String title(Post p) {
		Post r = root(p);
		String t = r.name != null && !r.name.isEmpty() ? r.name : r.text;
		return t == null ? "" : t;
	}

	private void notifyCreated(User me, Post p) {
		if (p.originalId != null) {
			Post r = root(p);
			Set<Long> to = new LinkedHashSet<>();
			to.add(r.userId);
			for (Post cm : comments(r)) {
				to.add(cm.userId);
			}
			to.remove(me.id);
			for (Long uid : to) {
				if (visible(users.get(uid), p)) {
					notify(uid, me.id, "add_to_post", me.fullName() + " commented on " + title(r), p.id);
				}
			}
			return;
		}
		Set<Long> to = new LinkedHashSet<>(p.invites.keySet());
		to.addAll(p.checked);
		to.remove(me.id);
		for (Long uid : to) {
			if (p.isEvent) {
				notify(uid, me.id, "add_to_event", me.fullName() + " invited you to " + title(p), p.id);
			} else {
				notify(uid, me.id, "post_created", me.fullName() + " mentioned you in a post", p.id);
			}
		}
		Post plan = p.placeId == null ? null : posts.get(p.placeId);
		if (plan != null && plan.userId != me.id) {
			notify(plan.userId, me.id, "add_to_post", me.fullName() + " posted in " + title(plan), p.id);
		}
	}

	private JsonObject update(User me, JsonObject body) {
		JsonArray idsJson = new JsonArray();
		long now = System.currentTimeMillis();
		for (JsonElement el : arr(body, "events")) {
			JsonObject u = el.getAsJsonObject();
			Long id = lng(u, "id");
			Post p = id == null ? null : posts.get(id);
			boolean processed = false;
			if (p != null && visible(me, p) && !p.deleted) {
				boolean owner = p.userId == me.id;
				JsonObject raw = u.has("raw_data") && u.get("raw_data").isJsonObject() ? u.getAsJsonObject("raw_data") : new JsonObject();
				if (bool(u, "mark_deleted", false)) {
					if (owner) {
						p.deleted = true;
						processed = true;
						if (p.originalId != null && posts.containsKey(p.originalId)) {
							posts.get(p.originalId).serial = ++serial;
						}
					}
				} else {
					if (owner) {
						edit(me, p, u, raw);
						processed = true;
					}
					if (p.isEvent && raw.has("iWillAttend")) {
						attend(me, p, bool(raw, "iWillAttend", false), now);
						processed = true;
					}
				}
			}
			if (processed) {
				p.updatedAt = now;
				p.serial = ++serial;
			}
			JsonObject idJson = new JsonObject();
			idJson.addProperty("id", id);
			idJson.addProperty("processed", processed);
			idsJson.add(idJson);
		}
		JsonObject o = new JsonObject();
		o.add("ids", idsJson);
		return o;
	}

	private void edit(User me, Post p, JsonObject u, JsonObject raw) {
		if (u.has("name") && p.isEvent) {
			p.name = str(u, "name");
		}
		if (u.has("text") && str(u, "text") != null) {
			p.text = str(u, "text");
		}
		if (lng(u, "kind") != null) {
			p.kind = lng(u, "kind").intValue();
		}
		if (u.has("start_date")) {
			p.startDate = parseDate(str(u, "start_date"));
		}
		if (u.has("end_date")) {
			p.endDate = parseDate(str(u, "end_date"));
		}
		if (u.has("place_id")) {
			p.placeId = placeId(lng(u, "place_id"), p.id);
			p.placeString = p.placeId == null ? str(u, "place_string") : null;
		}
		if (raw.has("invites")) {
			Map<Long, Integer> given = invites(raw, me);
			for (Long uid : new ArrayList<>(p.invited)) {
				if (!given.containsKey(uid) && uid != p.userId) {
					p.invited.remove(uid);
					p.invites.remove(uid);
				}
			}
			for (Map.Entry<Long, Integer> e : given.entrySet()) {
				boolean added = p.invited.add(e.getKey());
				p.invites.put(e.getKey(), Math.max(e.getValue(), p.invites.getOrDefault(e.getKey(), 0)));
				if (added && e.getKey() != me.id) {
					notify(e.getKey(), me.id, "add_to_event", me.fullName() + " invited you to " + title(p), p.id);
				}
			}
		}
		if (raw.has("checked_user_ids")) {
			Set<Long> given = new LinkedHashSet<>();
			for (JsonElement i : arr(raw, "checked_user_ids")) {
				if (users.containsKey(i.getAsLong())) {
					given.add(i.getAsLong());
				}
			}
			for (Long uid : given) {
				if (!p.checked.contains(uid) && uid != me.id) {
					notify(uid, me.id, "add_to_event", me.fullName() + " added you to " + title(p), p.id);
				}
			}
			p.checked.clear();
			p.checked.addAll(given);
		}
	}

	/** Joining or leaving a plan; joining checks the user in too: a plan whatever its start, an event once started. */
	private void attend(User me, Post p, boolean going, long now) {
		if (going) {
			boolean joined = !Integer.valueOf(1).equals(p.invites.put(me.id, 1));
			boolean checkedIn = ("Plan".equals(p.type) || started(p, now)) && p.checked.add(me.id);
			if ((joined || checkedIn) && p.userId != me.id) {
				if (checkedIn && started(p, now)) {
					notify(p.userId, me.id, "checked_in_post", me.fullName() + " checked in to " + title(p), p.id);
				} else {
					notify(p.userId, me.id, "user_joined", me.fullName() + " joined " + title(p), p.id);
				}
			}
		} else {
			p.checked.remove(me.id);
			if (p.invited.contains(me.id)) {
				p.invites.put(me.id, 0);
			} else {
				p.invites.remove(me.id);
			}
		}
	}

	// ---------------------------------------------------------------- uploads

	Photo addPhoto(User me, byte[] data, String contentType, String extension) {
		Photo ph = new Photo();
		ph.id = nextPhotoId++;
		ph.userId = me.id;
		ph.createdAt = System.currentTimeMillis();
		ph.contentType = contentType;
		// The uploaded bytes stay in memory in the Photo. Its URL is built from the base of the
		// upload request, so it names whichever host and port the client used to reach this
		// server.
		ph.data = data;
		ph.url = base + "/images/" + ph.id + "." + extension;
		photos.put(ph.id, ph);
		return ph;
	}

	/** posts/upload, after the multipart body was read by the server: the new photo as the client reads it. */
	JsonObject upload(Call c, byte[] data, String contentType, String extension) {
		base = c.base;
		User me = session(c);
		Photo ph = addPhoto(me, data, contentType, extension);
		JsonObject o = new JsonObject();
		o.addProperty("id", ph.id);
		o.addProperty("root_id", ph.rootId);
		o.addProperty("created_at", date(ph.createdAt));
		o.addProperty("url", ph.url);
		return o;
	}

	// ---------------------------------------------------------------- notifications

	private void notify(long to, long actor, String name, String text, Long postId) {
		Notification n = new Notification();
		n.id = nextNotificationId++;
		n.userId = to;
		n.actorId = actor;
		n.name = name;
		n.text = text;
		n.createdAt = System.currentTimeMillis();
		n.postId = postId;
		notifications.add(n);
	}

	private JsonObject unreadNotifications(User me, Call c) {
		Set<Character> types = types(c.param("types"));
		JsonArray a = new JsonArray();
		for (Notification n : notifications) {
			if (n.userId != me.id || n.id <= me.readNotificationId) {
				continue;
			}
			Post p = n.postId == null ? null : posts.get(n.postId);
			// a post inside a plan (or a comment on one) takes the plan's type here
			Post plan = p == null || root(p).placeId == null ? null : posts.get(root(p).placeId);
			if (p != null && (!typeOk(types, plan != null ? plan : p) || !visible(me, p))) {
				continue;
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", n.id);
			o.addProperty("name", n.name);
			o.addProperty("text", n.text);
			o.addProperty("created_at", date(n.createdAt));
			o.add("user", user(users.get(n.actorId), me));
			JsonArray items = new JsonArray();
			if (p != null) {
				items.add(post(p, me, true));
			}
			o.add("items", items);
			a.add(o);
		}
		JsonObject o = new JsonObject();
		o.add("notifications", a);
		return o;
	}

	// ---------------------------------------------------------------- places

	private void loadVenues() {
		// Places come only from the places.json resource beside this class, read once when the
		// Backend is made. If the file is missing, construction stops with IllegalStateException
		// rather than leaving an empty place list.
		try (InputStream in = Backend.class.getResourceAsStream("places.json")) {
			if (in == null) {
				throw new IllegalStateException("backend/places.json is not on the class path");
			}
			JsonArray a = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
					.getAsJsonArray("places");
			long now = System.currentTimeMillis();
			for (JsonElement e : a) {
				JsonObject o = e.getAsJsonObject();
				Venue v = new Venue();
				v.id = o.get("id").getAsLong();
				// Raising nextObjectId past every shipped place id keeps later posts and named
				// places from reusing an id a shipped place holds. This matters because place ids
				// and post ids share one number space. With shipped ids up to 5230 the first post
				// gets 5231; with all shipped ids below 1000 it stays at 1000.
				nextObjectId = Math.max(nextObjectId, v.id + 1);
				v.name = str(o, "name");
				v.address = str(o, "address");
				v.phone = str(o, "phone");
				v.latitude = o.get("latitude").getAsDouble();
				v.longitude = o.get("longitude").getAsDouble();
				v.radius = o.has("radius") ? o.get("radius").getAsInt() : 50;
				v.categoryName = str(o, "category");
				v.categoryGroup = o.get("category_group").getAsInt();
				v.createdAt = now;
				venues.put(v.id, v);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private JsonArray placesNearby(Call c) {
		final Double lat = c.doubleParam("latitude");
		final Double lon = c.doubleParam("longitude");
		long dist = c.longParam("distance", -1);
		String query = c.param("query");
		Set<Integer> groups = null;
		if (c.param("placesIds") != null && !c.param("placesIds").trim().isEmpty()) {
			groups = new HashSet<>();
			for (String g : c.param("placesIds").split(",")) {
				if (!g.trim().isEmpty()) {
					groups.add(Integer.valueOf(g.trim()));
				}
			}
		}
		List<Venue> found = new ArrayList<>();
		for (Venue v : venues.values()) {
			if (lat != null && lon != null && dist > 0 && distance(lat, lon, v.latitude, v.longitude) > dist) {
				continue;
			}
			if (query != null && !query.trim().isEmpty()) {
				String q = query.trim().toLowerCase(Locale.ROOT);
				if (!v.name.toLowerCase(Locale.ROOT).contains(q)
						&& (v.address == null || !v.address.toLowerCase(Locale.ROOT).contains(q))) {
					continue;
				}
			}
			if (groups != null && !groups.contains(v.categoryGroup)) {
				continue;
			}
			found.add(v);
		}
		if (lat != null && lon != null) {
			found.sort(Comparator.comparingDouble(v -> distance(lat, lon, v.latitude, v.longitude)));
		} else {
			found.sort(Comparator.comparing(v -> v.name));
		}
		JsonArray a = new JsonArray();
		// At most 50 places are returned: nearest first when both latitude and longitude were
		// given, otherwise in name order.
		for (Venue v : found.subList(0, Math.min(50, found.size()))) {
			a.add(venue(v));
		}
		return a;
	}

	// ---------------------------------------------------------------- web pages

	/** The post behind a share link (host_url/posts/{id}), when anyone may see it. */
	Post publicPost(long id) {
		Post p = posts.get(id);
		return p != null && !p.deleted && root(p).isPublic ? p : null;
	}

}
