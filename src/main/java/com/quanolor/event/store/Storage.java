/*
 * Persists single key-value settings of the app (session token, user identity, counters, feed
 * paging state, event filter, location, social-network tokens and one-time UI flags) through a
 * ContentResolver rather than in memory. Every writer builds a ContentValues map and inserts it at
 * the bare storage URI from GlomperStore. Every reader queries a URI built from one key and a type
 * name, then hands the cursor to a typed helper that returns column 0 of the first row or a
 * caller-supplied default. All methods are static and need the Context only to reach the resolver,
 * except that the user id is also cached in a static field. Some writers bundle several keys in
 * one insert, and a few readers chain into other getters or into the application's navigator.
 */
package com.quanolor.event.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.Glomper;
import com.quanolor.event.GlomperLogger;
import com.quanolor.event.Utils;
import com.quanolor.event.network.PostPrivacy;
import com.quanolor.event.ui.activities.menu.MenuEnum;

import twitter4j.auth.AccessToken;

public class Storage
{
	/**
	 * Logger used by resetSubsState and saveNewPostCount for their debug traces.
	 */
	protected static final GlomperLogger log = GlomperLogger.getLogger();

	// cached user id, 0 until it has been saved
	private static long userId = 0;

	/**
	 * Keys under which values are stored. The store sees the string value, not the constant name.
	 * Changing a string orphans anything already saved under it, while renaming a constant changes
	 * nothing stored.
	 */
	private static final String DB_VERSION = "DB_VERSION";
	private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
	private static final String USER_ID = "USER_ID";
	private static final String STREAMS_LAST_UPDATE_TIME = "STREAMS_LAST_UPDATE_TIME";
	private static final String GET_SUB_MY_STATE = "GET_SUB_MY_STATE";
	private static final String SUB_LAST_SERIAL = "SUB_LAST_SERIAL";
	private static final String SUB_LOAD_BEFORE = "SUB_LOAD_BEFORE";
	private static final String SUB_LOAD_BEFORE_DATE = "SUB_LOAD_BEFORE_DATE";
	private static final String EVENTS_FILTER_CITY_NAME = "EVENTS_FILTER_CITY_NAME";
	private static final String EVENTS_FILTER_LATITUDE = "EVENTS_FILTER_LATITUDE";
	private static final String EVENTS_FILTER_LONGITUDE = "EVENTS_FILTER_LONGITUDE";
	private static final String EVENTS_FILTER_RADIUS = "EVENTS_FILTER_RADIUS";
	private static final String EVENTS_FILTER_CITY_ID = "EVENTS_FILTER_CITY_ID";
	private static final String FRIENDS_COUNT = "FRIENDS_COUNT";
	private static final String FRIENDS_ME_COUNT = "FRIENDS_ME_COUNT";
	private static final String CONTACTS_COUNT = "CONTACTS_COUNT";
	private static final String NEW_FRIENDS_ME_COUNT = "NEW_FRIENDS_ME_COUNT";
	private static final String NEW_CONTACTS_COUNT = "NEW_CONTACTS_COUNT";
	private static final String NEW_POST_COUNT = "NEW_POST_COUNT";
	private static final String PHOTOS_COUNT = "PHOTOS_COUNT";
	private static final String NEW_PHOTOS_COUNT = "NEW_PHOTOS_COUNT";
	private static final String MY_AVATAR_URL = "MY_AVATAR_URL";
	private static final String USER_NAME = "USER_NAME";
	private static final String USER_FIRST_NAME = "USER_FIRST_NAME";
	private static final String USER_LAST_NAME = "USER_LAST_NAME";
	private static final String USER_EMAIL = "USER_EMAIL";
	private static final String USER_PASS = "USER_PASS";
	/**
	 * These two keys use lower-case strings unlike the rest, so the getters and saveMyLocation
	 * must keep going through these constants rather than spelling keys out.
	 */
	private static final String MY_LOCATION_LAT = "loc_lat";
	private static final String MY_LOCATION_LON = "loc_lon";
	private static final String EVENTS_COUNT = "EVENTS_COUNT";
	private static final String EVENTS_FAV_COUNT = "EVENTS_FAV_COUNT";
	private static final String FACEBOOK_IS_CONNECTED = "FACEBOOK_IS_CONNECTED";
	private static final String TWITTER_IS_CONNECTED = "TWITTER_IS_CONNECTED";
	/**
	 * This key and START_ACTIVITY store text that differs from the constant name. Readers only
	 * find values written under exactly that text; anything else makes getDefaultPostPrivacy and
	 * getStartActivityId fall back to their defaults.
	 */
	private static final String DEFAULT_POST_PRIVACY = "DEFAULT_POST_PRIVACY2";
	private static final String START_ACTIVITY = "START_ACTIVITY_3";
	private static final String LAST_NOTIFICATION_TIME = "LAST_NOTIFICATION_TIME";
	private static final String NOTIFICATION_TIME = "NOTIFICATION_TIME";
	private static final String FB_ACCESS_TOKEN = "FB_ACCESS_TOKEN";
	private static final String CROSS_POST_FB = "CROSS_POST_FB";
	private static final String CROSS_POST_TW = "CROSS_POST_TW";
	private static final String LAST_CONNECTIVITY_STATUS = "LAST_CONNECTIVITY_STATUS";
	private static final String FB_EXPIRE = "FB_EXPIRE";
	private static final String FB_TOKEN_TIME = "FB_TOKEN_TIME";
	private static final String USER_IS_ACTIVATED = "USER_IS_ACTIVATED";
	private static final String USER_FB_ID = "USER_FB_ID";
	private static final String INVITED_FRIENDS = "INVITED_FRIENDS";
	private static final String LAST_SPACE_CHECK_TIMESTAMP = "LAST_SPACE_CHECK_TIMESTAMP";
	private static final String OG_FLAGS = "OG_FLAGS";
	private static final String FRIEND_LIST_LAST_VISIT_TIME = "FRIEND_LIST_LAST_VISIT_TIME";

	/**
	 * One-shot flags. Each save method only ever writes true, reads default to false, and nothing
	 * in this class writes false.
	 */
	private static final String IS_FB_SETTINGS_SHOWN = "IS_FB_SETTINGS_SHOWN";
	private static final String IS_FRIENDS_LIST_SHOWN = "IS_FRIENDS_LIST_SHOWN";
	private static final String IS_SHARE_SHOWN = "IS_SHARE_SHOWN";

	/**
	 * Twitter credentials, written together by saveTw and read back as a pair by getTwToken.
	 */
	private static final String TW_ACCESS_TOKEN = "TW_ACCESS_TOKEN";
	private static final String TW_ACCESS_TOKEN_SECRET = "TW_ACCESS_TOKEN_SECRET";

	private static final String CHECKED_USER_ID = "CHECKED_USER_ID";
	private static final String CHECKED_USER_SIZE = "CHECKED_USER_SIZE";

	/**
	 * Reads column 0 of the cursor's first row, or keeps def when the cursor is null or empty. It
	 * always closes a non-null cursor, so callers pass the query result straight in and must not
	 * use it afterwards. The four typed helpers below follow the same pattern.
	 */
	private static String getStringValue(Cursor cursor, String def)
	{
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				def = cursor.getString(0);
			}
			cursor.close();
		}
		return def;
	}

	/**
	 * Treats any stored integer above 0 as true, and 0 or a negative number as false. Example: a
	 * stored 1 gives true, -1 gives false, and no row gives def.
	 */
	private static boolean getBooleanValue(Cursor cursor, boolean def)
	{
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				def = cursor.getInt(0) > 0 ? true : false;
			}
			cursor.close();
		}
		return def;
	}

	/**
	 * Integer variant. Callers choose the default: -1 for the new-item counters and the filter
	 * city id, 0 elsewhere.
	 */
	private static int getIntegerValue(Cursor cursor, int def)
	{
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				def = cursor.getInt(0);
			}
			cursor.close();
		}
		return def;
	}

	/**
	 * Long variant, used for timestamps, paging markers and ids, whose getters all pass 0 as the
	 * default.
	 */
	private static long getLongValue(Cursor cursor, long def)
	{
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				def = cursor.getLong(0);
			}
			cursor.close();
		}
		return def;
	}

	/**
	 * Float variant, used only for the stored location, where a missing row yields 0.
	 */
	private static float getFloatValue(Cursor cursor, float def)
	{
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				def = cursor.getFloat(0);
			}
			cursor.close();
		}
		return def;
	}

	/**
	 * A null token is written as an explicit null under the key rather than skipped, so the insert
	 * always carries ACCESS_TOKEN.
	 */
	public static void saveTokenInPreference(String accessToken, Context context)
	{
		ContentValues values = new ContentValues();
		if (accessToken == null)
		{
			values.putNull(ACCESS_TOKEN);
		}
		else
		{
			values.put(ACCESS_TOKEN, accessToken);
		}
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Returns null when nothing has been stored under the key.
	 */
	public static String getTokenFromPreference(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(ACCESS_TOKEN, "string"), null, null, null, null);
		return getStringValue(cursor, null);
	}

	/**
	 * Updates the static cache before storing, so later getters in this process skip the query.
	 * The cache holds what Utils.toLong gives with fallback 0L. The raw string is stored as given,
	 * and when the parsed value is not positive the getters ignore the cache and go back to the
	 * store.
	 */
	public static void saveUserIdInPreference(String userId, Context context)
	{
		Storage.userId = Utils.toLong(userId, 0L);
		ContentValues values = new ContentValues();
		values.put(USER_ID, userId);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Stored as a boolean and read through getBooleanValue, so a missing row reads as not
	 * activated.
	 */
	public static void saveIsUserActivated(boolean isActivated, Context context)
	{
		ContentValues values = new ContentValues();
		values.put(USER_IS_ACTIVATED, isActivated);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static boolean isUserActivated(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(USER_IS_ACTIVATED, "boolean"), null, null, null, null);
		return getBooleanValue(cursor, false);
	}

	/**
	 * Stored as a long; getUserFbId returns 0 when none has been saved.
	 */
	public static void saveFbId(long fbId, Context context)
	{
		ContentValues values = new ContentValues();
		values.put(USER_FB_ID, fbId);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Serves the cached id while it is positive. Otherwise it queries the stored string on every
	 * call, because this path never fills the cache.
	 */
	public static String getUserIdFromPreference(Context context)
	{
		if (userId > 0)
		{
			return String.valueOf(userId);
		}
		Cursor cursor = context.getContentResolver().query(GlomperStore.storageContentUri(USER_ID, "string"),
				null, null, null, null);
		return getStringValue(cursor, USER_ID);
	}

	/**
	 * Same lookup as getUserIdFromPreference, but parses the stored string with Utils.toLong using
	 * 0 as the fallback and returns it boxed.
	 */
	public static Long getUserLongId(Context context)
	{
		if (userId > 0)
		{
			return userId;
		}
		Cursor cursor = context.getContentResolver().query(GlomperStore.storageContentUri(USER_ID, "string"),
				null, null, null, null);
		return Utils.toLong(getStringValue(cursor, USER_ID), 0L);
	}

	public static Long getUserFbId(Context context)
	{
		Cursor cursor = context.getContentResolver().query(GlomperStore.storageContentUri(USER_FB_ID, "long"),
				null, null, null, null);
		return getLongValue(cursor, 0L);
	}

	/**
	 * Stores the current wall-clock time in milliseconds. The getter returns 0 before the first
	 * save, which is older than any real timestamp.
	 */
	public static void saveLastStreamUdpateTime(Context context)
	{
		ContentValues values = new ContentValues();
		values.put(STREAMS_LAST_UPDATE_TIME, System.currentTimeMillis());
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static long getLastStreamUdpateTime(Context context)
	{
		Cursor cursor = context.getContentResolver().query(GlomperStore.storageContentUri(STREAMS_LAST_UPDATE_TIME, "long"),
				null, null, null, null);
		return getLongValue(cursor, 0L);
	}

	/**
	 * Event counters read 0 until saveTodayEventsCount or saveTodayFavEventsCount has run.
	 */
	public static int getTodayEventsCount(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(EVENTS_COUNT, "integer"), null, null, null, null);
		return getIntegerValue(cursor, 0);
	}

	public static void saveTodayEventsCount(Context context, int count)
	{
		ContentValues values = new ContentValues();
		values.put(EVENTS_COUNT, count);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static int getTodayFavEventsCount(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(EVENTS_FAV_COUNT, "integer"), null, null, null, null);
		return getIntegerValue(cursor, 0);
	}

	public static void saveTodayFavEventsCount(Context context, int count)
	{
		ContentValues values = new ContentValues();
		values.put(EVENTS_FAV_COUNT, count);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Subscription paging state. My-state is a string defaulting to "0", and the serial and
	 * load-before markers are longs defaulting to 0. These are the same values resetSubsState
	 * writes, so a reset store reads like a fresh one.
	 */
	public static String getSubsMyState(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(GET_SUB_MY_STATE, "string"), null, null, null, null);
		return getStringValue(cursor, "0");
	}

	public static long getSubsLoadBefore(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(SUB_LOAD_BEFORE, "long"), null, null, null, null);
		return getLongValue(cursor, 0L);
	}

	public static long getSubsLastSerial(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(SUB_LAST_SERIAL, "long"), null, null, null, null);
		return getLongValue(cursor, 0L);
	}

	public static void saveSubsMyState(Context context, String myState)
	{
		ContentValues values = new ContentValues();
		values.put(GET_SUB_MY_STATE, myState);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static void saveSubsLoadBefore(Context context, long loadBefore)
	{
		ContentValues values = new ContentValues();
		values.put(SUB_LOAD_BEFORE, loadBefore);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static void saveSubsLastSerial(Context context, long lastSerial)
	{
		ContentValues values = new ContentValues();
		values.put(SUB_LAST_SERIAL, lastSerial);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static long getSubsLoadBeforeDate(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(SUB_LOAD_BEFORE_DATE, "long"), null, null, null, null);
		return getLongValue(cursor, 0L);
	}

	public static void saveSubsLoadBeforeDate(Context context, long loadBeforeDate)
	{
		ContentValues values = new ContentValues();
		values.put(SUB_LOAD_BEFORE_DATE, loadBeforeDate);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Writes all paging markers and the contact, friend and photo counters in one insert. The
	 * new-item counters go to -1 and the totals to 0, matching the defaults their getters use when
	 * nothing is stored. The friend list visit time returns to 0, and NEW_POST_COUNT is left
	 * untouched.
	 */
	public static void resetSubsState(Context context)
	{
		log.d("Storage: resetSubsState()");
		ContentValues values = new ContentValues();
		values.put(SUB_LAST_SERIAL, 0L);
		values.put(SUB_LOAD_BEFORE, 0L);
		values.put(GET_SUB_MY_STATE, "0");
		values.put(SUB_LOAD_BEFORE_DATE, 0L);
		values.put(NEW_CONTACTS_COUNT, -1);
		values.put(NEW_FRIENDS_ME_COUNT, -1);
		values.put(NEW_PHOTOS_COUNT, -1);

		values.put(CONTACTS_COUNT, 0);
		values.put(FRIENDS_COUNT, 0);
		values.put(FRIENDS_ME_COUNT, 0);
		values.put(PHOTOS_COUNT, 0);

		values.put(FRIEND_LIST_LAST_VISIT_TIME, 0L);

		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Stores city id, name, coordinates and radius in one call so they change together. The
	 * coordinates are longs, and the readers return them in the same form.
	 */
	public static void saveEventsFilter(Context context, int cityId, String cityName, long filterLatitude, long filterLongitude,
			int filterRadius)
	{
		ContentValues values = new ContentValues();
		values.put(EVENTS_FILTER_CITY_ID, cityId);
		values.put(EVENTS_FILTER_CITY_NAME, cityName);
		values.put(EVENTS_FILTER_LATITUDE, filterLatitude);
		values.put(EVENTS_FILTER_LONGITUDE, filterLongitude);
		values.put(EVENTS_FILTER_RADIUS, filterRadius);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Returns null when no filter has been saved. The city id reader defaults to -1, and the
	 * coordinate and radius readers default to 0.
	 */
	public static String loadEventsFilterCityName(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(EVENTS_FILTER_CITY_NAME, "string"), null, null, null, null);
		return getStringValue(cursor, null);
	}

	public static long loadEventsFilterLatitude(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(EVENTS_FILTER_LATITUDE, "long"), null, null, null, null);
		return getLongValue(cursor, 0L);
	}

	public static long loadEventsFilterLongitude(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(EVENTS_FILTER_LONGITUDE, "long"), null, null, null, null);
		return getLongValue(cursor, 0L);
	}

	public static int loadEventsFilterRadius(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(EVENTS_FILTER_RADIUS, "integer"), null, null, null, null);
		return getIntegerValue(cursor, 0);
	}

	public static int loadEventsFilterCityId(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(EVENTS_FILTER_CITY_ID, "integer"), null, null, null, null);
		return getIntegerValue(cursor, -1);
	}

	public static int getFriendsCount(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(FRIENDS_COUNT, "integer"), null, null, null, null);
		return getIntegerValue(cursor, 0);
	}

	public static int getFriendsMeCount(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(FRIENDS_ME_COUNT, "integer"), null, null, null, null);
		return getIntegerValue(cursor, 0);
	}

	public static int getContactsCount(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(CONTACTS_COUNT, "integer"), null, null, null, null);
		return getIntegerValue(cursor, 0);
	}

	/**
	 * Replaces totals and new counts for contacts and friends in one insert. With Glomper.DEBUG
	 * on, the log line first runs four extra queries, so it shows the values stored before this
	 * write.
	 */
	public static void saveContacts(Context context, int contacts, int newContacts, int friends, int friendsMe, int newFriendsMe)
	{
		if (Glomper.DEBUG)
		{
			Log.d("CONTACTS", "contacts: " + contacts + "; newCont = " + newContacts + "; friends = " + friends + "; newFriends = "
					+ newFriendsMe + "; nowFriends: " + getFriendsCount(context) + "; nowContacts: " + getContactsCount(context)
					+ "; oldnewcontacts: " + getNewContactsCount(context) + "; oldnewfriends: " + getNewFriendsMeCount(context));
		}
		ContentValues values = new ContentValues();
		values.put(FRIENDS_COUNT, friends);
		values.put(FRIENDS_ME_COUNT, friendsMe);
		values.put(NEW_FRIENDS_ME_COUNT, newFriendsMe);
		values.put(CONTACTS_COUNT, contacts);
		values.put(NEW_CONTACTS_COUNT, newContacts);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
		if (Glomper.DEBUG)
		{
			Log.d("CONTACTS", "end");
		}
	}

	/**
	 * Updates only the two totals. FRIENDS_ME_COUNT and both new-item counts keep their stored
	 * values.
	 */
	public static void saveContacts(Context context, int contacts, int friends)
	{
		if (Glomper.DEBUG)
		{
			Log.d("CONTACTS", "contacts: " + contacts + "; friends = " + friends + "; nowFriends: " + getFriendsCount(context)
					+ "; nowContacts: " + getContactsCount(context) + "; oldnewcontacts: " + getNewContactsCount(context)
					+ "; oldnewfriends: " + getNewFriendsMeCount(context));
		}
		ContentValues values = new ContentValues();
		values.put(FRIENDS_COUNT, friends);
		values.put(CONTACTS_COUNT, contacts);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
		if (Glomper.DEBUG)
		{
			Log.d("CONTACTS", "end");
		}
	}

	public static int getNewPostsCount(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(NEW_POST_COUNT, "integer"), null, null, null, null);
		return getIntegerValue(cursor, 0);
	}

	/**
	 * Defaults to -1, the same value resetSubsState writes, while resetNewFriendsMeCount writes 0.
	 * Callers can therefore tell a reset or missing count from a cleared one.
	 */
	public static int getNewFriendsMeCount(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(NEW_FRIENDS_ME_COUNT, "integer"), null, null, null, null);
		return getIntegerValue(cursor, -1);
	}

	public static int getNewContactsCount(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(NEW_CONTACTS_COUNT, "integer"), null, null, null, null);
		return getIntegerValue(cursor, -1);
	}

	/**
	 * Reads the old count before writing the new one, so it stamps NOTIFICATION_TIME only when the
	 * count rises. Example: with 3 stored, newPosts 5 gives 5 - 3 = 2 > 0 and saves the time;
	 * newPosts 3 or 2 does not, and newPosts 0 never does. Moving the read after the insert would
	 * compare the value with itself and never stamp.
	 */
	public static void saveNewPostCount(Context context, int newPosts)
	{
		log.d("Storage: saveNewPostCount(): start newPosts=%d", newPosts);
		if (newPosts > 0 && newPosts - getNewPostsCount(context) > 0)
		{
			saveNotificationTime(context);
		}
		ContentValues values = new ContentValues();
		values.put(NEW_POST_COUNT, newPosts);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
		log.d("Storage: saveNewPostCount(): end");
	}

	/**
	 * Stores the value under NEW_PHOTOS_COUNT alone, leaving PHOTOS_COUNT untouched.
	 */
	public static void saveNewPhotosCount(Context context, int newPosts)
	{
		ContentValues values = new ContentValues();
		values.put(NEW_PHOTOS_COUNT, newPosts);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Writes 0, not -1, so a cleared count reads differently from the value resetSubsState writes.
	 */
	public static void resetNewPhotosCount(Context context)
	{
		ContentValues values = new ContentValues();
		values.put(NEW_PHOTOS_COUNT, 0);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Clears both the new-friend and new-contact counts to 0 in a single insert.
	 */
	public static void resetNewFriendsMeCount(Context context)
	{
		ContentValues values = new ContentValues();
		values.put(NEW_FRIENDS_ME_COUNT, 0);
		values.put(NEW_CONTACTS_COUNT, 0);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static void resetNewPostsCount(Context context)
	{
		ContentValues values = new ContentValues();
		values.put(NEW_POST_COUNT, 0);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static int getPhotosCount(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(PHOTOS_COUNT, "integer"), null, null, null, null);
		return getIntegerValue(cursor, 0);
	}

	/**
	 * Defaults to -1 like the other new-item counters.
	 */
	public static int getNewPhotosCount(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(NEW_PHOTOS_COUNT, "integer"), null, null, null, null);
		return getIntegerValue(cursor, -1);
	}

	/**
	 * Sets both total and new count. The single-count overload below leaves NEW_PHOTOS_COUNT as it
	 * is.
	 */
	public static void savePhotos(Context context, int photos, int newPhotos)
	{
		ContentValues values = new ContentValues();
		values.put(PHOTOS_COUNT, photos);
		values.put(NEW_PHOTOS_COUNT, newPhotos);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static void savePhotos(Context context, int photos)
	{
		ContentValues values = new ContentValues();
		values.put(PHOTOS_COUNT, photos);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static void saveMyAvatarUrl(Context context, String myAvatarUrl)
	{
		ContentValues values = new ContentValues();
		values.put(MY_AVATAR_URL, myAvatarUrl);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static String getMyAvatarUrl(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(MY_AVATAR_URL, "string"), null, null, null, null);
		return getStringValue(cursor, null);
	}

	/**
	 * USER_NAME is the first and last name joined by one space. String concatenation writes a null
	 * part as the text null, while the separate first and last name keys store the null itself.
	 */
	public static void saveUserName(Context context, String userFisrstName, String userLastName)
	{
		ContentValues values = new ContentValues();
		values.put(USER_NAME, userFisrstName + " " + userLastName);
		values.put(USER_FIRST_NAME, userFisrstName);
		values.put(USER_LAST_NAME, userLastName);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Writes the same name fields as saveUserName plus email and password, all in one insert.
	 * clearPassword later nulls only the password.
	 */
	public static void saveRegistrationForName(Context context, String email, String password, String fisrtName, String lastName)
	{
		ContentValues values = new ContentValues();
		values.put(USER_NAME, fisrtName + " " + lastName);
		values.put(USER_FIRST_NAME, fisrtName);
		values.put(USER_LAST_NAME, lastName);
		values.put(USER_EMAIL, email);
		values.put(USER_PASS, password);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Writes an explicit null for the password; the email and name keys keep their values.
	 */
	public static void clearPassword(Context context)
	{
		ContentValues values = new ContentValues();
		values.putNull(USER_PASS);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static String getUserEmail(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(USER_EMAIL, "string"), null, null, null, null);
		return getStringValue(cursor, null);
	}

	public static String getUserPass(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(USER_PASS, "string"), null, null, null, null);
		return getStringValue(cursor, null);
	}

	/**
	 * Returns the combined name written by saveUserName or saveRegistrationForName, or null when
	 * neither has run.
	 */
	public static String getUserName(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(USER_NAME, "string"), null, null, null, null);
		return getStringValue(cursor, null);
	}

	public static String getUserFirstName(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(USER_FIRST_NAME, "string"), null, null, null, null);
		return getStringValue(cursor, null);
	}

	public static String getUserLastName(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(USER_LAST_NAME, "string"), null, null, null, null);
		return getStringValue(cursor, null);
	}

	/**
	 * The location readers return 0 when nothing is stored, so an unsaved location reads as
	 * latitude 0, longitude 0.
	 */
	public static float getMyLat(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(MY_LOCATION_LAT, "float"), null, null, null, null);
		return getFloatValue(cursor, 0);
	}

	public static float getMyLon(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(MY_LOCATION_LON, "float"), null, null, null, null);
		return getFloatValue(cursor, 0);
	}

	/**
	 * Both coordinates are written by one call, while each reader still queries its own key
	 * separately.
	 */
	public static void saveMyLocation(Context context, float latitude, float longitude)
	{
		ContentValues values = new ContentValues();
		values.put(MY_LOCATION_LAT, latitude);
		values.put(MY_LOCATION_LON, longitude);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Stores both connection flags together; each getter reads its own flag and defaults to false.
	 */
	public static void saveAccountsSettings(Context context, boolean isFacebookInformConnected, boolean isTwitterInformConnected)
	{
		ContentValues values = new ContentValues();
		values.put(FACEBOOK_IS_CONNECTED, isFacebookInformConnected);
		values.put(TWITTER_IS_CONNECTED, isTwitterInformConnected);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static boolean getFacebookAccauntSettings(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(FACEBOOK_IS_CONNECTED, "boolean"), null, null, null, null);
		return getBooleanValue(cursor, false);
	}

	public static boolean getTwitterAccauntSettings(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(TWITTER_IS_CONNECTED, "boolean"), null, null, null, null);
		return getBooleanValue(cursor, false);
	}

	/**
	 * Stores the enum constant's name() so getDefaultPostPrivacy can rebuild it with valueOf.
	 * Renaming a PostPrivacy constant makes previously saved names fall back to PUBLIC.
	 */
	public static void saveDefaultPostPrivacy(Context context, PostPrivacy postPrivacy)
	{
		ContentValues values = new ContentValues();
		values.put(DEFAULT_POST_PRIVACY, postPrivacy.name());
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Falls back to PUBLIC when nothing, null or an empty string is stored, and when valueOf
	 * rejects the stored text, for example a name not present in the enum.
	 */
	public static PostPrivacy getDefaultPostPrivacy(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(DEFAULT_POST_PRIVACY, "string"), null, null, null, null);
		String privacy = getStringValue(cursor, null);
		if (TextUtils.isEmpty(privacy))
		{
			return PostPrivacy.PUBLIC;
		}
		else
		{
			try
			{
				return PostPrivacy.valueOf(privacy);
			}
			catch (Exception e)
			{
				return PostPrivacy.PUBLIC;
			}
		}
	}

	/**
	 * Stored by enum name, in the same way as saveDefaultPostPrivacy.
	 */
	public static void saveStartActivityId(Context context, MenuEnum activityType)
	{
		ContentValues values = new ContentValues();
		values.put(START_ACTIVITY, activityType.name());
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Decodes the name the same way as getDefaultPostPrivacy, but takes the fallback from the
	 * application's activity navigator. This requires the application context to be an
	 * EventsApplication, or the cast throws ClassCastException.
	 */
	public static MenuEnum getStartActivityId(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(START_ACTIVITY, "string"), null, null, null, null);
		String activity = getStringValue(cursor, null);
		if (TextUtils.isEmpty(activity))
		{
			return ((EventsApplication)context.getApplicationContext()).getActivityNavigator().getDefStartActivity();
		}
		else
		{
			try
			{
				return MenuEnum.valueOf(activity);
			}
			catch (Exception e)
			{
				return ((EventsApplication)context.getApplicationContext()).getActivityNavigator().getDefStartActivity();
			}
		}
	}

	/**
	 * Issues one delete at the storage URI with no selection, so how much is removed is up to the
	 * provider. The static userId cache is not changed here, so the user-id getters keep returning
	 * it within this process.
	 */
	public static void resetAll(Context context)
	{
		context.getContentResolver().delete(GlomperStore.storageContentUri(), null, null);
	}

	/**
	 * Stamps NOTIFICATION_TIME with the current time in milliseconds; saveNewPostCount calls this
	 * when the new-post count rises.
	 */
	public static void saveNotificationTime(Context context)
	{
		ContentValues values = new ContentValues();
		values.put(NOTIFICATION_TIME, System.currentTimeMillis());
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Zeroes LAST_NOTIFICATION_TIME and leaves NOTIFICATION_TIME as it is.
	 */
	public static void resetNotificationTime(Context context)
	{
		ContentValues values = new ContentValues();
		values.put(LAST_NOTIFICATION_TIME, 0L);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Copies the current NOTIFICATION_TIME into LAST_NOTIFICATION_TIME, reading it with a separate
	 * query first. Example: a stamp of 5000 ms makes both keys 5000, and a later
	 * saveNotificationTime moves only NOTIFICATION_TIME ahead.
	 */
	public static void resetLastNotificationTime(Context context)
	{
		ContentValues values = new ContentValues();
		values.put(LAST_NOTIFICATION_TIME, getNotificationTime(context));
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static long getLastNotificationTime(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(LAST_NOTIFICATION_TIME, "long"), null, null, null, null);
		return getLongValue(cursor, 0L);
	}

	public static long getNotificationTime(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(NOTIFICATION_TIME, "long"), null, null, null, null);
		return getLongValue(cursor, 0L);
	}

	/**
	 * Stores only the token; the expiry and token time from the three-argument form keep their
	 * earlier values.
	 */
	public static void saveFb(Context context, String fbAccessToken)
	{
		ContentValues values = new ContentValues();
		values.put(FB_ACCESS_TOKEN, fbAccessToken);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Records the token, the caller's expires value unchanged, and the current time in
	 * milliseconds under FB_TOKEN_TIME, all in one insert.
	 */
	public static void saveFb(Context context, String fbAccessToken, long expires)
	{
		ContentValues values = new ContentValues();
		values.put(FB_ACCESS_TOKEN, fbAccessToken);
		values.put(FB_EXPIRE, expires);
		values.put(FB_TOKEN_TIME, System.currentTimeMillis());
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static String getFBAccessToken(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(FB_ACCESS_TOKEN, "string"), null, null, null, null);
		return getStringValue(cursor, null);
	}

	public static long getFBExpire(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(FB_EXPIRE, "long"), null, null, null, null);
		return getLongValue(cursor, 0L);
	}

	public static long getFBTokenTime(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(FB_TOKEN_TIME, "long"), null, null, null, null);
		return getLongValue(cursor, 0L);
	}

	public static void saveCrossPostFb(Context context, boolean crossPostFb)
	{
		ContentValues values = new ContentValues();
		values.put(CROSS_POST_FB, crossPostFb);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static boolean getCrossPostFb(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(CROSS_POST_FB, "boolean"), null, null, null, null);
		return getBooleanValue(cursor, false);
	}

	public static boolean getCrossPostTw(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(CROSS_POST_TW, "boolean"), null, null, null, null);
		return getBooleanValue(cursor, false);
	}

	public static void saveCrossPostTw(Context context, boolean crossPostTw)
	{
		ContentValues values = new ContentValues();
		values.put(CROSS_POST_TW, crossPostTw);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Defaults to 0 when no version has been saved.
	 */
	public static int getDbVersion(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(DB_VERSION, "integer"), null, null, null, null);
		return getIntegerValue(cursor, 0);
	}

	public static void saveDbVersion(Context context, int dbVersion)
	{
		ContentValues values = new ContentValues();
		values.put(DB_VERSION, dbVersion);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Defaults to false, so a read before any save reports no connection.
	 */
	public static boolean getLastConnectivityStatus(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(LAST_CONNECTIVITY_STATUS, "boolean"), null, null, null, null);
		return getBooleanValue(cursor, false);
	}

	public static void saveLastConnectivityStatus(Context context, boolean isConnected)
	{
		ContentValues values = new ContentValues();
		values.put(LAST_CONNECTIVITY_STATUS, isConnected);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Unlike the other string readers, defaults to an empty string rather than null, so callers
	 * always receive a non-null value.
	 */
	public static String getInvitePeople(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(INVITED_FRIENDS, "string"), null, null, null, null);
		return getStringValue(cursor, "");
	}

	public static void saveInvitedFriends(Context context, String invitedFriends)
	{
		ContentValues values = new ContentValues();
		values.put(INVITED_FRIENDS, invitedFriends);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static void saveLastSpaceCheck(Context context, long timestamp)
	{
		ContentValues values = new ContentValues();
		values.put(LAST_SPACE_CHECK_TIMESTAMP, timestamp);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static long getLastSpaceCheck(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(LAST_SPACE_CHECK_TIMESTAMP, "long"), null, null, null, null);
		return getLongValue(cursor, 0L);
	}

	public static void saveOgFlags(Context context, int ogFlags)
	{
		ContentValues values = new ContentValues();
		values.put(OG_FLAGS, ogFlags);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static int getOgFlags(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(OG_FLAGS, "integer"), null, null, null, null);
		return getIntegerValue(cursor, 0);
	}

	/**
	 * resetSubsState zeroes this together with the contact counters; it reads 0 when unset.
	 */
	public static void saveFriendsListVisitTime(Context context, long time)
	{
		ContentValues values = new ContentValues();
		values.put(FRIEND_LIST_LAST_VISIT_TIME, time);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static long getFriendsListVisitTime(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(FRIEND_LIST_LAST_VISIT_TIME, "long"), null, null, null, null);
		return getLongValue(cursor, 0L);
	}

	public static void saveFbSettingsShownTime(Context context)
	{
		ContentValues values = new ContentValues();
		values.put(IS_FB_SETTINGS_SHOWN, true);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static boolean isFbSettingsShown(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(IS_FB_SETTINGS_SHOWN, "boolean"), null, null, null, null);
		return getBooleanValue(cursor, false);
	}

	public static boolean isFriendsListShown(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(IS_FRIENDS_LIST_SHOWN, "boolean"), null, null, null, null);
		return getBooleanValue(cursor, false);
	}

	public static void saveFriendsListShown(Context context)
	{
		ContentValues values = new ContentValues();
		values.put(IS_FRIENDS_LIST_SHOWN, true);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static void saveShareShown(Context context)
	{
		ContentValues values = new ContentValues();
		values.put(IS_SHARE_SHOWN, true);
		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	public static boolean isShareShown(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(IS_SHARE_SHOWN, "boolean"), null, null, null, null);
		return getBooleanValue(cursor, false);
	}

	/**
	 * token must be non-null; its token and secret are written in one insert.
	 */
	public static void saveTw(Context context, AccessToken token)
	{
		ContentValues values = new ContentValues();
		values.put(TW_ACCESS_TOKEN, token.getToken());
		values.put(TW_ACCESS_TOKEN_SECRET, token.getTokenSecret());

		context.getContentResolver().insert(GlomperStore.storageContentUri(), values);
	}

	/**
	 * Queries the secret only when a non-empty token is stored, and otherwise returns null without
	 * a second query. The secret may still come back null and is passed to AccessToken as it is.
	 */
	public static AccessToken getTwToken(Context context)
	{
		Cursor cursor = context.getContentResolver().query(
				GlomperStore.storageContentUri(TW_ACCESS_TOKEN, "string"), null, null, null, null);
		String token = getStringValue(cursor, null);
		if (!TextUtils.isEmpty(token))
		{
			cursor = context.getContentResolver().query(
					GlomperStore.storageContentUri(TW_ACCESS_TOKEN_SECRET, "string"), null, null, null, null);
			String secret = getStringValue(cursor, null);
			return new AccessToken(token, secret);
		}
		else
		{
			return null;
		}
	}
}
