/*
 * Maps the one "when" keyword to an id and back, and turns the id into a posts selection. toInt
 * and toString are inverses for "plans" and 1; any other input gives 0 or null.
 */
package com.quanolor.event.utils;

import com.quanolor.event.Utils;

/**
 * The "when" entries of a stream filter: each keyword (its dataIndex) has an id > 0 and an SQL
 * clause over the posts columns. The only keyword in use is "plans": plans that are not over.
 */
public final class FuzzyDate {

	private static final int PLANS = 1;
	private static final String PLANS_NAME = "plans";

	private FuzzyDate() {
	}

	/**
	 * The id of the keyword, or 0 for one that is not known.
	 */
	public static int toInt(String dataIndex) {
		return PLANS_NAME.equals(dataIndex) ? PLANS : 0;
	}

	/**
	 * The keyword of the id, or null for one that is not known.
	 */
	public static String toString(int id) {
		return id == PLANS ? PLANS_NAME : null;
	}

	/**
	 * The selection of the posts in the time window of the id; null for an id that is not known.
	 */
	public static String toSQL(int id) {
		// The cut-off is fixed into the string when it is built, so a selection kept past that day
		// still compares against that day.
		if (id == PLANS) {
			// not over: the end day is today or later
			return "posts.end_date_only >= " + Utils.cutTime(System.currentTimeMillis());
		}
		return null;
	}
}
