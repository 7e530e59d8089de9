package com.quanolor.event;

import android.location.Location;

import com.quanolor.event.network.commands.util.JsonParserHelper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

/**
 * Static helpers for numbers, ids, dates (local time) and coordinates.
 */
public final class Utils {

	private static final long HOUR_MILLIS = 60 * 60 * 1000L;
	private static final long DAY_MILLIS = 24 * HOUR_MILLIS;
	/** metres in one degree of latitude (and of longitude on the equator) */
	private static final double METERS_PER_DEGREE = 111320;

	private Utils() {
	}

	/**
	 * Plain decimal with a point whatever the locale, e.g. 45.5 gives "45.5" (for query values).
	 */
	public static String toString(double value) {
		return BigDecimal.valueOf(value).toPlainString();
	}

	/**
	 * Comma-joined ids, e.g. for an "_id in (...)" selection.
	 */
	public static String toString(Collection<Long> ids) {
		return JsonParserHelper.collectionToString(ids);
	}

	/**
	 * The number in s, or def when s is null or not a number.
	 */
	public static long toLong(String s, long def) {
		if (s == null) {
			return def;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * The number in s, or 0 when s is null or not a number.
	 */
	public static double toDouble(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The local midnight that starts the day of time.
	 */
	public static long cutTime(long time) {
		final Calendar date = Calendar.getInstance();
		date.setTimeInMillis(time);
		cutTime(date);
		return date.getTimeInMillis();
	}

	public static void cutTime(Calendar date) {
		date.set(Calendar.HOUR_OF_DAY, 0);
		cutMinutes(date);
	}

	/**
	 * Rounds down to the hour: 14:05 and 14:40 both become 14:00.
	 */
	public static void cutMinutes(Calendar date) {
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * The event is over: its end has passed; with no end (0), the day it was created has passed.
	 */
	public static boolean isOld(long end, long created) {
		final long now = System.currentTimeMillis();
		if (end != 0) {
			return end < now;
		}
		return cutTime(created) + DAY_MILLIS <= now;
	}

	/**
	 * The event is running: its start (its creation when it has no start) has come and it is not
	 * over.
	 */
	public static boolean isStarted(long start, long end, long created) {
		final long begin = start != 0 ? start : created;
		return begin <= System.currentTimeMillis() && !isOld(end, created);
	}

	/**
	 * Now is within the hour before the start. A started event is isStarted's case, so the end
	 * is not needed.
	 */
	public static boolean isHourBeforeStart(long start, long end) {
		final long now = System.currentTimeMillis();
		return start != 0 && now < start && start - now <= HOUR_MILLIS;
	}

	/**
	 * The event starts (or, without a start, was created) within the next hour.
	 */
	public static boolean isWillStarInHour(long start, long created) {
		final long begin = start != 0 ? start : created;
		final long now = System.currentTimeMillis();
		return now < begin && begin - now <= HOUR_MILLIS;
	}

	public static boolean isFuture(long time) {
		return time > System.currentTimeMillis();
	}

	public static boolean isToday(long time) {
		return isSameDay(time, System.currentTimeMillis());
	}

	public static boolean isToday(Calendar date) {
		return isToday(date.getTimeInMillis());
	}

	public static boolean isTomorrow(long time) {
		final Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		return isSameDay(time, tomorrow.getTimeInMillis());
	}

	public static boolean isSameDay(long time1, long time2) {
		return cutTime(time1) == cutTime(time2);
	}

	public static boolean isSameMonth(long time1, long time2) {
		final Calendar date1 = Calendar.getInstance();
		date1.setTimeInMillis(time1);
		final Calendar date2 = Calendar.getInstance();
		date2.setTimeInMillis(time2);
		return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR)
				&& date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH);
	}

	/**
	 * The time carries a time of day (it is not a local midnight), so it is shown with the hour.
	 */
	public static boolean isFullDateFormat(long time) {
		return time != cutTime(time);
	}

	/**
	 * Metres between the two points, or -1 when either point is unknown (0,0).
	 */
	public static int getDistance(double lat1, double lon1, double lat2, double lon2) {
		if ((lat1 == 0 && lon1 == 0) || (lat2 == 0 && lon2 == 0)) {
			return -1;
		}
		final float[] results = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return Math.round(results[0]);
	}

	/**
	 * A coordinate for a maps.google.com URL, with a decimal point whatever the locale.
	 */
	public static String convertToGoogleCoord(float coord) {
		return String.format(Locale.US, "%f", coord);
	}

	/**
	 * Opposite corners {{lat1,lon1},{lat2,lon2}} of the square centred on the point whose half
	 * side is halfSize metres.
	 */
	public static double[][] squareWithHalfSize(double latitude, double longitude, int halfSize) {
		final double dLat = halfSize / METERS_PER_DEGREE;
		final double dLon = halfSize / (METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude)));
		return new double[][] { { latitude - dLat, longitude - dLon }, { latitude + dLat, longitude + dLon } };
	}

	/**
	 * Local midnight of the day days days ago.
	 */
	public static long getDateMinus(int days) {
		final Calendar date = Calendar.getInstance();
		cutTime(date);
		date.add(Calendar.DAY_OF_YEAR, -days);
		return date.getTimeInMillis();
	}

	/**
	 * The first name: the first word of the full name.
	 */
	public static String cutName(String name) {
		if (name == null) {
			return null;
		}
		final String trimmed = name.trim();
		final int space = trimmed.indexOf(' ');
		return space < 0 ? trimmed : trimmed.substring(0, space);
	}

	/**
	 * Both locations are at the same latitude and longitude; a null one equals only null.
	 */
	public static boolean isLocationsEqual(Location loc1, Location loc2) {
		if (loc1 == null || loc2 == null) {
			return loc1 == loc2;
		}
		return loc1.getLatitude() == loc2.getLatitude() && loc1.getLongitude() == loc2.getLongitude();
	}
}
