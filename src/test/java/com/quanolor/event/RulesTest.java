package com.quanolor.event;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.location.Location;

import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.ui.activities.streams.StreamFilterUtils;
import com.quanolor.event.ui.activities.streams.StreamFilters;
import com.quanolor.event.ui.activities.streams.StreamFilters.Filter;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The date and distance rules as the stream code uses them: which users an event shows (started
 * or over: the accepted ones; in the future: the invited ones), the nearby square of the stream
 * filters, and the "plans" time filter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class RulesTest {

	private static final long H = 3600 * 1000L;

	private static long withFriend(long start, long end, long created) throws Exception {
		final ContentValues values = new ContentValues();
		values.put("is_event", 1);
		values.put("user_id", 1L);
		values.put("start_date", start);
		values.put("end_date", end);
		values.put("created_at", created);
		JsonParserHelper.buildWithValues(RuntimeEnvironment.getApplication(), values,
				new JSONArray("[{\"user_id\":11,\"state\":1}]"), new JSONArray("[22]"));
		return values.getAsLong("with_friend1");
	}

	@Test
	public void anEventShowsItsAcceptedUsersOnceStartedOrOverAndItsInvitesBefore() throws Exception {
		final long now = System.currentTimeMillis();
		assertEquals(22, withFriend(now - H, now + H, now - 2 * H));
		assertEquals(22, withFriend(now - 3 * H, now - 2 * H, now - 5 * H));
		assertEquals(11, withFriend(now + 2 * H, now + 3 * H, now - H));
		// without dates the creation counts: it started then and is over once its day has passed
		assertEquals(22, withFriend(0, 0, now));
		assertEquals(22, withFriend(0, 0, now - 48 * H));
	}

	/** metres from the center to the sides of the nearby square in the filters' selection */
	private static double[] halfSides(Filter[] filters, double lat, double lon) {
		final String selection = StreamFilters.getSelection(filters);
		final Matcher m = Pattern.compile("latitude between (\\S+) and (\\S+)\\) and \\(dot_table.longitude between (\\S+) and (\\S+)\\)").matcher(selection);
		m.find();
		final float[] d = new float[1];
		Location.distanceBetween(lat, lon, Double.parseDouble(m.group(2)), lon, d);
		final double north = d[0];
		Location.distanceBetween(lat, lon, lat, Double.parseDouble(m.group(3)), d);
		return new double[] { north, d[0] };
	}

	@Test
	public void theNearbyFilterSelectsASquareOfTheRadiusAroundItsCenter() {
		final Filter[] filters = StreamFilters.build(StreamFilterUtils.getEventsFilter(55.75, 37.62, 1000));
		assertEquals(2, filters.length);
		assertEquals(true, StreamFilters.getSelection(filters).startsWith(" posts.is_event = 1 AND "));
		double[] half = halfSides(filters, 55.75, 37.62);
		assertEquals(1000, half[0], 5);
		assertEquals(1000, half[1], 5);

		// radius 0 keeps the range, another radius replaces it
		StreamFilterUtils.updateFilterLocation(filters, null, 0);
		assertEquals(1000, halfSides(filters, 55.75, 37.62)[0], 5);
		StreamFilterUtils.updateFilterLocation(filters, null, 3000);
		assertEquals(3000, halfSides(filters, 55.75, 37.62)[1], 5);
	}

	@Test
	public void thePlansTimeFilterKeepsPlansEndingTodayOrLater() {
		final Filter[] filters = StreamFilters.build("{\"when\":[{\"dataIndex\":\"plans\"},{\"dataIndex\":\"someday\"}]}");
		assertEquals(1, filters.length);
		final Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		assertEquals(" posts.end_date_only >= " + midnight.getTimeInMillis(), StreamFilters.getSelection(filters));
		assertEquals("{\"what\":[],\"where\":[],\"when\":[{\"dataIndex\":\"plans\"}]}", StreamFilters.toJsonString(filters));
	}
}
