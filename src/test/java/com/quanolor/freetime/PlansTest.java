/*
 * Robolectric tests that start the app at SplashActivity with a user signed in and check the plan
 * feeds, the map and day strip, the side menu, the notification bubble and the alarm-driven
 * refreshes. Each test seeds people and plans through the PlanTestBase helpers, launches, then
 * drives views and reads back their texts. The local helpers read the plan list, tap side-menu
 * rows, find the map's marker layer, fire alarms through the AlarmManager shadow and move the
 * app's task to the back or front. All of them act on the current activity and call settle() after
 * a step, so the next assertion sees the finished result. One test changes the JVM's default time
 * zone and restores it before returning.
 */
package com.quanolor.freetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.markupartist.android.widget.PullToRefreshListView;
import com.quanolor.event.NotificationService;
import com.quanolor.event.R;
import com.quanolor.event.SchedulerService;
import com.quanolor.event.UpdatePostresService;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.SettingsActivity;
import com.quanolor.event.ui.activities.SplashActivity;
import com.quanolor.event.ui.activities.contacts.FriendsListActivity;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.quanolor.event.ui.activities.map.MarketItemOverlay;
import com.quanolor.event.ui.activities.notification.NotificationListActivity;
import com.quanolor.event.ui.activities.story.StoryFilterActivity;
import com.quanolor.event.ui.adapters.StripAdapter;
import com.quanolor.freetime.plans.PlansCatalogActivity;
import com.quanolor.freetime.plans.UserPlanProfileActivity;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * What's happening, nearby, favourites, the plan filter, the side menu and the periodic
 * refresh, from the app's start, signed in against the backend replacement.
 */
public class PlansTest extends PlanTestBase {

	/**
	 * Every text that texts() collects under the list block, as one flat list, so a test can check
	 * which plans are shown and, through assertInOrder, their order.
	 */
	List<String> planList() {
		return texts(current().findViewById(R.id.list_block));
	}

	/**
	 * Counts the rows of the pull-to-refresh list's cursor adapter rather than its laid-out
	 * children, so rows scrolled off screen count too; the paging and refresh waits poll this
	 * number.
	 */
	int rows() {
		return ((PullToRefreshListView) current().findViewById(android.R.id.list)).getCursorAdapter().getCount();
	}

	/** Taps the side menu's item at the position and settles. */
	void menu(int position) {
		// getChildAt(position) treats the position as a child index, which holds only while the
		// menu list is not scrolled and its first visible row is position 0.
		ListView items = (ListView) current().findViewById(R.id.menuListItems);
		items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
		// Lets the screen the item starts, or the closing of the menu, finish before the caller
		// looks at current().
		settle();
	}

	static MarketItemOverlay markers(MapView map) {
		for (Overlay o : map.getOverlays()) {
			// The first overlay of that type is taken; failing with an AssertionError gives a
			// readable message instead of a NullPointerException later in the test.
			if (o instanceof MarketItemOverlay) {
				return (MarketItemOverlay) o;
			}
		}
		throw new AssertionError("no plan markers on the map");
	}

	/** The system runs the alarm now. */
	void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		// The shadow runs the alarm's pending intent; settle() then lets the service it starts and
		// any screen it updates finish.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		settle();
	}

	@Test
	public void whatsHappeningShowsFriendsPlansByDayInListMapAndCalendar() throws Exception {
		people();
		long now = System.currentTimeMillis();
		long coffee = plan(ann, "Coffee at noon", 1013, now + HOUR, 1000);
		plan(ann, "Drinks tomorrow", 1009, now + 26 * HOUR, -1, "Pier 25", 40.7205, -74.0135);
		// Bob's plan is seeded beside Ann's so the list can be shown to leave it out.
		plan(bob, "Bob's party", 1010, now + 2 * HOUR, 1009);
		signIn(me);

		launch(SplashActivity.class);
		WhatsHappeningActivity w = current(WhatsHappeningActivity.class);
		// The expected order puts place, text and author of today's plan before the TOMORROW
		// header and the next day's plan, so plans are grouped under their day.
		assertInOrder(planList(), "Hudson Street Cafe", "Coffee at noon", "Ann Lee", "TOMORROW", "Pier 25", "Drinks tomorrow");
		assertFalse(planList().contains("Bob's party"));

		// the map: a marker per plan; a tap on one shows its balloon, a tap on that opens the plan
		ImageView mapMode = (ImageView) w.findViewById(R.id.bt_event_list_map_mode);
		// The icon colour is read before the tap so the check after it proves the icon switched to
		// its map-mode look.
		int off = colour(mapMode.getDrawable());
		click(mapMode);
		assertEquals(View.GONE, w.findViewById(R.id.list_block).getVisibility());
		assertNotEquals(off, colour(mapMode.getDrawable()));
		MapView map = (MapView) w.findViewById(R.id.map_view);
		MarketItemOverlay markers = markers(map);
		// Two markers, one for each of Ann's plans; Bob's party, left out of the list, has none
		// either.
		assertEquals(2, markers.size());
		// Marker order is not relied on: the index is picked by the snippet's text.
		int i = markers.getItem(0).getSnippet().contains("Coffee") ? 0 : 1;
		// Converts the marker's geo point to screen pixels; the down and up are given at the same
		// point, 5 px above it, so the touch is a tap with no drag.
		Point at = map.getProjection().toPixels(markers.getItem(i).getPoint(), null);
		touch(map, at.x, at.y - 5, at.x, at.y - 5);
		// The balloon is taken to be the view the tap added last to the map.
		View balloon = map.getChildAt(map.getChildCount() - 1);
		assertTrue(balloon.isShown());
		assertTrue(texts(balloon).toString(), texts(balloon).containsAll(List.of("Ann Lee", "at Coffee at noon")));
		click(balloon);
		EventDetailsListActivity details = current(EventDetailsListActivity.class);
		assertTrue(texts(details).toString(), texts(details).contains("Coffee at noon"));
		// Matching the extra to the id plan() returned shows the balloon opened that very plan,
		// not just one with the same text.
		assertEquals(coffee, details.getIntent().getLongExtra("EVENT_REMOTE_POST_ID_EXTRA", 0));
		back();
		current(WhatsHappeningActivity.class);

		// the calendar strip shows the plans of the picked day only, today first
		click(R.id.bt_event_list_list_mode);
		click(R.id.calendar_button);
		assertTrue(planList().contains("Coffee at noon"));
		assertFalse(planList().contains("Drinks tomorrow"));
		Gallery days = (Gallery) w.findViewById(R.id.calendar_strip).findViewById(R.id.gallery);
		// The day is built in the default zone, the same one the strip uses; getItemPosition maps
		// it to the strip position whose selection the listener then turns into a reload.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		days.setSelection(((StripAdapter) days.getAdapter()).getItemPosition(tomorrow));
		settle();
		assertTrue(planList().contains("Drinks tomorrow"));
		assertFalse(planList().contains("Coffee at noon"));
	}

	@Test
	public void theDayStripFindsEachDayOfTheYearAcrossDaylightSavingChanges() {
		// one zone of each hemisphere, so one of them is on summer time now whatever the date
		TimeZone zone = TimeZone.getDefault();
		try {
			// A 733-day span (-366 to 366) in each zone crosses at least one 23-hour and one
			// 25-hour day, so a position computed from elapsed milliseconds would slip by one
			// somewhere.
			for (String id : new String[] { "Europe/Berlin", "Australia/Sydney" }) {
				TimeZone.setDefault(TimeZone.getTimeZone(id));
				// The adapter is built after the zone is set so it takes that zone's calendar.
				StripAdapter days = new StripAdapter(app);
				for (int i = -366; i <= 366; i++) {
					Calendar day = Calendar.getInstance();
					day.add(Calendar.DAY_OF_MONTH, i);
					// Each day must sit exactly i positions from today: e.g. with getToday() at
					// 400, the day 30 days back must be at 370, with no gap or repeat.
					assertEquals(id + " " + day.getTime(), days.getToday() + i, days.getItemPosition(day));
				}
			}
		} finally {
			// Restored in finally so later tests do not run in a changed zone even when an
			// assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void whatsHappeningRefreshesOnPullAndLoadsOlderPagesOnScroll() throws Exception {
		people();
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 24; i++) {
			// 24 plans an hour apart, with place ids cycling through 1000 to 1015 (i % 16).
			plan(ann, "Plan " + i, 1005, now + i * HOUR, 1000 + i % 16);
		}
		signIn(me);
		launch(SplashActivity.class);
		WhatsHappeningActivity w = current(WhatsHappeningActivity.class);
		// The first page holds 20 rows; the 4 left (24 - 20) must come from the older page.
		assertEquals(20, rows());

		// scrolling to the end brings the older page
		PullToRefreshListView list = (PullToRefreshListView) w.findViewById(android.R.id.list);
		// Selecting the last row stands for a scroll to the end of the list, which asks for the
		// next page.
		list.getListView().setSelection(list.getListView().getCount() - 1);
		settle();
		waitFor("the older plans", () -> rows() == 24);

		// a pull from the top asks the scheduler for what is new
		plan(ann, "Fresh plan", 1005, now + 30 * 60000L, 1001);
		// Back to the first row so the drag begins at the list's top.
		list.getListView().setSelection(0);
		settle();
		// A down at y 60, moves down to 450 and an up there: a 390 px downward drag that pulls the
		// header out far enough to start a refresh.
		touch(list, 100, 60, 100, 100, 100, 250, 100, 450, 100, 450);
		waitFor("the new plan", () -> rows() == 25);
		assertTrue(planList().contains("Fresh plan"));
		// A hidden progress view shows the refresh ended and the header was reset, not just that
		// the row arrived.
		assertFalse(w.findViewById(R.id.pull_to_refresh_progress).isShown());
	}

	@Test
	public void nearbyShowsPlansAroundTheDeviceAndMyPlansTheJoinedOnes() throws Exception {
		people();
		long now = System.currentTimeMillis();
		long picnic = plan(bob, "Picnic in the park", 1011, now + HOUR, 1007);
		// Plans at named points carry coordinates, so Newark counts as near the device and Boston,
		// more than 300 km away, does not.
		plan(bob, "Newark brunch", 1006, now + 2 * HOUR, -1, "Newark Penn", 40.7347, -74.1644);
		plan(bob, "Boston walk", 1011, now + 3 * HOUR, -1, "Boston Common", 42.3551, -71.0656);
		plan(ann, "Ann's dinner", 1006, now + 4 * HOUR, 1002);
		// Ann's attendance is what the picnic's people counter shows below.
		attend(ann, picnic, true);
		signIn(me);
		launch(SplashActivity.class);

		// Position 2 of the side menu is Nearby, as the screen table of the side-menu test also
		// uses.
		menu(2);
		PlansCatalogActivity nearby = current(PlansCatalogActivity.class);
		assertEquals("Nearby", ((TextView) nearby.findViewById(R.id.title)).getText().toString());
		assertEquals("Everything/Nearby", ((TextView) nearby.findViewById(R.id.events_filter_title)).getText().toString());
		List<String> list = planList();
		assertTrue(list.toString(), list.containsAll(List.of("Picnic in the park", "Newark brunch")));
		assertFalse(list.toString(), list.contains("Boston walk"));
		// a plan at a named point shows its distance from the device
		assertEquals("13km", ((TextView) row(nearby.getWindow().getDecorView(), android.R.id.list, "Newark brunch")
				.findViewById(R.id.user_distance)).getText().toString());
		// the picnic's counter shows Ann, who joined it
		View picnicRow = row(nearby.getWindow().getDecorView(), android.R.id.list, "Picnic in the park");
		assertEquals("1", ((TextView) picnicRow.findViewById(R.id.people_count)).getText().toString());

		// joining a plan from its row makes it one of "My plans"
		TextView join = (TextView) picnicRow.findViewById(R.id.btn_will_go);
		// Colour of the join button's left icon before joining, compared with the joined row's
		// icon below.
		int notGoing = colour(join.getCompoundDrawables()[0]);
		click(join);
		// Position 1 is My plans.
		menu(1);
		PlansCatalogActivity mine = current(PlansCatalogActivity.class);
		assertEquals("My plans", ((TextView) mine.findViewById(R.id.title)).getText().toString());
		waitFor("the joined plan", () -> planList().contains("Picnic in the park"));
		TextView going = (TextView) row(mine.getWindow().getDecorView(), android.R.id.list, "Picnic in the park").findViewById(R.id.btn_will_go);
		// Level 1 of the button's left icon marks a joined plan; the details icon drops to level 0
		// once the plan is left.
		assertEquals(1, going.getCompoundDrawables()[0].getLevel());
		assertNotEquals(notGoing, colour(going.getCompoundDrawables()[0]));
		assertFalse(planList().contains("Newark brunch"));

		// its details feed holds no other plan; the plan, not started, is left from its details and
		// joined there again, then left from its row
		click(row(mine.getWindow().getDecorView(), android.R.id.list, "Picnic in the park"));
		ImageView icon = (ImageView) current(EventDetailsListActivity.class).findViewById(R.id.event_action_icon);
		assertFalse(texts(current()).toString(), texts(current()).contains("Ann's dinner"));
		// The first tap leaves the plan, checked through the icon level; the second joins it again
		// so the row can be left afterwards.
		click(R.id.action_block);
		assertEquals(0, icon.getDrawable().getLevel());
		click(R.id.action_block);
		back();
		click(row(mine.getWindow().getDecorView(), android.R.id.list, "Picnic in the park").findViewById(R.id.btn_will_go));
		// Leaving from the row takes the plan out of My plans; waitFor polls because the list only
		// reloads after the change.
		waitFor("the plan left", () -> !planList().contains("Picnic in the park"));
	}

	@Test
	public void theFilterNarrowsPlansByKindAndAudienceAndItsLabelSaysSo() throws Exception {
		people();
		long now = System.currentTimeMillis();
		plan(ann, "Coffee with Ann", 1013, now + HOUR, 1000);
		plan(ann, "Drinks with Ann", 1009, now + 2 * HOUR, 1005);
		plan(me, "Coffee with Mia", 1013, now + 3 * HOUR, 1001);
		signIn(me);
		launch(SplashActivity.class);
		WhatsHappeningActivity w = current(WhatsHappeningActivity.class);
		// With no filter saved, What's happening shows every kind of public plan.
		assertEquals("Everything/Public", ((TextView) w.findViewById(R.id.events_filter_title)).getText().toString());
		assertTrue(planList().containsAll(List.of("Coffee with Ann", "Drinks with Ann", "Coffee with Mia")));

		// coffee only, from friends only
		click(R.id.btn_filter);
		StoryFilterActivity filter = current(StoryFilterActivity.class);
		GridView kinds = (GridView) filter.findViewById(R.id.kinds_grid_view);
		for (int i = 0; i < kinds.getAdapter().getCount(); i++) {
			// Cells that are not laid out come back null from getChildAt and are skipped; every
			// laid-out cell whose texts hold Coffee is tapped, with its position used as id.
			View cell = kinds.getChildAt(i);
			if (cell != null && texts(cell).contains("Coffee")) {
				kinds.performItemClick(cell, i, i);
			}
		}
		// Audience switched to friends before leaving, so both choices reach the label and the
		// list.
		click(R.id.bt_stroy_filter_friends_mode);
		back();
		current(WhatsHappeningActivity.class);
		assertEquals("Chosen kinds/Friends", ((TextView) w.findViewById(R.id.events_filter_title)).getText().toString());
		assertTrue(planList().contains("Coffee with Ann"));
		assertFalse(planList().contains("Drinks with Ann"));
		// Mia's own coffee plan is gone too: the friends audience keeps only plans of other
		// people.
		assertFalse(planList().contains("Coffee with Mia"));
	}

	@Test
	public void whatsHappeningsNearbyFilterUsesTheSavedCity() throws Exception {
		people();
		long now = System.currentTimeMillis();
		plan(ann, "Drinks at the pier", 1009, now + HOUR, -1, "Pier 25", 40.7205, -74.0135);
		plan(ann, "Newark brunch", 1006, now + 2 * HOUR, -1, "Newark Penn", 40.7347, -74.1644);
		signIn(me);
		// the city kept in the plans filter: Newark, 5 km around it (the pier is 13 km away)
		Storage.saveEventsFilter(app, 7, "Newark", 40735700L, -74172400L, 5000);
		launch(SplashActivity.class);
		current(WhatsHappeningActivity.class);
		click(R.id.btn_filter);
		// Range mode makes the list use the saved city instead of the device's point.
		click(R.id.bt_stroy_filter_range_mode);
		back();
		current(WhatsHappeningActivity.class);
		assertTrue(planList().toString(), planList().contains("Newark brunch"));
		assertFalse(planList().toString(), planList().contains("Drinks at the pier"));
	}

	@Test
	public void theSideMenuOpensItsScreensAndShowsItsCountersAndTheBubble() throws Exception {
		people();
		// Started a minute ago, so it counts as one of today's joined plans in the My plans
		// counter.
		long coffee = plan(ann, "Coffee now", 1013, System.currentTimeMillis() - 60000L, 1000);
		attend(me, coffee, true);
		signIn(me);
		// Bob follows Mia after she signed in, so the notification poll has one new item to bring.
		follow(bob, me);
		// the phone restarts with Mia signed in: the notification poll is scheduled
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		launch(SplashActivity.class);
		WhatsHappeningActivity w = current(WhatsHappeningActivity.class);

		// the poll brings "Bob started following you": the bubble counts it, a tap opens the list
		List<ShadowAlarmManager.ScheduledAlarm> poll = alarms(NotificationService.class);
		// Exactly one poll alarm: the boot broadcast and the launch together must not schedule
		// two.
		assertEquals(1, poll.size());
		fire(poll.get(0));
		// Still one after firing: the poll set up its next run and left no second alarm beside it.
		assertEquals("the next poll", 1, alarms(NotificationService.class).size());
		PopupWindow bubble = shadowOf(app).getLatestPopupWindow();
		assertTrue(bubble != null && bubble.isShowing());
		// The bubble holds only the count of new notifications, here 1.
		assertEquals(List.of("1"), texts(bubble.getContentView()));
		click(bubble.getContentView());
		assertTrue(texts(current(NotificationListActivity.class)).contains("Bob Ray started following you"));
		back();

		// the counters: today's joined plan, the new follower
		click(R.id.btn_menu);
		// "today" and "1" belong to My plans and "+1" to Friends, so their places in the order tie
		// each counter to its item.
		assertInOrder(texts(w.findViewById(R.id.menuListItems)), "What's happening", "My plans", "today", "1", "Nearby",
				"My profile", "Friends", "+1", "Notifications", "Settings");

		// each item opens its screen through What's happening; the current one just closes the menu
		Object[][] screens = { { 1, PlansCatalogActivity.class, "My plans" }, { 2, PlansCatalogActivity.class, "Nearby" },
				{ 3, UserPlanProfileActivity.class, "Mia Stone" }, { 4, FriendsListActivity.class, "Bob Ray" },
				{ 5, NotificationListActivity.class, "Notifications" }, { 6, SettingsActivity.class, "Log out" } };
		for (Object[] s : screens) {
			w.openMenu();
			settle();
			menu((Integer) s[0]);
			@SuppressWarnings("unchecked")
			Activity a = current((Class<? extends Activity>) s[1]);
			assertTrue(s[2] + " in " + texts(a), texts(a).contains(s[2]));
			// The stack must be exactly What's happening and the opened screen: What's happening
			// stays below and is not duplicated or finished.
			assertEquals(List.of(w, a), activities());
			back();
		}
		w.openMenu();
		settle();
		// Tapping the current screen's own item starts nothing; the stack keeps one activity and
		// the pager's current item is 1 again.
		menu(0);
		assertEquals(List.of(w), activities());
		assertEquals(1, ((ViewPager) w.findViewById(R.id.menu_swipe_pager)).getCurrentItem());
	}

	@Test
	public void afterARotationOpeningTheMenuClosesTheBubble() throws Exception {
		people();
		signIn(me);
		follow(bob, me);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		launch(SplashActivity.class);
		// recreate() rebuilds the friends screen as a configuration change would, so the bubble is
		// shown by the new instance.
		launch(FriendsListActivity.class).recreate();
		settle();
		FriendsListActivity friends = current(FriendsListActivity.class);
		fire(alarms(NotificationService.class).get(0));
		PopupWindow bubble = shadowOf(app).getLatestPopupWindow();
		assertTrue(bubble != null && bubble.isShowing());
		// Opening the side menu must dismiss a bubble shown after the rebuild.
		friends.openMenu();
		settle();
		assertFalse(bubble.isShowing());
	}

	@Test
	public void theRefreshRunsWhileTheAppIsInFrontAndStopsWhenItLeaves() throws Exception {
		people();
		signIn(me);
		launch(SplashActivity.class);
		current(WhatsHappeningActivity.class);
		// Once What's happening is in front, one alarm each drives the subscription refresh and
		// the other update service.
		List<ShadowAlarmManager.ScheduledAlarm> refresh = alarms(SchedulerService.class);
		assertEquals(1, refresh.size());
		assertEquals(1, alarms(UpdatePostresService.class).size());

		// the alarm refreshes the subscription and sets the next one
		plan(ann, "While you looked", 1013, System.currentTimeMillis() + HOUR, 1000);
		fire(refresh.get(0));
		waitFor("the refreshed plans", () -> planList().contains("While you looked"));
		// Still one SchedulerService alarm after firing: the refresh set up the next one and no
		// duplicate.
		assertEquals(1, alarms(SchedulerService.class).size());

		// home from a map screen (BaseMapActivity) and from a dialog-like one (TaskManagerActivity):
		// the refreshes stop while another task is in front and start again on the way back
		home(true);
		// Both alarm kinds are cancelled together; the sum of their counts must be 0.
		assertEquals(0, alarms(SchedulerService.class).size() + alarms(UpdatePostresService.class).size());
		home(false);
		assertEquals(1, alarms(SchedulerService.class).size());
		// The same round trip is repeated from the filter screen, the second kind of screen whose
		// going to the back must stop the refreshes.
		click(R.id.btn_filter);
		current(StoryFilterActivity.class);
		home(true);
		assertEquals(0, alarms(SchedulerService.class).size() + alarms(UpdatePostresService.class).size());
		home(false);
		assertEquals(1, alarms(SchedulerService.class).size());
		assertEquals(1, alarms(UpdatePostresService.class).size());
	}

	/** Another app's task comes in front of the app's (true), or the app's task back (false). */
	void home(boolean away) {
		Activity top = current();
		// One task stands for the whole device state: the launcher alone when away, or the app's
		// stack with its first activity as base and the current one on top.
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.baseActivity = away ? new ComponentName("com.android.launcher", "com.android.launcher.Home") : activities().get(0).getComponentName();
		t.topActivity = away ? t.baseActivity : top.getComponentName();
		t.numActivities = away ? 1 : activities().size();
		// After this, code that reads the running tasks from ActivityManager sees the state being
		// simulated.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(t));
		// The activity's private Instrumentation is read by reflection so the lifecycle calls go
		// through it, in the order the platform uses: pause then stop when leaving, restart,
		// start, resume when coming back.
		Instrumentation system = ReflectionHelpers.getField(top, "mInstrumentation");
		if (away) {
			system.callActivityOnPause(top);
			system.callActivityOnStop(top);
		} else {
			system.callActivityOnRestart(top);
			system.callActivityOnStart(top);
			system.callActivityOnResume(top);
		}
		settle();
	}
}
