/*
 * Turns a JSON filter description into Filter objects, each of which appends an SQL condition for
 * the posts query, and turns such filters back into JSON. build reads the "what", "where", "when"
 * and "who" arrays in that order and passes each one to its own builder, so the order of the
 * filters, and of their AND-ed clauses, follows that order. getSelection then threads a selection
 * string through the filters, starting from null. toJsonString regroups filters by the marker
 * interfaces WhatFilter, WhereFilter and WhenFilter, while getParams reads the "params" array into
 * Params objects on its own.
 */
package com.quanolor.event.ui.activities.streams;

import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.Utils;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.utils.FuzzyDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamFilters {

	private static final GlomperLogger log = GlomperLogger.getLogger();

	/**
	 * Keys of each entry object: the builders read the data index and value from them, and
	 * buildJson writes the same keys, so the output of toJsonString uses the names that build
	 * looks for.
	 */
	private static final String DATA_INDEX = "dataIndex";
	private static final String VALUE = "value";
	private static final String ACTION = "action";

	public static class FavouritesFilter extends FilterBase implements WhatFilter {

		@Override
		public String selection(String selection) {
			// Adds a fixed condition that keeps posts whose event_my_status differs from 2; it is
			// serialized with only a data index, because buildJson drops a null value.
			return buildAndClause(selection, "posts.event_my_status <> 2");
		}

		@Override
		public String[] selectionArgs(String[] selectionArgs) {
			return selectionArgs;
		}

		@Override
		public JSONObject[] toJson() throws JSONException {
			return new JSONObject[] { buildJson("favorites", null, null) };
		}
	}

	public static class EventsFilter extends FilterBase implements WhatFilter {

		private final boolean event;

		public EventsFilter(boolean event) {
			this.event = event;
		}

		public String selection(String selection) {
			// The flag becomes a literal 1 or 0 in the SQL, so this filter needs no selection
			// arguments.
			return buildAndClause(selection, "posts.is_event = " + (event ? "1" : "0"));
		}

		public String[] selectionArgs(String[] selectionArgs) {
			return selectionArgs;
		}

		@Override
		public JSONObject[] toJson() throws JSONException {
			return new JSONObject[] { buildJson("is_event", event ? 1 : 0, null) };
		}
	}

	public static class KindsFilter extends FilterBase implements WhatFilter {

		private final String kinds;

		public KindsFilter(String kinds) {
			this.kinds = kinds;
		}

		@Override
		public String selection(String selection) {
			// The three expressions are joined with spaces, so kinds "1, 2" yields the clause "
			// posts.kind IN ( 1,2 )" after toSqlList normalizes the list.
			return buildAndClause(selection, "posts.kind IN (", toSqlList(kinds), ")");
		}

		@Override
		public String[] selectionArgs(String[] selectionArgs) {
			return selectionArgs;
		}

		@Override
		public JSONObject[] toJson() throws JSONException {
			return new JSONObject[] { buildJson("kind", kinds, null) };
		}
	}

	public static class FuzzyFilter extends FilterBase implements WhenFilter {

		private int fuzzyId;

		public FuzzyFilter(int fuzzyId) {
			this.fuzzyId = fuzzyId;
		}

		@Override
		public String selection(String selection) {
			// The condition text comes entirely from FuzzyDate for the id that buildWhen chose.
			return buildAndClause(selection, FuzzyDate.toSQL(fuzzyId));
		}

		@Override
		public String[] selectionArgs(String[] selectionArgs) {
			return selectionArgs;
		}

		@Override
		public JSONObject[] toJson() throws JSONException {
			// The data index is FuzzyDate's name for the id, which is the same field buildWhen
			// passes to FuzzyDate.toInt when filters are read back.
			return new JSONObject[] { buildJson(FuzzyDate.toString(fuzzyId), null, null) };
		}
	}

	public static class NearPointFilter extends FilterBase implements WhereFilter {

		private double latitude;
		private double longitude;
		private double range;
		private boolean mutual = false; // only a mutual filter accepts later
										// latitude and longitude updates

		public NearPointFilter(double latitude, double longitude, double range) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.range = range;
		}

		public NearPointFilter(double latitude, double longitude, double range, boolean mutual) {
			this(latitude, longitude, range);
			this.mutual = mutual;
		}

		/**
		 * Ignored unless the filter was built as mutual, so a center parsed from JSON keeps its
		 * coordinates.
		 */
		public void setLatitude(double latitude) {
			if (mutual) {
				this.latitude = latitude;
			}
		}

		public void setLongitude(double longitude) {
			if (mutual) {
				this.longitude = longitude;
			}
		}

		/**
		 * Unlike the coordinates, the range can always be changed; buildWhere relies on this to
		 * apply a radius that is read after the center.
		 */
		public void setRange(double range) {
			this.range = range;
		}

		public double getRange() {
			return range;
		}

		@Override
		public boolean isFeedBased() {
			return true;
		}

		@Override
		public String selection(String selection) {
			// The range is truncated to an int before the nearby condition is built, so 1500.9 is
			// passed as 1500.
			return buildAndClause(selection, ProviderHelper.getNearbyPointSelection(latitude, longitude, (int) range));
		}

		@Override
		public String[] selectionArgs(String[] selectionArgs) {
			return selectionArgs;
		}

		@Override
		public JSONObject[] toJson() throws JSONException {
			// Writes two entries: the radius, and the center as "lat,lng" with action "==". The
			// center text has the comma form that toCoord splits when build reads it back; for
			// example, 1.5 and 2.5 become "1.5,2.5".
			return new JSONObject[] {
					buildJson("radius", range, null),
					buildJson("center", new StringBuilder(String.valueOf(latitude)).append(',').append(longitude)
							.toString(), "==") };
		}
	}

	public static class PublicGroupFilter extends FilterBase {

		private final String groups;

		public PublicGroupFilter(String groups) {
			this.groups = groups;
		}

		@Override
		public String selection(String selection) {
			return buildAndClause(selection, "group_id in (" + toSqlList(groups) + ")");
		}

		@Override
		public String[] selectionArgs(String[] selectionArgs) {
			return selectionArgs;
		}

		@Override
		public JSONObject[] toJson() throws JSONException {
			// Null means this filter has no JSON form; add skips a null array, and toJsonString
			// never calls this method because the class implements none of the marker interfaces.
			return null;
		}
	}

	public static class PrivateGroupFilter extends FilterBase {

		private final String users;

		public PrivateGroupFilter(String users) {
			this.users = users;
		}

		@Override
		public String selection(String selection) {
			// Matches posts by author id from a comma list normalized by toSqlList; a null list
			// gives "IN (null)", which SQL evaluates as unknown, so no rows match.
			return buildAndClause(selection, "posts.user_id IN (" + toSqlList(users) + ")");
		}

		@Override
		public String[] selectionArgs(String[] selectionArgs) {
			return selectionArgs;
		}

		@Override
		public JSONObject[] toJson() throws JSONException {
			return null;
		}
	}

	/**
	 * Each filter receives the selection built so far and returns it with its own condition AND-ed
	 * on; toJson may return null for a filter that has no JSON form.
	 */
	public interface Filter {

		String selection(String selection);

		/**
		 * Returns the selection arguments for this filter's selection.
		 */
		String[] selectionArgs(String[] selectionArgs);

		/**
		 * Converts the filter into its JSON representation.
		 */
		JSONObject[] toJson() throws JSONException;

		/**
		 * True only for filters that depend on the feed; NearPointFilter overrides FilterBase's
		 * false default and is the one such filter here.
		 */
		boolean isFeedBased();
	}

	public static interface Params {
	}

	/**
	 * Built from a params entry that has a numeric "useFeed" key; 1 gives true and any other
	 * number gives false.
	 */
	public static class UseFeedParams implements Params {
		private boolean useFeed;

		public UseFeedParams(boolean useFeed) {
			this.useFeed = useFeed;
		}

		public boolean isUseFeed() {
			return useFeed;
		}

	}

	/**
	 * Holds a "request" params entry; keys missing from the entry become an empty string or false,
	 * which is what optString and optBoolean return.
	 */
	public static class RequestMethodParams implements Params {
		private String apiMethod;
		private boolean shouldReplaceOnRefresh;
		private boolean bindResults;
		private String requestParams;

		public String getApiMethod() {
			return apiMethod;
		}

		public void setApiMethod(String apiMethod) {
			this.apiMethod = apiMethod;
		}

		public String getRequestParams() {
			return requestParams;
		}

		public void setRequestParams(String requestParams) {
			this.requestParams = requestParams;
		}

		public boolean isShouldReplaceOnRefresh() {
			return shouldReplaceOnRefresh;
		}

		public void setShouldReplaceOnRefresh(boolean shouldReplaceOnRefresh) {
			this.shouldReplaceOnRefresh = shouldReplaceOnRefresh;
		}

		public boolean isBindResults() {
			return bindResults;
		}

		public void setBindResults(boolean bindResults) {
			this.bindResults = bindResults;
		}

	}

	/**
	 * Marker interfaces that only decide which JSON array toJsonString puts a filter's entries in;
	 * filters that implement none of them are left out of the output.
	 */
	public interface WhatFilter {
	}

	public interface WhereFilter {
	}

	public interface WhenFilter {
	}

	/**
	 * Returned for empty or unparsable input; a zero-length array has nothing that can change, so
	 * one instance serves every caller.
	 */
	private static final Filter[] EMPTY = new Filter[0];

	/**
	 * Any JSONException from a builder, such as a "kind" entry without a value, discards every
	 * filter parsed so far and returns EMPTY rather than a partial list.
	 */
	public static Filter[] build(String encodedFilters) {
		if (TextUtils.isEmpty(encodedFilters)) {
			return EMPTY;
		}

		try {

			final JSONObject json = new JSONObject(encodedFilters);
			final List<Filter> filters = new ArrayList<Filter>();

			// Each section is optional; a missing key, or one that does not hold an array, is
			// skipped.
			JSONArray ar = json.optJSONArray("what");

			if (ar != null) {
				buildWhat(filters, ar);
			}

			ar = json.optJSONArray("where");

			if (ar != null) {
				buildWhere(filters, ar);
			}

			ar = json.optJSONArray("when");

			if (ar != null) {
				buildWhen(filters, ar);
			}

			ar = json.optJSONArray("who");

			if (ar != null) {
				buildWho(filters, ar);
			}

			return filters.toArray(new Filter[filters.size()]);

		} catch (JSONException e) {
			log.d(e, "Cannot parse filters: %s", encodedFilters);
		}

		return EMPTY;
	}

	/**
	 * Returns null for empty input, for a missing or null "params" key, or for any parse error;
	 * otherwise it returns a list, which may be empty.
	 */
	public static List<Params> getParams(String encodedFilters) {
		if (TextUtils.isEmpty(encodedFilters)) {
			return null;
		}
		try {
			List<Params> result = new ArrayList<Params>();
			JSONObject json = new JSONObject(encodedFilters);

			if (!json.isNull("params")) {
				JSONArray ar = json.getJSONArray("params");
				for (int i = 0; i < ar.length(); i++) {
					json = ar.getJSONObject(i);
					// In one entry "useFeed" takes precedence over "request", and entries with
					// neither key are skipped; a non-numeric useFeed makes getInt throw, so the
					// whole call returns null.
					if (!json.isNull("useFeed")) {
						result.add(new UseFeedParams(json.getInt("useFeed") == 1));
					} else if (!json.isNull("request")) {
						RequestMethodParams req = new RequestMethodParams();
						req.setApiMethod(json.optString("request"));
						req.setBindResults(json.optBoolean("bindResults"));
						req.setShouldReplaceOnRefresh(json.optBoolean("shouldReplaceOnRefresh"));
						req.setRequestParams(json.optString("requestParams"));
						result.add(req);
					}
				}
			} else {
				result = null;
			}
			return result;

		} catch (JSONException e) {
			log.d(e, "Cannot parse filters: %s", encodedFilters);
		}
		return null;
	}

	/**
	 * Unknown data indexes are ignored, so only kind, is_event and favorites entries produce
	 * filters.
	 */
	private static void buildWhat(List<Filter> filters, JSONArray ar) throws JSONException {
		final int count = ar.length();

		for (int i = 0; i < count; i++) {
			final JSONObject what = ar.getJSONObject(i);
			final String dataIndex = what.optString(DATA_INDEX);

			if ("kind".equals(dataIndex)) {
				filters.add(new KindsFilter(what.getString(VALUE)));
			} else if ("is_event".equals(dataIndex)) {
				// Accepts a number or a boolean. The value 1 gives optInt 1 and so true, while the
				// value true gives optInt 0 and falls through to optBoolean, which returns true.
				filters.add(new EventsFilter(what.optInt(VALUE) > 0 ? true : what.optBoolean(VALUE, false)));
			} else if ("favorites".equals(dataIndex)) {
				filters.add(new FavouritesFilter());
			}
		}
	}

	private enum WhereType {
		UNKNOWN, NEARBY, CENTER
	}

	/**
	 * A radius may come before or after the center, so the range is kept in a local that starts at
	 * 15000 and is applied to the last center filter after the loop.
	 */
	private static void buildWhere(List<Filter> filters, JSONArray ar) throws JSONException {
		final int count = ar.length();
		boolean isCenter = false;
		boolean isNearby = false;
		double nearby = 15000;
		NearPointFilter nfilter = null;

		for (int i = 0; i < count; i++) {
			final JSONObject where = ar.getJSONObject(i);
			final String dataIndex = where.optString(DATA_INDEX);

			if ("nearby".equals(dataIndex) || "radius".equals(dataIndex)) {
				isNearby = true;
				nearby = where.getDouble(VALUE);
			} else if ("center".equals(dataIndex)) {
				isCenter = true;
				final double[] coord = toCoord(where.getString(VALUE));
				// The filter takes whatever radius has been seen so far; with entries [center
				// "1.5,2.5", radius 500] it starts at 15000 and is set to 500 after the loop.
				nfilter = new NearPointFilter(coord[0], coord[1], nearby);
				filters.add(nfilter);
			}
		}
		// Only the last center filter is updated, so with two centers the first one keeps the
		// radius that was current when it was created.
		if (nfilter != null) {
			nfilter.setRange(nearby);
		}
		if (!isCenter && isNearby) {
			// A radius with no center adds a mutual filter at 0,0 whose coordinates setLatitude
			// and setLongitude can replace later.
			filters.add(new NearPointFilter(0, 0, nearby, true));
		}
	}

	private static void buildWhen(List<Filter> filters, JSONArray ar) throws JSONException {
		final int count = ar.length();

		for (int i = 0; i < count; i++) {
			final JSONObject when = ar.getJSONObject(i);
			final String dataIndex = when.optString(DATA_INDEX);

			// Only ids above zero create a filter, so data indexes that FuzzyDate maps to zero or
			// below are dropped.
			final int fuzzyId = FuzzyDate.toInt(dataIndex);
			if (fuzzyId > 0) {
				filters.add(new FuzzyFilter(fuzzyId));
			}
		}
	}

	private static void buildWho(List<Filter> filters, JSONArray ar) throws JSONException {
		final int count = ar.length();

		for (int i = 0; i < count; i++) {
			final JSONObject who = ar.getJSONObject(i);
			final String dataIndex = who.optString(DATA_INDEX);

			if ("public_groups".equals(dataIndex)) {
			} else if ("private_groups".equals(dataIndex)) {
			}
		}
	}

	/**
	 * Each filter wraps the previous result, so an empty array returns null, and
	 * [EventsFilter(true), FavouritesFilter] gives " posts.is_event = 1 AND  posts.event_my_status
	 * <> 2".
	 */
	public static String getSelection(Filter[] filters) {
		String result = null;

		for (Filter filter : filters) {
			result = filter.selection(result);
		}

		return result;
	}

	/**
	 * Uses the same chaining as the array form, for callers that hold a list.
	 */
	public static String getSelection(List<Filter> filters) {
		String result = null;

		for (Filter filter : filters) {
			result = filter.selection(result);
		}

		return result;
	}

	public static String[] getSelectionArgs(Filter[] filters) {
		return null;
	}

	public static String[] getSelectionArgs(List<Filter> filters) {
		return null;
	}

	private static abstract class FilterBase implements Filter {

		/**
		 * The base is followed by " AND " only when it is non-empty, and every expression gets a
		 * leading space, so a null base with "x = 1" gives " x = 1", and base "a" gives "a AND  x
		 * = 1".
		 */
		protected String buildAndClause(String base, String... expressions) {
			final StringBuilder str = new StringBuilder(base == null ? 0 : base.length() + expressions.length * 32);

			if (!TextUtils.isEmpty(base)) {
				str.append(base).append(" AND ");
			}
			for (String expr : expressions) {
				str.append(' ').append(expr);
			}

			return str.toString();
		}

		/**
		 * Returns a new array of base followed by args; base must be non-null, because its length
		 * is read first.
		 */
		protected String[] buildArgs(String[] base, String... args) {
			final int baseSize = base.length;
			final String[] array = new String[baseSize + args.length];
			System.arraycopy(base, 0, array, 0, baseSize);
			int pos = baseSize;
			for (String argument : args) {
				array[pos++] = argument;
			}
			return array;
		}

		/**
		 * A null or empty value or action is left out, so buildJson("favorites", null, null) gives
		 * only the data index; the primitive overloads always write the value.
		 */
		protected JSONObject buildJson(String data, String value, String action) throws JSONException {
			final JSONObject json = new JSONObject();

			json.put(DATA_INDEX, data);

			if (!TextUtils.isEmpty(value)) {
				json.put(VALUE, value);
			}

			if (!TextUtils.isEmpty(action)) {
				json.put(ACTION, action);
			}

			return json;
		}

		protected JSONObject buildJson(String data, boolean value, String action) throws JSONException {
			final JSONObject json = new JSONObject();

			json.put(DATA_INDEX, data);
			json.put(VALUE, value);

			if (!TextUtils.isEmpty(action)) {
				json.put(ACTION, action);
			}

			return json;
		}

		protected JSONObject buildJson(String data, double value, String action) throws JSONException {
			final JSONObject json = new JSONObject();

			json.put(DATA_INDEX, data);
			json.put(VALUE, value);

			if (!TextUtils.isEmpty(action)) {
				json.put(ACTION, action);
			}

			return json;
		}

		protected JSONObject buildJson(String data, int value, String action) throws JSONException {
			final JSONObject json = new JSONObject();

			json.put(DATA_INDEX, data);
			json.put(VALUE, value);

			if (!TextUtils.isEmpty(action)) {
				json.put(ACTION, action);
			}

			return json;
		}

		public boolean isFeedBased() {
			return false;
		}
	}

	/**
	 * Always writes the three keys what, where and when, even as empty arrays; a filter whose
	 * toJson throws is logged and skipped, and the remaining filters are still written.
	 */
	public static String toJsonString(Filter[] filters) {
		final JSONArray what = new JSONArray();
		final JSONArray where = new JSONArray();
		final JSONArray when = new JSONArray();

		for (Filter filter : filters) {
			try {
				if (filter instanceof WhatFilter) {
					add(what, filter.toJson());
				} else if (filter instanceof WhereFilter) {
					add(where, filter.toJson());
				} else if (filter instanceof WhenFilter) {
					add(when, filter.toJson());
				}
			} catch (Exception ex) {
				log.e(ex, "FILTER: error");
			}
		}

		final JSONObject json = new JSONObject();

		try {
			json.put("what", what);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			json.put("where", where);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			json.put("when", when);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	/**
	 * A null array from toJson adds nothing.
	 */
	private static void add(JSONArray ar, JSONObject[] objs) {
		if (objs != null) {
			for (JSONObject j : objs) {
				ar.put(j);
			}
		}
	}

	/**
	 * Splits on commas, drops blank tokens, keeps numbers as written, and quotes everything else
	 * with sqlEscapeString after removing one layer of matching quotes. For example, "1, 'a''b',
	 * x" becomes 1,'a''b','x'. A null input gives the literal null.
	 */
	private static String toSqlList(String values) {
		if (values == null) {
			return "null";
		}
		final StringBuilder str = new StringBuilder();
		for (String token : values.split(",")) {
			String value = token.trim();
			if (value.length() == 0) {
				continue;
			}
			if (str.length() > 0) {
				str.append(',');
			}
			// Integers and decimals such as -3 or 2.5 stay unquoted; 1e5 and +4 do not match and
			// are quoted as text.
			if (value.matches("-?\\d+(\\.\\d+)?")) {
				str.append(value);
			} else {
				if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
					value = value.substring(1, value.length() - 1).replace("''", "'");
				} else if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1).replace("\"\"", "\"");
				}
				str.append(DatabaseUtils.sqlEscapeString(value));
			}
		}
		return str.toString();
	}

	/**
	 * Returns [0, 0] unless the text splits into exactly two comma-separated parts; "1.5,2.5"
	 * gives 1.5 and 2.5.
	 */
	private static double[] toCoord(String str) {
		double[] result = new double[2];

		final String[] ar = str.split(",");

		if (ar.length == 2) {
			result[0] = Utils.toDouble(ar[0]);
			result[1] = Utils.toDouble(ar[1]);
		}

		return result;
	}

	/**
	 * Compares exact classes, so a subclass of type does not count; a null array gives false.
	 */
	public static <T extends Filter> boolean containsFilter(Filter[] filters, Class<T> type) {
		if (filters != null) {
			for (Filter filter : filters) {
				if (type.equals(filter.getClass())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Applies the same exact-class test to params, such as UseFeedParams.class against the output
	 * of getParams; a null list gives false.
	 */
	public static <T extends Params> boolean containsParams(List<Params> list, Class<T> type) {
		if (list != null) {
			for (Params filter : list) {
				if (type.equals(filter.getClass())) {
					return true;
				}
			}
		}
		return false;
	}
}
