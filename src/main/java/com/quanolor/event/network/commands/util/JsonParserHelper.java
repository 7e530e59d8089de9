/*
 * Converts server JSON for users, places, map dots, photo items, comments and posts into
 * ContentValues rows keyed by column name, and maintains comma-separated id strings used as column
 * values. Required fields are read with get* and throw JSONException when absent, while optional
 * ones are guarded by isNull or read with opt* defaults. Date strings go through the shared
 * jsonDateParser and are stored as epoch milliseconds. buildPostContentValues reads the current
 * user id from preferences through Storage to derive event_my_status, and buildWithValues expects
 * a row already holding the is_event, date and user_id columns that buildPostContentValues writes.
 */
package com.quanolor.event.network.commands.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.ItemType;
import com.quanolor.event.Utils;
import com.quanolor.event.network.commands.JsonDateParser;
import com.quanolor.event.store.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserHelper {

	/**
	 * Shared by parseJsonDate and createItem, so parsing and formatting use the same date format.
	 */
	public static final JsonDateParser jsonDateParser = new JsonDateParser();

	/**
	 * A null or empty array yields Collections.emptyList(), which is immutable, so callers must
	 * not add to the result; otherwise each element must be an object and every row gets the same
	 * timestamp.
	 */
	public static List<ContentValues> buildUserContentValues(
			final JSONArray users, final long timestamp) throws JSONException {
		final List<ContentValues> usersAr;
		if (users == null || users.length() == 0) {
			usersAr = Collections.emptyList();
		} else {
			usersAr = new ArrayList<ContentValues>(users.length());
			for (int i = 0; i < users.length(); i++) {
				final JSONObject user = users.getJSONObject(i);
				usersAr.add(buildUserContentValues(user, timestamp));
			}
		}
		return usersAr;
	}

	/**
	 * id, full_name, avatar, glomp_rate, first_name and last_name are required, while gender, age
	 * and fb_id fall back to 0. The four relationship flags are written as 1 or 0 only when
	 * present and non-null, so a partial payload leaves those columns out of the row instead of
	 * resetting them.
	 */
	public static ContentValues buildUserContentValues(final JSONObject user,
			final long timestamp) throws JSONException {

		final ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);
		values.put("_id", user.getLong("id"));
		values.put("full_name", user.getString("full_name"));
		values.put("avatar",
				ImageUtils.normalizeFbAvatar(user.getString("avatar")));
		values.put("rate", user.getString("glomp_rate"));
		values.put("gender", user.optInt("gender"));
		values.put("age", user.optInt("age"));
		values.put("fb_id", user.optLong("fb_id"));
		values.put("first_name", user.getString("first_name"));
		values.put("last_name", user.getString("last_name"));
		if (!user.isNull("registered")) {
			values.put("register",
					user.getBoolean("registered") ? 1 : 0);
		}
		if (!user.isNull("friend")) {
			values.put("is_friend",
					user.getBoolean("friend") ? 1 : 0);
		}
		if (!user.isNull("friends_me")) {
			values.put("is_friend_me",
					user.getBoolean("friends_me") ? 1 : 0);
		}
		if (!user.isNull("mutual_friend")) {
			values.put("is_mutual_friend",
					user.getBoolean("mutual_friend") ? 1 : 0);
		}
		return values;
	}

	/**
	 * Adds counters on top of the basic user row; friends and mutual_friends store only the array
	 * lengths, and every key read here is required.
	 */
	public static ContentValues buildFullUserContentValues(
			final JSONObject user, final long timestamp) throws JSONException {
		final ContentValues values = buildUserContentValues(user, timestamp);
		values.put("likes", user.getInt("likes_count"));
		values.put("events", user.getInt("events_count"));
		values.put("places", user.getInt("places_count"));
		values.put("plans", user.getInt("plans_count"));
		values.put("mentions", user.getInt("mentions_count"));
		values.put("friends", user.getJSONArray("friends").length());
		values.put("mutual_friends", user
				.getJSONArray("mutual_friends").length());
		values.put("country", user.getString("country"));
		values.put("city", user.getString("city"));
		values.put("updates", user.getInt("updates_count"));
		return values;
	}

	/**
	 * The row is always keyed by the outer object's id, even when the dots come from a nested
	 * place: an event with id 7, no dots and a nested place with dots yields place_id 7 with that
	 * place's first dot. Returns null when no dots are found or the array is empty, and
	 * coordinates are kept as strings.
	 */
	public static ContentValues buildDotsContentValues(
			final JSONObject eventOrPlace) throws JSONException {
		final long placeId = eventOrPlace.getLong("id");
		JSONObject place = eventOrPlace;
		// events without own dots take them from the nested place
		while (place.isNull("dots") && place.optBoolean("is_event")
				&& !place.isNull("place")) {
			// Can descend several levels and stops at the first object that has dots, is not an
			// event or has no nested place.
			place = place.getJSONObject("place");
		}
		if (place.isNull("dots")) {
			return null;
		}
		final JSONArray dots = place.getJSONArray("dots");
		if (dots.length() == 0) {
			return null;
		}
		final ContentValues values = new ContentValues();
		final JSONObject dot = dots.getJSONObject(0);
		values.put("place_id", placeId);
		values.put("latitude", dot.getString("latitude"));
		values.put("longitude", dot.getString("longitude"));
		values.put("radius", dot.getString("radius"));
		return values;
	}

	public static ContentValues buildPlaceContentValues(final JSONObject place)
			throws JSONException {
		final ContentValues placeValues = new ContentValues();
		// is_event is written only when present and the place is not marked deleted, so a deleted
		// place leaves that column out of the row.
		if (!place.isNull("is_event") && !place.optBoolean("mark_deleted", false)) {
			placeValues.put("is_event",
					(place.getBoolean("is_event") && !place.optBoolean(
							"mark_deleted", false)) ? 1 : 0);
		}
		placeValues.put("_id", place.getInt("id"));
		if (!place.isNull("phone")) {
			placeValues.put("phone", place.optString("phone"));
		}
		if (!place.isNull("code")) {
			placeValues.put("code", place.optString("code"));
		}
		if (!place.isNull("type")) {
			placeValues.put("type", place.optString("type"));
		}
		if (!place.isNull("url")) {
			placeValues.put("url", place.optString("url"));
		}
		if (!place.isNull("wifi")) {
			placeValues.put("wifi", place.optBoolean("wifi"));
		}
		if (!place.isNull("address")) {
			placeValues.put("address", place.optString("address"));
		}
		if (!place.isNull("stars")) {
			placeValues.put("stars", place.optInt("stars"));
		}
		if (!place.isNull("name")) {
			placeValues.put("name", place.optString("name"));
		}
		if (!place.isNull("likes")) {
			placeValues.put("likes", place.optInt("likes"));
		}
		if (!place.isNull("dislikes")) {
			placeValues.put("dislikes", place.optInt("dislikes"));
		}
		if (!place.isNull("count_users_now")) {
			placeValues.put("count_users_now",
					place.optInt("count_users_now"));
		}
		if (!place.isNull("created_at")) {
			// Stored as epoch milliseconds from the shared parser.
			placeValues.put("created_at", parseJsonDate(place.optString("created_at")).getTime());
		}
		if (!place.isNull("likes")) {
			placeValues.put("likes", place.optInt("likes"));
		}
		// Only the first category is used: its first category_groups entry becomes _category_id
		// and its name becomes _category_name, both written only when that groups array is
		// non-empty.
		if (!place.isNull("categories")) {
			JSONArray categories = place.getJSONArray("categories");
			if (categories.length() > 0) {
				JSONObject category = categories.getJSONObject(0);
				
				JSONArray catGroup = category.getJSONArray("category_groups");
				if (catGroup.length() > 0) {
					placeValues.put("_category_id", catGroup.getInt(0));
					placeValues.put("_category_name", category.getString("name"));
				}
				
			}
		}
		return placeValues;
	}
	
	public static Date parseJsonDate(final String date) {
		return jsonDateParser.parseJsonDate(date);
	}

	/**
	 * Keeps only items whose type is exactly "Entity::Photo" and skips all others; a null array
	 * gives an empty mutable list. Columns match buildItemContentValues, with root_id stored as
	 * server_root_id.
	 */
	public static List<ContentValues> buildItemsContentValues(
			final JSONArray items) throws JSONException {
		final List<ContentValues> images = new ArrayList<ContentValues>();
		if (items != null) {
			for (int i = 0, length = items.length(); i < length; i++) {
				final JSONObject item = items.getJSONObject(i);
				if ("Entity::Photo".equals(item.optString("type"))) {
					final ContentValues values = new ContentValues();
					values.put("_id", item.getInt("id"));
					values.put(
							"created_at",
							parseJsonDate(item.getString("created_at"))
									.getTime());
					values.put("image", item.optString("image"));
					values.put("server_root_id",
							item.getString("root_id"));
					values.put("type", item.getString("type"));
					values.put("url", item.getString("url"));
					values.put("user_id", item.getString("user_id"));
					images.add(values);
				}
			}
		}
		return images;
	}

	/**
	 * Same columns as the photo filter above but without checking the type.
	 */
	public static ContentValues buildItemContentValues(final JSONObject item)
			throws JSONException {
		final ContentValues values = new ContentValues();
		values.put("_id", item.getInt("id"));
		values.put(
				"created_at",
				parseJsonDate(item.getString("created_at"))
						.getTime());
		values.put("image", item.optString("image"));
		values.put("server_root_id",
				item.getString("root_id"));
		values.put("type", item.getString("type"));
		values.put("url", item.getString("url"));
		values.put("user_id", item.getString("user_id"));
		return values;
	}

	/**
	 * Builds JSON in the shape buildItemContentValues reads, so a locally created photo can go
	 * through the same row builders; image and url both hold the Uri string, and imageUri must be
	 * non-null.
	 */
	public static JSONObject createItem(final long rootId, final long userId,
			final long imageId, final long createTime, final Uri imageUri)
			throws JSONException {
		final JSONObject jsonObj = new JSONObject();
		jsonObj.put("id", imageId);
		jsonObj.put("created_at",
				jsonDateParser.formatJsonDate(createTime));
		jsonObj.put("image", imageUri.toString());
		jsonObj.put("root_id", rootId);
		jsonObj.put("type", "Entity::Photo");
		jsonObj.put("url", imageUri.toString());
		jsonObj.put("user_id", userId);
		return jsonObj;
	}

	/**
	 * The comment's own id goes into post_id and its root_id into server_original_id; is_liked
	 * defaults to 0.
	 */
	public static ContentValues buildRecentCommentsValues(final JSONObject comment)
			throws JSONException {
		final ContentValues values = new ContentValues();
		values.put("post_id", comment.getInt("id"));
		values.put("likes", comment.getInt("likes"));
		values.put("text", comment.getString("text"));
		values.put("server_original_id", comment.getInt("root_id"));
		values.put("user_id", comment.getInt("user_id"));
		values.put("is_liked", comment.optBoolean("is_liked", false) ?
				1 : 0);
		return values;

	}

	/**
	 * A postId of -1 means no local id column is written; timestamp is stored as
	 * my_status_timestamp.
	 */
	public static ContentValues buildPostContentValues(final JSONObject post,
			final long postId, final long timestamp) throws JSONException {
		final ContentValues values = new ContentValues();
		values.put("my_status_timestamp", timestamp);
		String guid = post.optString("guid", null);
		if (guid != null) {
			values.put("guid", guid);
		}
		// A missing or zero original_id is skipped, so server_original_id is only written for
		// positive ids.
		int originalId = post.optInt("original_id");
		if (originalId > 0) {
			values.put("server_original_id", originalId);
		}
		values.put("created_at",
				parseJsonDate(post.getString("created_at")).getTime());
		String updatedAt = post.optString("updated_at", null);
		// optString returns a JSON null as the text "null", so both that and a missing key fall
		// back to created_at, and updated_at is always set.
		values.put(
				"updated_at",
				updatedAt != null && !"null".equals(updatedAt) ? parseJsonDate(updatedAt).getTime()
						: values.getAsLong("created_at"));

		String startDate = post.optString("start_date", null);
		if (startDate != null && !"null".equals(startDate)) {
			values.put("start_date",
					parseJsonDate(startDate).getTime());
		}
		String endDate = post.optString("end_date", null);
		if (endDate != null && !"null".equals(endDate)) {
			values.put("end_date", parseJsonDate(endDate).getTime());
		}
		if (-1 != postId) {
			values.put("id", postId);
		}
		// The same last_id value fills both last_id and event_last_id.
		values.put("last_id", post.getLong("last_id"));
		values.put("event_last_id", post.getLong("last_id"));
        if (!post.isNull("serial")) {
		    values.put("serial", post.getLong("serial"));
        }
		values.put("user_id", post.getLong("user_id"));
		values.put("text", post.getString("text"));
		values.put("fuzzy_date", post.optInt("fuzzy_date"));
		values.put("comments_count", post.optInt("comments_count"));
		values.put("emocode", post.optString("emocode", null));
		// event_cover is written only for a non-empty value other than the text "null".
		if (!post.isNull("def_icon")) {
			String iconUrl = post.getString("def_icon");
			if (!"".equals(iconUrl) && !"null".equals(iconUrl)) {
				values.put("event_cover", iconUrl);
			}
		}
		// Prefers checked_users (user objects) and falls back to checked_user_ids (plain ids),
		// possibly null; toIdsString accepts both shapes and null.
		final JSONArray checkedUsers = !post.isNull("checked_users") ? post
				.getJSONArray("checked_users") : post
				.optJSONArray("checked_user_ids");
		final UserList checkedUsersList = toIdsString(checkedUsers, null);
		// Event columns are written only when is_event is present; event_name is explicitly nulled
		// so an update clears an older name.
		if (!post.isNull("is_event")) {
			values.put("is_event", post.getBoolean("is_event") ? 1 : 0);
			if (!post.isNull("name")) {
				values.put("event_name", post.getString("name"));
			} else {
				values.putNull("event_name");
			}
			values.put("accepted_user_count",
					post.optInt("accepted_users_count", 0));

			values.put("event_checked_user_count", checkedUsersList.count);
		}
		values.put("is_plan",
				"Plan".equals(post.optString("type")) ? 1 : 0);
		values.put("is_story",
				"Story".equals(post.optString("type")) ? 1 : 0);

		final boolean isPublic = post.optBoolean("public");
		int allGroupsCount = 0;
		if (!post.isNull("all_group_ids")) {
			allGroupsCount = post.optJSONArray("all_group_ids").length();
		}
		values.put("is_public", isPublic ? 1 : 0);
		// Example: public false with all_group_ids [] gives is_invite_only 1, while all_group_ids
		// [3] gives 0.
		values.put("is_invite_only",
				!isPublic && allGroupsCount == 0 ? 1 : 0);
		values.put("kind", post.optString("kind"));

		// likes
		values.put("likes", post.optInt("likes", 0));
		values.put("is_liked", post.optBoolean("is_liked", false));
		values.put("place_id", post.optLong("place_id", 0));
		if (!post.isNull("place_string")) {
			values.put("place_string", post.getString("place_string"));
		}
		
		values.put("post_id", post.optLong("id", 0));
		
		// my status: 1 accepted, 2 not invited, 3 checked in
        boolean needToAddMe = false;
		boolean myStatusDefined = false;
		values.put("event_my_status", 2);
		JSONObject userInvite = post.optJSONObject("user_invite");
		// The invite counts only when its user_id string equals the current user id from
		// preferences; a state of 0 is stored as 2.
		if (userInvite != null && Storage.getUserIdFromPreference(EventsApplication.getApplication()).equals(userInvite.optString("user_id"))) {
			int state = userInvite.getInt("state");
			if (state == 0)
			    state = 2;
			values.put("event_my_status", state);
			myStatusDefined = true;
			// When the current user's accepted invite is the post author's own, the author object
			// is later appended to the accepted ids.
			if (!post.isNull("user") && userInvite.getLong("user_id") == post.getJSONObject("user").getLong("id") && userInvite.getInt("state") == 1) {
			    needToAddMe = true;
			}
		}
		if (!post.isNull("user_checked")) {
			// user_checked may arrive as a number or a boolean, and either a positive number or
			// true means checked in.
			if (post.optInt("user_checked") > 0 || post.optBoolean("user_checked")) {
				values.put("event_my_status", 3);
				myStatusDefined = true;
			}
		}
		values.put("event_checked_user_ids", checkedUsersList.ids);
		// A null or missing user_checked drops event_my_status from the row and marks it decided,
		// so the invites branch below cannot set it; invites decide only when user_checked is
		// present, not truthy, and no matching user_invite was found.
		if (post.isNull("user_checked")
				&& values.containsKey("event_my_status")) {
			values.remove("event_my_status");
			myStatusDefined = true;
		}

		if (!post.isNull("invites")) {
			// Accepted invite user ids, plus the author when needToAddMe is set.
			String invitedUsers = toInvidedIdsString(
					post.getJSONArray("invites"),
					needToAddMe ? post.getJSONObject("user") : null);
			if (!myStatusDefined) {
				//set my status from Invites
				values.put(
						"event_my_status",
						isMeAccepted(
								post.getJSONArray("invites"),
								Storage.getUserIdFromPreference(EventsApplication
										.getApplication())) ? 1
								: 2);
			}

			values.put("event_accepted_user_ids", invitedUsers);
		}
		
		values.put("is_deleted", post.optBoolean("mark_deleted", false)  ? 1 : 0);
		
		String actionObjectName = post.optString("action_object_name", null);
		// An empty value or the text "null" becomes an explicit null so updates clear the column.
		if (!TextUtils.isEmpty(actionObjectName) && !"null".equals(actionObjectName)) {
			values.put("action_object_name", post.getString("action_object_name"));
		} else {
			values.putNull("action_object_name");
		}
		
		if (!post.isNull("action_object_id")) {
			values.put("action_object_id", post.getLong("action_object_id"));
		} else {
			values.putNull("action_object_id");
		}
		return values;
	}

	/*
	 * Method parse invites and return true if me is in invited users AND status
	 * is accepted (1)
	 */
	public static boolean isMeAccepted(final JSONArray users, final String me)
			throws JSONException {
		// The first entry with state 1 and a user_id string equal to me returns true; each entry
		// needs state and user_id, and a null or empty array gives false.
		if (users != null && users.length() != 0) {
			for (int idx = 0; idx < users.length(); idx++) {
				final JSONObject inviteJson = users.getJSONObject(idx);
				final int state = inviteJson.getInt("state");
				final String id = inviteJson.getString("user_id");
				if (state == 1 && me.equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	public static String toInvidedIdsString(final JSONArray idsJson,
			final JSONObject addId) throws JSONException {
		// Null or empty input returns null, but a non-empty array with no accepted entries and no
		// addId returns an empty string. Example: entries (state 1, id 5), (state 0, id 6), (state
		// 1, id 5) with addId id 9 give "5,9", in first-seen order.
		if (idsJson == null || idsJson.length() == 0) {
			return null;
		}
		final Set<String> exists = new HashSet<String>();

		final StringBuilder string = new StringBuilder();
		for (int idx = 0; idx < idsJson.length(); idx++) {
			final JSONObject inviteJson = idsJson.getJSONObject(idx);
			if (inviteJson.getInt("state") != 1) {
				continue;
			}
			final String id = inviteJson.getString("user_id");
			if (exists.add(id)) {
				string.append(id).append(",");
			}
		}
		if (addId != null && !exists.contains(addId.getString("id"))) {
			string.append(addId.getString("id")).append(",");
		}
		if (string.length() > 0) {
			// Drops the trailing comma left by the append loop.
			string.setLength(string.length() - 1);
		}
		return string.toString();
	}

	/*
	 * Method returns UserList. Works with an array of ids or of user objects
	 */
	public static UserList toIdsString(final JSONArray idsJson,
			final JSONObject addId) throws JSONException {
		// Both null and empty input return a UserList with null ids and count 0.
		if (idsJson == null || idsJson.length() == 0) {
			return new UserList(null, 0);
		}
		// optLong(0) returns 0 when the first element is not a number, so the array is then read
		// as user objects with an id key, and every element must have the same shape.
		final boolean users = idsJson.optLong(0) == 0;
		final StringBuilder string = new StringBuilder();
		final Set<String> exists = new HashSet<String>();
		for (int idx = 0; idx < idsJson.length(); idx++) {
			final String id;
			if (users) {
				id = String.valueOf(idsJson.getJSONObject(idx).getLong("id"));
			} else {
				id = String.valueOf(idsJson.getLong(idx));
			}
			if (exists.add(id)) {
				string.append(id).append(",");
			}
		}
		if (addId != null && !exists.contains(addId.getString("id"))) {
			string.append(addId.getString("id")).append(",");
		}
		if (string.length() > 0) {
			string.setLength(string.length() - 1);
		}

		// count is the number of distinct ids from the array and does not include addId. Example:
		// [4,4,7] gives "4,7" with count 2.
		return new UserList(string.toString(), exists.size());
	}

	/**
	 * A new id is appended to the original string, keeping its order, and count is the distinct
	 * total. Example: "3,5" plus "5" gives "3,5" with 2, plus "8" gives "3,5,8" with 3; an empty
	 * or null list gives the id alone with count 1.
	 */
	public static UserList addId2List(final String list, final String id) {
		if (!TextUtils.isEmpty(list)) {
			final String[] ar = list.split(",");
			final Set<String> set = new HashSet<String>();
			for (String i : ar) {
				set.add(i);
			}
			final String replies;
			if (set.add(id)) {
				replies = new StringBuilder(list).append(",")
						.append(id).toString();
			} else {
				replies = list;
			}
			return new UserList(replies, set.size());
		} else {
			return new UserList(id, 1);
		}
	}

	/**
	 * The string is rebuilt from a HashSet, so order is not kept and duplicates collapse. An empty
	 * or null list is returned unchanged with count 0.
	 */
	public static UserList removeIdFromList(final String list,
			final String id) {
		if (!TextUtils.isEmpty(list)) {
			final String[] ar = list.split(",");
			final Set<String> set = new HashSet<String>();
			for (String i : ar) {
				set.add(i);
			}
			set.remove(id);
			return new UserList(setToString(set), set.size());
		} else {
			return new UserList(list, 0);
		}
	}

	/**
	 * Pairs an id string with its count; the private constructor means only this class's methods
	 * create instances, and ids may be null when count is 0.
	 */
	public static class UserList {
		public final String ids;
		public final int count;

		private UserList(String ids, int count) {
			this.ids = ids;
			this.count = count;
		}
	}

	/**
	 * Joins entries with commas in iteration order; null gives null and an empty collection gives
	 * an empty string.
	 */
	public static String setToString(final Collection<String> set) {
		if (set != null) {
			final StringBuilder string = new StringBuilder();
			for (String s : set) {
				string.append(s).append(",");
			}
			if (string.length() > 0) {
				string.setLength(string.length() - 1);
			}
			return string.toString();
		}
		return null;
	}

	/**
	 * Same joining for Long values.
	 */
	public static String collectionToString(final Collection<Long> set) {
		if (set != null) {
			final StringBuilder string = new StringBuilder();
			for (Long s : set) {
				string.append(s).append(",");
			}
			if (string.length() > 0) {
				string.setLength(string.length() - 1);
			}
			return string.toString();
		}
		return null;
	}

	/**
	 * Empty or null input gives an empty set; each entry is converted with Utils.toLong using 0 as
	 * its fallback argument.
	 */
	public static HashSet<Long> idsToSet(final String replies) {
		final HashSet<Long> set;
		if (TextUtils.isEmpty(replies)) {
			set = new HashSet<Long>();
		} else {
			final String[] ids = replies.split(",");
			set = new HashSet<Long>();
			for (String id : ids) {
				set.add(Utils.toLong(id, 0L));
			}
		}
		return set;
	}

	/**
	 * One row per friend object linking myId to the friend's id, with mutual 0; friendsIds must be
	 * non-null.
	 */
	public static ContentValues[] buildFrinedsContentValues(
			final JSONArray friendsIds, final long myId) throws JSONException {
		final int length = friendsIds.length();
		final ContentValues[] friendsIdsValues = new ContentValues[length];
		for (int idx = 0; idx < length; idx++) {
			final JSONObject friend = friendsIds.getJSONObject(idx);
			final ContentValues values = new ContentValues();
			values.put("user_id", myId);
			values.put("friend_id", friend.getLong("id"));
			values.put("mutual", 0);
			friendsIdsValues[idx] = values;
		}
		return friendsIdsValues;
	}

	/*
	 * Fills with_friend1, with_friend2 and with_more_count. Both arrays may
	 * hold ids or objects; invite objects count only when accepted.
	 */
	public static void buildWithValues(final Context context,
			final ContentValues values, final JSONArray inviteStateArray,
			final JSONArray acceptedIds) throws JSONException {
		final JSONArray objIdsJs;

		// Missing date columns are treated as 0 when passed to Utils.isOld and Utils.isStarted.
		final long startDate = values.containsKey("start_date") ? values
				.getAsLong("start_date") : 0;
		final long endDate = values.containsKey("end_date") ? values
				.getAsLong("end_date") : 0;
		final long createDate = values.containsKey("created_at") ? values
				.getAsLong("created_at") : 0;
		// An event for which Utils.isOld or Utils.isStarted returns true reads the accepted array;
		// any other event reads the invite state array; non-events always read the accepted array.
		if (values.containsKey("is_event")
				&& values.getAsInteger("is_event") != 0) {// isEvent
			if (Utils.isOld(endDate, createDate)
					|| Utils.isStarted(startDate, endDate, createDate)) {// isStarted
				objIdsJs = acceptedIds; // take accepted array
			} else {// is future
				objIdsJs = inviteStateArray; // take inviteState array
			}
		} else {
			objIdsJs = acceptedIds; // take accepted array
		}
		// With nothing to read, all three columns are nulled so stale values are cleared.
		if (objIdsJs == null || objIdsJs.length() == 0) {
			values.putNull("with_friend1");
			values.putNull("with_friend2");
			values.putNull("with_more_count");
			return;
		}
		final boolean objects;
		if (objIdsJs.optLong(0) == 0) {
			objects = true;
		} else {
			objects = false;
		}
		final boolean states;
		if (objects) {
			// An object with a nonzero user_id is read as an invite entry with state; otherwise
			// objects are users read by id.
			states = objIdsJs.getJSONObject(0).optLong("user_id") != 0;
		} else {
			states = false;
		}
		// The row's user_id (the post author) must be present, or unboxing fails.
		final long myId = values.getAsLong("user_id");
		int withFriendsIdx = 0;
		int meidx = 0;
		int notAcceptedUsersCount = 0;
		// Entries whose state is not 1 are counted and skipped, entries matching the author are
		// counted in meidx, and the first two other ids fill with_friend1 and with_friend2.
		for (int cx = 0; cx < objIdsJs.length(); cx++) {
			if (states && objIdsJs.getJSONObject(cx).getInt("state") != 1) {
				notAcceptedUsersCount++;
				continue;
			}
			final long id;
			if (objects) {
				id = objIdsJs.getJSONObject(cx).getLong(
						states ? "user_id" : "id");
			} else {
				id = objIdsJs.getLong(cx);
			}
			if (myId == id) {
				meidx++;
			} else if (withFriendsIdx == 0) {// add to with_friend1
				values.put("with_friend1", id);
				withFriendsIdx++;
			} else if (withFriendsIdx == 1) {// add to with_friend2
				values.put("with_friend2", id);
				withFriendsIdx++;
			}
		}
		if (withFriendsIdx < 2) {
			values.putNull("with_friend2");
		}
		if (withFriendsIdx == 0) {
			values.putNull("with_friend1");
		}
		// Example: 6 entries with 1 not accepted, the author once and two friends placed give 6 -
		// 1 - 1 - 2 = 2.
		int withMoreCount = objIdsJs.length() - meidx - withFriendsIdx
				- notAcceptedUsersCount;
		if (withMoreCount < 0) {
			withMoreCount = 0;
		}
		values.put("with_more_count", withMoreCount);
	}

	/**
	 * Totals produced by getItemsCount.
	 */
	public static class ItemsCount {
		public final int itemsCount;
		public final int photosCount;
		public final int photosCountWithoutMe;

		public ItemsCount(final int itemsCount, final int photosCount,
				final int photosCountWithoutMe) {
			this.itemsCount = itemsCount;
			this.photosCount = photosCount;
			this.photosCountWithoutMe = photosCountWithoutMe;
		}
	}

	/**
	 * A Photo adds to itemsCount and photosCount, and also to photosCountWithoutMe when its
	 * user_id differs from me; a Video adds only to itemsCount; other types are ignored. Each item
	 * needs a type, and a null array gives all zeros.
	 */
	public static ItemsCount getItemsCount(final long me, final JSONArray items)
			throws JSONException {
		int itemsCount = 0;
		int photosCount = 0;
		int photosCountWithOutMe = 0;
		if (items != null) {
			for (int idx = 0; idx < items.length(); idx++) {
				final JSONObject item = items.getJSONObject(idx);
				final long userId = item.optLong("user_id");
				final ItemType type = ItemType.parseType(item.getString("type"));
				if (ItemType.Photo == type) {
					photosCount++;
					itemsCount++;
					if (userId != me) {
						photosCountWithOutMe++;
					}
				} else if (ItemType.Video == type) {
					itemsCount++;
				}
			}
			return new ItemsCount(itemsCount, photosCount,
					photosCountWithOutMe);
		} else {
			return new ItemsCount(itemsCount, photosCount, 0);
		}
	}

	/**
	 * Exact match against each comma-separated entry: "12" is not found in "1,2" but is found in
	 * "1,12"; null or empty ids give false.
	 */
	public static boolean isContains(final String ids, final String userId) {
		if (!TextUtils.isEmpty(ids)) {
			final String[] idsAr = ids.split(",");
			for (String id : idsAr) {
				if (userId.equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

}
