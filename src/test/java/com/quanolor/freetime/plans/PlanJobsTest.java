/*
 * Robolectric tests that make plans through the app's own screens and then read what reached the
 * backend: create forms, date and place pickers, the friend and audience pickers, covers from the
 * grid, camera and gallery, edit, delete, hide, report and sharing to Facebook and Twitter. A
 * Geocoder shadow places every point in New York, and start() sets a last known network location,
 * signs a user in and launches the app, so it must run before the screen helpers. The helpers act
 * on current(): they find grids and lists by walking the view tree, build rows through adapters so
 * rows off screen count, tap rows and dialog items, and call settle() after each step. Results are
 * read back from the backend through api() and plans().
 */
package com.quanolor.freetime.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quanolor.event.SuperGalleryPreviewActivity;
import com.quanolor.event.tw.TwitterLoginScreen;
import com.quanolor.event.tw.TwitterSharing;
import com.quanolor.event.ui.activities.FacebookSettingsActivity;
import com.quanolor.event.ui.activities.SplashActivity;
import com.quanolor.event.ui.activities.events.EventCoverActivity;
import com.quanolor.event.ui.activities.events.EventDatePickerActivity;
import com.quanolor.event.ui.activities.friends.FriendsFisrtActivity;
import com.quanolor.event.ui.activities.posts.EventLocationActivity;
import com.quanolor.event.ui.activities.posts.PostFriendsActivity;
import com.quanolor.event.ui.activities.posts.PostPrivacyActivity;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.freetime.AppTestBase;
import com.quanolor.freetime.R;
import com.quanolor.freetime.WhatsHappeningActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plans made, dated, placed, shared, edited, deleted, hidden and reported through the
 * app's own screens, from its start, against the backend replacement.
 */
@Config(shadows = PlanJobsTest.CityGeocoder.class)
public class PlanJobsTest extends AppTestBase {

	/** The device's geocoder: every point lies in New York. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address a = new Address(Locale.US);
			a.setLocality("New York");
			a.setLatitude(latitude);
			a.setLongitude(longitude);
			return Collections.singletonList(a);
		}
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void createFromKindsGridAndImFree() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		WhatsHappeningActivity home = start(ann);

		// the plus of the create panel opens "Let's do it"; Coffee opens the form and its picker
		openCreatePanel(home);
		// Picking Coffee opens the place picker before the form; the chosen place becomes the
		// plan's place.
		clickGridItem(home, "Coffee");
		row(R.id.location_view, "Hudson Street Cafe");
		click(R.id.btn_done);
		CreatePlanActivity form = current(CreatePlanActivity.class);
		// the kind icon opens the kinds again with the plan's kind marked
		click(R.id.create_plan_kind_icon);
		// The cell is built afresh by the adapter, so its label colour shows the plan's current
		// kind is marked as active.
		assertEquals(form.getResources().getColor(R.color.kind_grid_item_active), gridItemColour(form, "Coffee"));
		clickGridItem(form, "Coffee");
		type(R.id.story_text, "Flat white?");
		// The privacy toggle switches the plan to friends, which is why the coffee plan is saved
		// with public false.
		click(R.id.create_plan_action_privacy);
		assertTrue(texts(form).toString(), texts(form).contains("Friends"));
		click(R.id.create_event_save_button);

		// "I'm free" opens the form with no picker; the city is the place
		click(current(WhatsHappeningActivity.class).findViewById(R.id.btn_free));
		form = current(CreatePlanActivity.class);
		assertTrue(texts(form).toString(), texts(form).contains("I'm free"));
		type(R.id.story_text, "Anyone for a walk?");
		click(R.id.create_event_save_button);

		home = current(WhatsHappeningActivity.class);
		List<String> shown = texts(home);
		assertTrue(shown.toString(), shown.contains("Flat white?") && shown.contains("Anyone for a walk?"));
		JSONArray plans = plans(ann);
		assertEquals(2, plans.length());
		JSONObject coffee = plans.getJSONObject(1);
		assertEquals("Flat white?", coffee.getString("text"));
		assertEquals(1013, coffee.getInt("kind"));
		assertEquals(1000, coffee.getLong("place_id"));
		assertFalse(coffee.getBoolean("public"));
		JSONObject free = plans.getJSONObject(0);
		assertEquals(2000, free.getInt("kind"));
		assertEquals("New York", free.getString("place_string"));
		assertTrue(free.getBoolean("public"));
		// the queue is played back and emptied; the local rows carry the backend's ids
		assertEquals(0, count("offline/queue", null));
		assertEquals(2, count("stream/posts", "post_id >= 1000"));

		// a camera that returns without a picture: the cover cannot be queued and nothing is posted
		click(home.findViewById(R.id.btn_free));
		type(R.id.story_text, "No photo");
		click(R.id.create_plan_action_cover);
		// Item 1 of the cover dialog is the camera.
		pick(1);
		// The camera intent is taken off the list of intents sent out of the app and answered OK
		// with no data, and no file is written to its output.
		Intent camera = outside.remove(outside.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(current()).receiveResult(camera, Activity.RESULT_OK, null);
		click(R.id.create_event_save_button);
		current(CreatePlanActivity.class);
		assertEquals("Not posted", ShadowToast.getTextOfLatestToast());
		// Still two plans: the failed cover stopped the save before anything was queued or sent.
		assertEquals(2, plans(ann).length());
	}

	@Test
	public void aPlanSavedWithNoDescriptionSendsNoPrompt() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		click(start(ann).findViewById(R.id.btn_free));
		EditText description = (EditText) current(CreatePlanActivity.class).findViewById(R.id.story_text);
		// Focusing then clearing focus runs the field's focus-change handling with nothing typed
		// before the save.
		description.requestFocus();
		description.clearFocus();
		settle();
		click(R.id.create_event_save_button);
		assertEquals("", plans(ann).getJSONObject(0).getString("text"));
	}

	@Test
	public void pickDateAndPlace() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		openCreatePanel(start(ann));
		clickGridItem(current(), "Drinks");
		PlanDateActvity when = current(PlanDateActvity.class);
		// a later location update keeps one city row
		when.onLocationChanged(when.getLocation());
		settle();
		List<String> shown = rows(R.id.location_view);
		// the city row first, then the places nearby for drinks (no cafes), nearest first
		assertEquals(shown.toString(), Arrays.asList("New York", "Downtown Dance Club", "390 m", "The Tribeca Tap", "401 m"),
				shown.subList(0, 5));
		assertFalse(shown.toString(), shown.contains("Hudson Street Cafe"));

		row(R.id.date_view, "Date");
		row(0, "Tomorrow");
		// Tomorrow starts at midnight and lasts a day by default.
		assertTrue(texts(current(PlanDateActvity.class)).containsAll(Arrays.asList("Tomorrow", "12:00 AM", "1 day")));

		// the calendar: an end before the start is refused
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 3);
		row(R.id.date_view, "Date");
		row(0, "Pick a date and time");
		row(0, "Ends");
		// The end is set four days before the chosen day, before any start the picker could have.
		datePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH) - 4);
		click(alert().findViewById(R.id.post_datetime_set));
		click(R.id.list_title_button);
		assertEquals("The end must not be before the start.", ShadowToast.getTextOfLatestToast());
		// The picker screen stays open after the refused confirm.
		current(EventDatePickerActivity.class);
		row(0, "Starts");
		datePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		click(alert().findViewById(R.id.post_datetime_set));
		row(0, "Ends");
		datePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH) + 1);
		click(alert().findViewById(R.id.post_datetime_set));
		// Starts on the chosen day, ends the next day, confirmed.
		click(R.id.list_title_button);

		// start time and duration
		row(R.id.date_view, "Time");
		TimePicker time = (TimePicker) alert().findViewById(R.id.post_datetime_time);
		time.setCurrentHour(18);
		time.setCurrentMinute(30);
		click(alert().findViewById(R.id.post_datetime_set));
		row(R.id.date_view, "Duration");
		// Item 2 of the duration dialog, read back as 3 hours.
		pick(2);
		shown = texts(current(PlanDateActvity.class));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("6:30 PM", "3 hours")));

		// a place found through places/nearby
		search(current().findViewById(R.id.location_view), "Espresso");
		row(R.id.location_view, "Corner Espresso Bar");
		click(R.id.btn_done);
		CreatePlanActivity form = current(CreatePlanActivity.class);
		// The fourth text of the form is the when-and-where line, ending with the picked place.
		assertTrue(texts(form).toString(), texts(form).get(3).endsWith(" at Corner Espresso Bar"));

		// the place picker of the form: city row, nearby places, search
		click(R.id.create_plan_action_location);
		EventLocationActivity picker = current(EventLocationActivity.class);
		// a later location update keeps one city row
		picker.onLocationChanged(picker.getLocation());
		settle();
		shown = rows(0);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("New York", "The Tribeca Tap", "Corner Espresso Bar")));
		assertEquals(shown.toString(), 1, Collections.frequency(shown, "New York"));
		assertFalse(shown.toString(), shown.contains("Hudson Street Cafe"));
		search(current().getWindow().getDecorView(), "Hudson");
		row(0, "Hudson Street Cafe");
		// the picked place comes back with its point
		Intent picked = shadowOf(picker).getResultIntent();
		// Compared within 0.0001 since the point travels as floats.
		assertEquals(40.7187f, picked.getFloatExtra(EventLocationActivity.PLACE_LANGITUDE, 0), 0.0001f);
		assertEquals(-74.0089f, picked.getFloatExtra(EventLocationActivity.PLACE_LONGITUDE, 0), 0.0001f);
		form = current(CreatePlanActivity.class);
		assertTrue(texts(form).toString(), texts(form).get(3).endsWith(" at Hudson Street Cafe"));
		type(R.id.story_text, "Drinks after work");
		click(R.id.create_event_save_button);

		JSONObject plan = plans(ann).getJSONObject(0);
		assertEquals(1009, plan.getInt("kind"));
		assertEquals(1000, plan.getLong("place_id"));
		// The expected start is the chosen day at 18:30:00.000; the two are compared in whole
		// minutes.
		Calendar start = (Calendar) day.clone();
		start.set(Calendar.HOUR_OF_DAY, 18);
		start.set(Calendar.MINUTE, 30);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		long startDate = date(plan.getString("start_date"));
		assertEquals(start.getTimeInMillis() / 60000, startDate / 60000);
		// the picked start is a whole minute, with no seconds of the clock
		assertEquals(0, startDate % 60000);
		// The end is the start plus the 3-hour duration: 3 x 3,600,000 = 10,800,000 ms later.
		assertEquals(startDate + 3 * 3600000L, date(plan.getString("end_date")));
	}

	@Test
	public void theAudiencePickerReturnsTheChosenGroup() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		start(ann);
		// Started with an empty group list, so the result holds only what is picked here.
		PostPrivacyActivity privacy = launch(new Intent(app, PostPrivacyActivity.class).putExtra(PostPrivacyActivity.GROUPS_EXTRA,
				new ArrayList<Long>()));
		row(0, "friends");
		back();
		// The friends group id is the user's id times two, e.g. 14 for user 7.
		assertEquals(Arrays.asList(ann.id * 2), shadowOf(privacy).getResultIntent().getSerializableExtra(PostPrivacyActivity.GROUPS_EXTRA));
	}

	@Test
	public void placesUnderAMileAreInFeetInTheUS() throws Exception {
		Locale before = Locale.getDefault();
		// The locale is the default one the distance formatting reads; restored in finally.
		Locale.setDefault(Locale.US);
		try {
			User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
			plan(ann, "Drinks at the Tap", 1009, 1005);
			WhatsHappeningActivity home = start(ann);
			// The Tribeca Tap lies 401 m away
			List<String> shown = texts(home);
			// 401 m / 0.3048 m per foot is about 1315 ft; the plan list puts the unit on its own
			// line, the pickers after a space.
			assertTrue(shown.toString(), shown.contains("1315\nft"));
			openCreatePanel(home);
			clickGridItem(current(), "Drinks");
			current(PlanDateActvity.class);
			shown = rows(R.id.location_view);
			assertTrue(shown.toString(), shown.contains("1315 ft"));
			row(R.id.location_view, "Downtown Dance Club");
			click(R.id.btn_done);
			click(R.id.create_plan_action_location);
			current(EventLocationActivity.class);
			shown = rows(0);
			assertTrue(shown.toString(), shown.contains("1315 ft"));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void aPlanEndingAMonthOnAtAnEarlierHourLastsDaysAndHours() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		openCreatePanel(start(ann));
		clickGridItem(current(), "Drinks");
		Calendar day = Calendar.getInstance();
		// Set to the 10th before adding a month, so a month-end date cannot spill over, e.g. a
		// 31st plus one month.
		day.set(Calendar.DAY_OF_MONTH, 10);
		day.add(Calendar.MONTH, 1);
		// From the 10th at 18:00 to the 10th a month on at 16:00 is the month's length in days
		// less two hours: for a 30-day month, 29 days 22 hours.
		int days = day.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
		row(R.id.date_view, "Date");
		row(0, "Pick a date and time");
		// starts at 18:00 on the 10th, ends a month on at 16:00
		for (int[] months_hour : new int[][] { { 0, 18 }, { 1, 16 } }) {
			row(0, months_hour[0] == 0 ? "Starts" : "Ends");
			// The first pass adds 0 months for the start, the second 1 month for the end, on the
			// same calendar.
			day.add(Calendar.MONTH, months_hour[0]);
			datePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 10);
			TimePicker time = (TimePicker) alert().findViewById(R.id.post_datetime_time);
			time.setCurrentHour(months_hour[1]);
			time.setCurrentMinute(0);
			click(alert().findViewById(R.id.post_datetime_set));
		}
		click(R.id.list_title_button);
		List<String> shown = texts(current(PlanDateActvity.class));
		assertTrue(shown.toString(), shown.contains(days + " days 22 hours"));
	}

	@Test
	public void inviteFriendsAndChooseCover() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		User bob = newUser("Bob", "Fan", "bob@example.com", "secret1");
		User cid = newUser("Cid", "Idol", "cid@example.com", "secret1");
		User dan = newUser("Dan", "Other", "dan@example.com", "secret1");
		follow(bob, ann);
		follow(ann, cid);
		WhatsHappeningActivity home = start(ann);

		// friends: my followers and the people I follow; a search of more than two letters asks the backend
		click(home.findViewById(R.id.btn_free));
		type(R.id.story_text, "Concert tonight");
		click(R.id.create_plan_action_people);
		current(PostFriendsActivity.class);
		// The friends are Ann's follower Bob and Cid, whom she follows; Dan is neither and shows
		// only through the search.
		assertEquals(Arrays.asList("Friends on FreeTime", "Bob Fan", "Cid Idol"), rows(0));
		type(R.id.search_box, "Da");
		// Two letters ask nothing of the backend and show no rows; three letters do.
		assertEquals(Collections.emptyList(), rows(0));
		type(R.id.search_box, "Dan");
		assertEquals(Arrays.asList("Friends on FreeTime", "Dan Other"), rows(0));
		row(0, "Dan Other");
		type(R.id.search_box, "");
		row(0, "Bob Fan");
		// Once chosen, people move under a Selected header above the rest.
		assertEquals(Arrays.asList("Selected", "Bob Fan", "Dan Other", "Friends on FreeTime", "Cid Idol"), rows(0));
		// The check box colour of a chosen friend differs from that of one not chosen.
		assertNotEquals(check("Cid Idol"), check("Bob Fan"));
		// the searches replaced the list's cursors: none that the adapter closed is left for a restart to requery
		for (Cursor c : shadowOf(current()).getManagedCursors()) {
			// A closed managed cursor would be requeried on a restart and fail.
			assertFalse(c.isClosed());
		}
		click(R.id.list_title_button);

		// a built-in cover: the third one of the grid is the cover numbered 12 on the server
		click(R.id.create_plan_action_cover);
		// Item 0 of the cover dialog is the built-in covers.
		pick(0);
		GridView covers = (GridView) current(EventCoverActivity.class).findViewById(R.id.event_cover_grid);
		// Lays out the grid's children so getChildAt(2) returns a view.
		shadowOf(covers).populateItems();
		covers.performItemClick(covers.getChildAt(2), 2, covers.getAdapter().getItemId(2));
		settle();
		click(R.id.create_event_save_button);

		// a photo from the camera
		click(home.findViewById(R.id.btn_free));
		type(R.id.story_text, "Camera cover");
		click(R.id.create_plan_action_cover);
		pick(1);
		Intent camera = outside.remove(outside.size() - 1);
		// The app names the file the camera must write; the test writes a green JPEG there and
		// answers OK with no data.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(output.getPath()), Color.rgb(0, 170, 0));
		shadowOf(current()).receiveResult(camera, Activity.RESULT_OK, null);
		click(R.id.create_event_save_button);

		// a photo from the gallery, turned grey in the preview
		click(home.findViewById(R.id.btn_free));
		type(R.id.story_text, "Gallery cover");
		click(R.id.create_plan_action_cover);
		pick(2);
		Intent gallery = outside.remove(outside.size() - 1);
		// The gallery is asked with GET_CONTENT and answered with a file URI to a blue picture.
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picked = jpeg(new File(app.getFilesDir(), "picked.jpg"), Color.rgb(0, 0, 200));
		shadowOf(current()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		settle();
		current(SuperGalleryPreviewActivity.class);
		click(R.id.effect_btn);
		for (View effect : views(current().findViewById(R.id.shaders), View.class)) {
			// Only views with a click listener whose texts hold Gray are tapped, skipping labels
			// inside them.
			if (effect.hasOnClickListeners() && texts(effect).contains("Gray")) {
				click(effect);
			}
		}
		click(R.id.use_it);
		click(current(CreatePlanActivity.class).findViewById(R.id.create_event_save_button));

		JSONArray plans = plans(ann);
		assertEquals(3, plans.length());
		// Newest first: index 2 is the concert, 1 the camera cover, 0 the gallery cover.
		JSONObject concert = plans.getJSONObject(2);
		assertEquals(HOST + "/images/covers/12.png", concert.getString("def_icon"));
		// The invited ids include Ann herself beside Bob and Dan.
		assertEquals(new HashSet<Long>(Arrays.asList(ann.id, bob.id, dan.id)), ids(concert.getJSONArray("checked_user_ids")));
		int[] green = rgb(plans.getJSONObject(1).getString("def_icon"));
		assertTrue(Arrays.toString(green), green[1] > 150 && green[0] < 50 && green[2] < 50);
		int[] grey = rgb(plans.getJSONObject(0).getString("def_icon"));
		// The blue picture turned grey has red and blue within 10 of each other, and is not black.
		assertTrue(Arrays.toString(grey), Math.abs(grey[0] - grey[2]) < 10 && grey[0] > 5);
	}

	@Test
	public void editDeleteHideAndReport() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		User bob = newUser("Bob", "Ray", "bob@example.com", "secret1");
		follow(ann, bob);
		long mine = plan(ann, "Morning run", 1004, 1007);
		plan(bob, "Bob's party", 1003, 1009);
		plan(bob, "Cheap pills here", 1002, 1009);
		start(ann);
		List<String> shown = rows(android.R.id.list);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Morning run", "Bob's party", "Cheap pills here")));

		// my plan: long press, Edit, a new text and place
		longPress("Morning run");
		// Ann's own plan offers Edit and Delete; another user's offers Hide and Report abuse.
		assertEquals(Arrays.asList("Edit", "Delete"), items(alert()));
		pick(0);
		CreatePlanActivity form = current(CreatePlanActivity.class);
		assertTrue(texts(form).toString(), texts(form).contains("Morning run"));
		type(R.id.story_text, "Evening run");
		click(R.id.story_location_container);
		row(R.id.location_view, "Battery Park");
		click(R.id.btn_done);
		click(R.id.create_event_save_button);
		current(WhatsHappeningActivity.class);
		JSONObject edited = backendPost(ann, mine);
		assertEquals("Evening run", edited.getString("text"));
		assertEquals(1007, edited.getLong("place_id"));
		shown = rows(android.R.id.list);
		assertTrue(shown.toString(), shown.contains("Evening run") && !shown.contains("Morning run"));

		// and delete it
		longPress("Evening run");
		pick(1);
		// Deleting marks the backend post instead of removing it.
		assertTrue(backendPost(ann, mine).getBoolean("mark_deleted"));
		assertFalse(rows(android.R.id.list).contains("Evening run"));

		// another user's plans: hide one, report the other
		longPress("Bob's party");
		assertEquals(Arrays.asList("Hide", "Report abuse"), items(alert()));
		pick(0);
		longPress("Cheap pills here");
		pick(1);
		shown = rows(android.R.id.list);
		assertFalse(shown.toString(), shown.contains("Bob's party") || shown.contains("Cheap pills here"));
		assertEquals(0, plans(ann).length());
		// Hide and report change only Ann's view: her subscription is empty while Bob still has
		// both plans.
		assertEquals(2, plans(bob).length());
	}

	@Test
	public void crossPostToFacebookAndTwitter() throws Exception {
		// a new install: no Twitter session left in the process by an earlier test
		ReflectionHelpers.setStaticField(TwitterSharing.class, "instance", null);
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		// Ann linked her Facebook account earlier; the app gets its token at sign-in
		api("GET", "users/connect_fb", ann, "fb_id", "7001", "fb_access_token", "fb-7001");
		WhatsHappeningActivity home = start(ann);
		click(home.findViewById(R.id.btn_free));
		type(R.id.story_text, "Anyone for a walk?");
		click(R.id.post_share_fb);
		click(R.id.post_share_tw);

		// saved while offline: the plan waits in the queue until the network is back
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// No active network makes the save go to the offline queue.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(R.id.create_event_save_button);
		assertTrue(texts(current(WhatsHappeningActivity.class)).contains("Anyone for a walk?"));
		assertEquals(1, count("offline/queue", null));
		assertEquals(0, plans(ann).length());
		shadowOf(cm).setActiveNetworkInfo(network);
		// Restoring the network and broadcasting the connectivity change plays the queue back.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();

		// the backend publishes on Facebook; the app tells Tapjoy
		JSONObject plan = plans(ann).getJSONObject(0);
		String link = HOST + "/posts/" + plan.getLong("id");
		// Posted under Ann's Facebook id as the text followed by the plan's link.
		assertEquals(Collections.singletonList("7001: Anyone for a walk? " + link), backend.facebookPosts());
		// The log line under that tag shows the app reported the completed action.
		assertTrue(logged("GlomperTapjoy", "action complete was sent"));

		// Twitter: the first share asks Twitter's authorization page, which answers the callback
		waitFor("the Twitter login", () -> current() instanceof TwitterLoginScreen);
		String authorize = current().getIntent().getStringExtra("url");
		HttpURLConnection c = (HttpURLConnection) new URL(authorize).openConnection();
		// Redirects are not followed so the Location header of the authorization answer is the
		// callback URL.
		c.setInstanceFollowRedirects(false);
		String callback = c.getHeaderField("Location");
		WebView web = (WebView) current().findViewById(R.id.webview);
		// The WebView client must take the callback itself, returning true, to finish the login.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		waitFor("the tweet", () -> !backend.tweets().isEmpty());
		assertEquals(Collections.singletonList("Anyone for a walk? #I'm free " + link), backend.tweets());
		waitFor("the toast", () -> "Anyone for a walk? was posted to Twitter".equals(ShadowToast.getTextOfLatestToast()));
		current(WhatsHappeningActivity.class);
	}

	// ---------------------------------------------------------------- helpers

	/** Signs the user in at a place in New York and starts the app: What's happening. */
	private WhatsHappeningActivity start(User u) {
		// The last known network location, accurate to 20 m, is set before the sign-in and launch
		// so every screen finds it at once.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(40.7180);
		here.setLongitude(-74.0080);
		here.setAccuracy(20);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		signIn(u);
		launch(SplashActivity.class);
		// with Facebook linked, the first start shows its sharing settings and friends over the plans
		while (current() instanceof FacebookSettingsActivity || current() instanceof FriendsFisrtActivity) {
			click(R.id.btn_done);
		}
		return current(WhatsHappeningActivity.class);
	}

	private void openCreatePanel(Activity a) {
		CreatePanelView panel = (CreatePanelView) a.findViewById(R.id.create_panel_view);
		for (int i = 0; i < panel.getChildCount(); i++) {
			View v = panel.getChildAt(i);
			// The plus is the child ImageView with an animated background and a click listener;
			// the first one found is tapped.
			if (v instanceof ImageView && v.getBackground() instanceof AnimationDrawable && v.hasOnClickListeners()) {
				click(v);
				return;
			}
		}
		fail("no plus on the create panel");
	}

	private void clickGridItem(Activity a, String label) {
		Map.Entry<GridView, Integer> item = gridItem(a, label);
		GridView g = item.getKey();
		int i = item.getValue();
		// The cell passed is a fresh one from the adapter, not the one on screen, so the grid need
		// not be laid out.
		g.performItemClick(g.getAdapter().getView(i, null, g), i, g.getAdapter().getItemId(i));
		settle();
	}

	private int gridItemColour(Activity a, String label) {
		Map.Entry<GridView, Integer> item = gridItem(a, label);
		View v = item.getKey().getAdapter().getView(item.getValue(), null, item.getKey());
		// Text colour of the label of a freshly built cell for the item.
		return ((TextView) v.findViewById(R.id.label)).getCurrentTextColor();
	}

	/** The shown grid holding the item with the label, and the item's position in it. */
	private Map.Entry<GridView, Integer> gridItem(Activity a, String label) {
		for (GridView g : views(a.getWindow().getDecorView(), GridView.class)) {
			// isShown() in the loop condition skips hidden grids altogether; the first match wins.
			for (int i = 0; g.isShown() && i < g.getAdapter().getCount(); i++) {
				if (texts(g.getAdapter().getView(i, null, g)).contains(label)) {
					return new AbstractMap.SimpleEntry<GridView, Integer>(g, i);
				}
			}
		}
		throw new AssertionError("no grid item " + label);
	}

	/**
	 * Depth-first walk, the root before its children, so results follow the order of the view
	 * tree.
	 */
	private static <T extends View> List<T> views(View root, Class<T> cls) {
		List<T> l = new ArrayList<T>();
		if (cls.isInstance(root)) {
			l.add(cls.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				l.addAll(views(((ViewGroup) root).getChildAt(i), cls));
			}
		}
		return l;
	}

	private ListView list(int under) {
		// 0 searches the whole window; the first ListView found is used.
		View root = under == 0 ? current().getWindow().getDecorView() : current().findViewById(under);
		return views(root, ListView.class).get(0);
	}

	/** The texts of all rows of the list under the view (0: the screen), scrolled or not. */
	private List<String> rows(int under) {
		ListView lv = list(under);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is built by the adapter, so rows off screen count too.
			l.addAll(texts(lv.getAdapter().getView(i, null, lv)));
		}
		return l;
	}

	/** The position of the first row of the list whose texts hold the text, or -1. */
	private static int position(ListView lv, String text) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); pos++) {
			if (texts(lv.getAdapter().getView(pos, null, lv)).contains(text)) {
				return pos;
			}
		}
		return -1;
	}

	/** The colour of the check box of the screen's friend row showing the name. */
	private int check(String name) {
		ListView lv = list(0);
		// Builds the row for the name and reads its check box background colour.
		return colour(lv.getAdapter().getView(position(lv, name), null, lv).findViewById(R.id.post_friend_check).getBackground());
	}

	/** Taps the row showing the text in the list under the view (0: the screen). */
	private void row(int under, String text) {
		ListView lv = list(under);
		int pos = position(lv, text);
		if (pos < 0) {
			fail("no row " + text + " in " + rows(under));
		}
		// Scrolls the row into view and lays the children out so the child at pos minus the first
		// visible position is the row itself.
		lv.setSelection(pos);
		shadowOf(lv).populateItems();
		View v = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		lv.performItemClick(v, pos, lv.getAdapter().getItemId(pos));
		settle();
	}

	private void type(int id, String text) {
		EditText e = (EditText) current().findViewById(id);
		// Focus first, so listeners that act on the focused field see the text.
		e.requestFocus();
		e.setText(text);
		settle();
	}

	/** Types the text in the search box under the view and presses the keyboard's search key. */
	private void search(View under, String text) {
		EditText box = (EditText) under.findViewById(R.id.search_box);
		box.requestFocus();
		box.setText(text);
		settle();
		// The search key sends the query; settle() before it lets the text's own listeners run
		// first.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
	}

	/** The colour in the middle of the picture at the URL. */
	private static int[] rgb(String url) throws IOException {
		// Only pictures under the backend's images path are read.
		assertTrue(url, url.startsWith(HOST + "/images/"));
		byte[] data;
		try (InputStream in = new URL(url).openStream()) {
			data = in.readAllBytes();
		}
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		// The pixel at the centre of the picture.
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		return new int[] { Color.red(c), Color.green(c), Color.blue(c) };
	}

	private static Set<Long> ids(JSONArray a) throws Exception {
		// A set, so order and duplicates do not matter.
		Set<Long> s = new HashSet<Long>();
		for (int i = 0; i < a.length(); i++) {
			s.add(a.getLong(i));
		}
		return s;
	}

	private static DatePicker datePicker() {
		return (DatePicker) alert().findViewById(R.id.post_datetime_date);
	}

	private static long date(String s) throws Exception {
		// Z parses a numeric offset such as -0500, as the backend sends it.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(s).getTime();
	}

	private static AlertDialog alert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void pick(int item) {
		// Taps the item of the latest dialog's list.
		shadowOf(alert()).clickOnItem(item);
		settle();
	}

	/** A public plan of the user, starting in an hour, at the place; its id. */
	private long plan(User u, String text, int kind, long placeId) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		long now = System.currentTimeMillis();
		// Starts in one hour and ends in three, so it lasts two hours; public is set inside
		// raw_data.
		JSONObject p = new JSONObject().put("type", "Plan").put("is_event", true).put("kind", kind).put("text", text)
				.put("start_date", f.format(now + 3600000L)).put("end_date", f.format(now + 3 * 3600000L))
				.put("place_id", placeId).put("raw_data", new JSONObject().put("public", true));
		return create(u, p);
	}

	/** Long-presses the row of the plan list showing the text. */
	private void longPress(String text) {
		ListView lv = list(android.R.id.list);
		// Only laid-out children are searched, so the row must fit on the first screen; the long
		// click must be handled.
		shadowOf(lv).populateItems();
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (texts(lv.getChildAt(i)).contains(text)) {
				assertTrue(lv.getChildAt(i).performLongClick());
				settle();
				return;
			}
		}
		fail("no row " + text + " in " + rows(android.R.id.list));
	}

	private static List<String> items(AlertDialog d) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
			// The dialog's items as text, in order.
			l.add(String.valueOf(d.getListView().getAdapter().getItem(i)));
		}
		return l;
	}

	private static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) {
			// The message must match exactly.
			if (message.equals(i.msg)) {
				return true;
			}
		}
		return false;
	}

	/** The user's plans on the backend, as his subscription gives them. */
	private JSONArray plans(User u) throws Exception {
		// since 0 asks for the whole subscription; its posts array is returned.
		return ((JSONObject) api("GET", "posts/subscription", u, "since", "0")).getJSONArray("posts");
	}
}
