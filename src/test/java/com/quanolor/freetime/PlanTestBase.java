/*
 * Sets up what the plan tests share. people() must run first: it creates the three users with one
 * follow, mounts external storage, turns background data on and plants a GPS fix, and plan() and
 * comment() need the users it fills in. plan() and comment() build their posts with the app's
 * CreatePostCommand builder and hand them to create(), which returns the backend id. touch()
 * replays a gesture on a view, row() finds an on-screen list row by its text, and assertInOrder()
 * checks that texts appear in a given order.
 */
package com.quanolor.freetime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.markupartist.android.widget.PullToRefreshListView;
import com.quanolor.event.network.PostType;
import com.quanolor.event.network.commands.events.CreatePostCommand;

import java.util.Date;
import java.util.List;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the plan job tests share: three users, plans made with the app's own plan builder, the
 * device's location, touches.
 */
public abstract class PlanTestBase extends AppTestBase {

	/**
	 * One hour in milliseconds; plan lengths and start offsets are given in it.
	 */
	static final long HOUR = 3600000L;

	User me;
	User ann;
	User bob;

	/** Mia (the app's user) follows Ann; Bob is a stranger. The device is in lower Manhattan. */
	void people() throws Exception {
		me = newUser("Mia", "Stone", "mia@example.com", "secret1");
		ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		bob = newUser("Bob", "Ray", "bob@example.com", "secret1");
		follow(me, ann);
		// a phone with its storage mounted (Robolectric's default: removed), which the image cache needs
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Android has answered true here since API 14; Robolectric's default is false
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		// The fix carries the current time and a 10 m accuracy, and is set below as the GPS
		// provider's last known location.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(40.7150);
		l.setLongitude(-74.0050);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled and given a fix separately, because the shadow keeps the two as
		// independent settings.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/**
	 * A two-hour plan of the owner at the venue (or, with venue -1, at a named point: name, lat,
	 * lon), built by the app's own plan builder as CreatePlanActivity builds it and sent as the
	 * owner; its id.
	 */
	long plan(User owner, String text, int kind, long start, long venue, Object... namedPoint) throws Exception {
		CreatePostCommand.Builder b = new CreatePostCommand.Builder();
		b.setText(text).setKind(kind).setOwnerId(owner.id).setCreateDate(new Date()).setStartDate(new Date(start))
				.setEndDate(new Date(start + 2 * HOUR)).setPlace(venue);
		// The clock decides the role: a plan still to come lists its owner as invited, and one
		// already under way lists its owner as checked in. A start exactly equal to now counts as
		// under way.
		if (start > System.currentTimeMillis()) {
			b.addInvites(owner.id);
		} else {
			b.addCheckedUser(owner.id);
		}
		// Any count of extras other than three is ignored, so a venue plan passes none. The three
		// must be a String and two boxed Doubles, or the casts throw ClassCastException.
		if (namedPoint.length == 3) {
			b.setPlaceName((String) namedPoint[0]);
			b.addDot((Double) namedPoint[1], (Double) namedPoint[2]);
		}
		return create(owner, b.create(PostType.PLAN, app));
	}

	/** The user's post in the plan, built as the app's post screen builds it; its id. */
	long comment(User owner, long plan, String text) throws Exception {
		CreatePostCommand.Builder b = new CreatePostCommand.Builder();
		// The plan's id goes in as the place, the same field plan() fills with a venue id.
		b.setText(text).setKind(1).setPlace(plan);
		return create(owner, b.create(PostType.POST, app));
	}

	/** Touches the view along the points (x, y, x, y, ...: down, moves, up) and settles. */
	void touch(View v, int... xy) {
		// All events share one down time t and are spaced 20 ms per array index. With four numbers
		// (two points), the events fall at t and t + 40.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// The first pair is DOWN, the last is UP and the rest are MOVE. A single pair yields
			// only DOWN, since index 0 is checked first. For example, (10,20,30,40,50,60) gives
			// DOWN at (10,20), MOVE at (30,40) and UP at (50,60).
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + 20 * i, action, xy[i], xy[i + 1], 0);
			v.dispatchTouchEvent(e);
			// Each event goes back to the pool right after dispatch.
			e.recycle();
		}
		settle();
	}

	/** The shown row of the list (a ListView or a PullToRefreshListView) whose texts hold the text. */
	static View row(View root, int listId, String text) {
		View v = root.findViewById(listId);
		// A PullToRefreshListView wraps its own ListView, which holds the rows. Any other view
		// must itself be a ListView, or the cast throws.
		ListView list = v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getListView() : (ListView) v;
		// Only attached children are searched, meaning the rows laid out now and not every adapter
		// item.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row with '" + text + "' in " + texts(list));
	}

	static void assertInOrder(List<String> texts, String... expected) {
		int at = -1;
		for (String e : expected) {
			// The search starts just past the last match, so a repeated expected text needs a
			// separate later entry. For texts [a, b, a] and expected (a, a): the first a is found
			// at 0 (at = 0), and the second is found at index 1 of [b, a], giving at = 2.
			int i = texts.subList(at + 1, texts.size()).indexOf(e);
			assertTrue("'" + e + "' after position " + at + " in " + texts, i >= 0);
			at += 1 + i;
		}
	}
}
