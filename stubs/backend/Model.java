/*
 * Stand-in for the app's own backend server: the records it keeps in memory (users, posts, photos,
 * places, notifications). Part of the backend replacement started by backend.BackendServer.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Model {

	private Model() {
	}

	static final class User {
		long id;
		String email;
		String password;
		String firstName;
		String lastName;
		boolean activated;
		String activationCode;
		long fbId;
		String fbToken;
		int ogFlags;
		long createdAt;
		/** Bumped when the user's profile or follow graph changes; sent as the subscription's my_state. */
		int state = 1;
		long readNotificationId;
		final Set<Long> follows = new LinkedHashSet<>();
		/** Made by precreate_fb_users for a Facebook friend who has not signed up: not registered. */
		boolean precreated;
		/** The Facebook friends whose relationship precreate_fb_users has made (followed) once. */
		final Set<Long> facebookFriendsLinked = new LinkedHashSet<>();

		String fullName() {
			return (firstName + " " + lastName).trim();
		}
	}

	static final class Post {
		long id;
		long userId;
		String type;
		boolean isEvent;
		int kind;
		String text;
		String name;
		long createdAt;
		long updatedAt;
		Long startDate;
		Long endDate;
		int fuzzyDate;
		Long placeId;
		String placeString;
		Long originalId;
		String defIcon;
		String actionObjectName;
		Long actionObjectId;
		boolean isPublic = true;
		final List<Long> groupIds = new ArrayList<>();
		int emocode;
		/** user id to invite state: 0 invited, 1 going. */
		final Map<Long, Integer> invites = new LinkedHashMap<>();
		/** Users the owner invited (a user who joins a public plan by himself is not among them). */
		final Set<Long> invited = new LinkedHashSet<>();
		final Set<Long> checked = new LinkedHashSet<>();
		final List<Integer> items = new ArrayList<>();
		final List<double[]> dots = new ArrayList<>();
		final Set<Long> likes = new LinkedHashSet<>();
		final Set<Long> dislikes = new LinkedHashSet<>();
		final Set<Long> hiddenFor = new LinkedHashSet<>();
		final Set<Long> reportedBy = new LinkedHashSet<>();
		boolean deleted;
		long serial;
	}

	static final class Photo {
		int id;
		long userId;
		long createdAt;
		long rootId;
		String url;
		String contentType;
		byte[] data;
	}

	static final class Venue {
		long id;
		String name;
		String address;
		String phone;
		double latitude;
		double longitude;
		int radius;
		String categoryName;
		int categoryGroup;
		long createdAt;
	}

	static final class Notification {
		long id;
		long userId;
		long actorId;
		String name;
		String text;
		long createdAt;
		Long postId;
	}
}
