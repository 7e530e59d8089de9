/*
 * Exercises post flows end to end. Each test seeds the backend through create() with JSON from
 * plan() and post(), signs in, launches the splash screen and drives screens by tapping views
 * found by their visible text. Results are checked both on screen and at the backend through
 * backendPost(), comments() and api(); offline behaviour is checked through setNetwork() and
 * queued(). The screen helpers find a view by exact text with a depth-first search over visible
 * views, then climb to a clickable ancestor or to a list row. switchTo() wipes local state between
 * users, and fetchNotifications() makes the notification service's alarm run.
 */
package com.quanolor.freetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.quanolor.event.NotificationService;
import com.quanolor.event.R;
import com.quanolor.event.network.PostPrivacy;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.LoginActivity;
import com.quanolor.event.ui.activities.PostCommentActivity;
import com.quanolor.event.ui.activities.PostDetailsActivity;
import com.quanolor.event.ui.activities.SplashActivity;
import com.quanolor.event.ui.activities.events.CreateEventActivity;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.quanolor.event.ui.activities.notification.NotificationListActivity;
import com.quanolor.event.ui.activities.posts.CreatePostActivity;
import com.quanolor.event.utils.format.DateToDescription;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A comment on a plan, editing and deleting my comment, likes, post details, a share
 * from another app and editing an event; each from the app's start against the backend
 * replacement.
 */
public class PostsTest extends AppTestBase {

	/**
	 * The pattern for every date field in the seeded JSON; Z writes the zone offset as a sign and
	 * four digits.
	 */
	private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * One hour in milliseconds, used for the start and end offsets below.
	 */
	private static final long HOUR = 3600000L;

	@Test
	public void aCommentOnAPlanIsCheckedThenSentAndReachesItsFollowers() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		User bob = newUser("Bob", "Roe", "bob@example.com", "secret2");
		User cat = newUser("Cat", "Fox", "cat@example.com", "secret3");
		follow(bob, ann);
		follow(cat, ann);
		// The plan comes from plan(), so it is public, starts an hour from now and is placed at a
		// named point.
		create(ann, plan("Picnic in the park"));

		signIn(bob);
		launch(SplashActivity.class);
		click(viewWithText("Picnic in the park"));
		EventDetailsListActivity details = current(EventDetailsListActivity.class);

		// the plus of the create panel and the comment block both open the post screen of the plan
		ViewGroup panel = (ViewGroup) details.findViewById(R.id.create_panel_view);
		// The last child of the create panel is taken to be the plus button.
		click(panel.getChildAt(panel.getChildCount() - 1));
		assertEquals("Picnic in the park", text(current(CreatePost2Activity.class), R.id.post_title));
		back();
		click(R.id.plan_comment_block);
		CreatePost2Activity post = current(CreatePost2Activity.class);
		assertEquals("Picnic in the park", text(post, R.id.post_title));

		// an empty or blank comment is refused: Post stays off and a tap sends nothing
		View save = post.findViewById(R.id.create_post_save_button);
		assertFalse(save.isEnabled());
		// Three spaces count as an empty comment, so Post stays disabled.
		type(R.id.post_text, "   ");
		assertFalse(save.isEnabled());
		// A tap on the disabled button must leave the same screen up and put no command in the
		// queue.
		click(save);
		assertEquals(post, current());
		assertEquals(0, queued());

		type(R.id.post_text, "I'll bring the cake");
		assertTrue(save.isEnabled());
		click(save);
		// Saving returns to the plan's details, which must show the author's name and the new
		// comment.
		assertTrue(texts(current(EventDetailsListActivity.class)).containsAll(Arrays.asList("Bob Roe", "I'll bring the cake")));

		// Cat, who follows Ann too, finds it under the plan
		switchTo(cat);
		launch(SplashActivity.class);
		click(viewWithText("Picnic in the park"));
		assertTrue(texts(current(EventDetailsListActivity.class)).containsAll(Arrays.asList("Bob Roe", "I'll bring the cake")));

		// Ann, whose plan it is, is told of it
		switchTo(ann);
		launch(SplashActivity.class);
		fetchNotifications();
		clickItem("Notifications");
		// The notification row's text names the commenter and the kind of item added.
		assertEquals("Bob Roe replied to your plan or post with a Post", text(current(NotificationListActivity.class), R.id.text));
	}

	@Test
	public void myCommentIsEditedAndDeletedAndAPostLikedAndUnlikedAlsoOffline() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		User bob = newUser("Bob", "Roe", "bob@example.com", "secret2");
		follow(bob, ann);
		long plan = create(ann, plan("Picnic in the park"));
		// The question is tied to the plan through place_id. The reply is tied to the question
		// through original_id, which makes it a comment on it.
		long question = create(ann, post("Who brings drinks?").put("place_id", plan));
		create(bob, post("I will").put("original_id", question));

		signIn(bob);
		launch(SplashActivity.class);
		click(viewWithText("Picnic in the park"));

		// a long press on my comment under Ann's post: Edit
		longPress(viewWithText("I will"));
		// The dialog's texts are its title and two items: Edit at index 0 and Delete at index 1.
		assertEquals("[Post actions, Edit, Delete]", texts(dialog()).toString());
		shadowOf((AlertDialog) dialog()).clickOnItem(0);
		settle();
		PostCommentActivity edit = current(PostCommentActivity.class);
		assertEquals("I will", text(edit, R.id.post_text));
		type(R.id.post_text, "I will bring lemonade");
		click(R.id.create_post_save_button);
		assertTrue(texts(current(EventDetailsListActivity.class)).contains("I will bring lemonade"));
		// The edit must reach the backend: the question's first comment now has the new text.
		assertEquals("I will bring lemonade", comments(ann, question).getJSONObject(0).getString("text"));

		// and Delete
		longPress(viewWithText("I will bring lemonade"));
		shadowOf((AlertDialog) dialog()).clickOnItem(1);
		settle();
		assertFalse(texts(current()).contains("I will bring lemonade"));
		// After the delete, the backend lists no comments on the question at all.
		assertEquals(0, comments(ann, question).length());

		// a tap on the like counter of Ann's post likes it, a second tap unlikes it
		click(rowOf("Who brings drinks?").findViewById(R.id.post_like));
		assertEquals("1", text(rowOf("Who brings drinks?"), R.id.post_like));
		assertEquals(1, backendPost(ann, question).getInt("likes"));
		click(rowOf("Who brings drinks?").findViewById(R.id.post_like));
		// An empty counter text means zero likes.
		assertEquals("", text(rowOf("Who brings drinks?"), R.id.post_like));
		assertEquals(0, backendPost(ann, question).getInt("likes"));

		// offline the like shows at once and waits in the queue until the network is back
		setNetwork(false);
		click(rowOf("Who brings drinks?").findViewById(R.id.post_like));
		assertEquals("1", text(rowOf("Who brings drinks?"), R.id.post_like));
		assertEquals(1, queued());
		assertEquals(0, backendPost(ann, question).getInt("likes"));
		setNetwork(true);
		assertEquals(0, queued());
		assertEquals(1, backendPost(ann, question).getInt("likes"));
	}

	@Test
	public void aPostsStatusIsToldInTheTenseOfItsTime() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		User bob = newUser("Bob", "Roe", "bob@example.com", "secret2");
		follow(bob, ann);
		long plan = create(ann, plan("Picnic in the park"));
		// kind 6: drinking; one posted now, one for tomorrow
		create(ann, post("Lemonade").put("place_id", plan).put("kind", 6));
		// Starting a day from now gives the future-tense status. The other post has no start_date
		// and reads in the present tense.
		create(ann, post("Cider").put("place_id", plan).put("kind", 6)
				.put("start_date", DATE.format(new Date(System.currentTimeMillis() + 24 * HOUR))));

		signIn(bob);
		launch(SplashActivity.class);
		click(viewWithText("Picnic in the park"));
		List<String> shown = texts(current(EventDetailsListActivity.class));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Ann Lee is drinking", "Ann Lee will be drinking")));
	}

	@Test
	public void postDetailsOpenFromACommentAndFromANotification() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		User bob = newUser("Bob", "Roe", "bob@example.com", "secret2");
		follow(bob, ann);
		follow(ann, bob);
		long plan = create(ann, plan("Picnic in the park"));
		long question = create(ann, post("Who brings drinks?").put("place_id", plan));
		// The reply to the question is the comment tapped below. The followed user's reply to the
		// games plan is what later notifies the signed-in user.
		create(bob, post("I will").put("original_id", question));
		long games = create(bob, plan("Board games night"));
		create(ann, post("Count me in").put("original_id", games));

		signIn(bob);
		launch(SplashActivity.class);
		click(viewWithText("Picnic in the park"));

		// a tap on a comment under a post: the post with all its comments
		click(viewWithText("I will"));
		PostDetailsActivity details = current(PostDetailsActivity.class);
		// Details list the post's author, its text and comment count, then each comment's author
		// and text.
		assertEquals(Arrays.asList("Ann Lee", "Who brings drinks?", "1", "Bob Roe", "I will"),
				texts(details.findViewById(R.id.post_details_comment_view)));

		// its comment bar adds one more
		click(R.id.post_details_new_comment_text);
		PostCommentActivity comment = current(PostCommentActivity.class);
		assertFalse(comment.findViewById(R.id.create_post_save_button).isEnabled());
		type(R.id.post_text, "Me too");
		click(R.id.create_post_save_button);
		// Saving returns to the same details instance, which must now show a count of 2 with the
		// new comment last.
		assertEquals(details, current());
		assertEquals(Arrays.asList("Ann Lee", "Who brings drinks?", "2", "Bob Roe", "I will", "Bob Roe", "Me too"),
				texts(details.findViewById(R.id.post_details_comment_view)));
		// At index 1, the new comment comes after the earlier one at the backend too.
		assertEquals("Me too", comments(ann, question).getJSONObject(1).getString("text"));
		back();
		back();

		// the notification service's next run brings Ann's comment on Bob's plan; a tap on it
		// opens the comment's details
		fetchNotifications();
		clickItem("Notifications");
		NotificationListActivity notifications = current(NotificationListActivity.class);
		// The notification row's text is read, then found again so the tap goes to its clickable
		// ancestor.
		click(viewWithText(text(notifications, R.id.text)));
		details = current(PostDetailsActivity.class);
		assertEquals(Arrays.asList("Ann Lee", "Count me in"), texts(details.findViewById(R.id.post_details_comment_view)));
	}

	@Test
	public void aShareFromAnotherAppSignsInFirstThenOpensThePostScreenWithIt() throws Exception {
		User bob = newUser("Bob", "Roe", "bob@example.com", "secret2");
		// A 64x48 magenta PNG in the cache directory is shared as a file URI along with text, in
		// the extras a send intent carries.
		File photo = new File(app.getCacheDir(), "cake.png");
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.MAGENTA);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))
				.putExtra(Intent.EXTRA_TEXT, "Look at this cake");

		// signed out, the share goes through the start and the login first
		CreatePostActivity post = launch(share);
		current(LoginActivity.class);
		// Signed out, the share's screen stays at the bottom of the stack, with the splash and
		// login screens above it.
		assertEquals(Arrays.<Class<?>> asList(CreatePostActivity.class, SplashActivity.class, LoginActivity.class), screens());
		click(R.id.login_email);
		type(R.id.login, bob.email);
		type(R.id.password, bob.password);
		click(R.id.btn_submit);

		// then the post screen it was sent to, with what was shared, instead of the first screen
		assertEquals(Collections.<Class<?>> singletonList(CreatePostActivity.class), screens());
		assertEquals("Look at this cake", text(post, R.id.post_text));
		// The shared image must show as exactly one photo view.
		assertEquals(1, ((ViewGroup) post.findViewById(R.id.post_photos)).getChildCount());
		click(R.id.create_post_save_button);
		assertTrue(post.isFinishing());
		// The backend id is read from the local posts table by the shared text. The backend copy
		// must then have the signer as owner and one item.
		JSONObject sent = backendPost(bob, Long.parseLong(local("post_id", "text = 'Look at this cake'")));
		assertEquals(bob.id, sent.getLong("user_id"));
		assertEquals(1, sent.getJSONArray("items").length());
	}

	@Test
	public void editingAnEventKeepsItsLockedRowsAndMyAttendance() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		User bob = newUser("Bob", "Roe", "bob@example.com", "secret2");
		long start = System.currentTimeMillis() + 2 * HOUR;
		long event = eventInThePicnic(ann, bob, 1002, start);
		// The backend copy before the edit, kept to compare the dates afterwards.
		JSONObject before = backendPost(bob, event);

		// my event under the plan: a long press, Edit
		signIn(bob);
		launch(SplashActivity.class);
		click(viewWithText("Picnic in the park"));
		longPress(rowOf("Bring your own fork"));
		assertEquals("[Post actions, Edit, Delete]", texts(dialog()).toString());
		shadowOf((AlertDialog) dialog()).clickOnItem(0);
		settle();
		CreateEventActivity edit = current(CreateEventActivity.class);

		// the event as stored; its kind, date, place, friends and cover rows are locked
		assertEquals("Cake tasting", text(edit, R.id.event_name));
		assertEquals("Bring your own fork", text(edit, R.id.event_text));
		assertEquals("Meetup", text(edit, R.id.event_type_label));
		String when = text(edit, R.id.event_date_text);
		// The date row must end with the end time, half an hour after the start, in the app's own
		// time-only format.
		assertTrue(when, when.endsWith(" - " + new DateToDescription(app).dateFormatTimeOnly(start + HOUR / 2)));
		// Kind, date, place, friends and cover rows must all be disabled while editing.
		for (int id : new int[] {R.id.event_action_type, R.id.event_action_date, R.id.event_action_location,
				R.id.event_action_with, R.id.event_action_cover}) {
			assertFalse(edit.getResources().getResourceEntryName(id), edit.findViewById(id).isEnabled());
		}

		type(R.id.event_name, "Cake and coffee tasting");
		type(R.id.event_text, "Forks are there");
		click(R.id.create_event_save_button);
		assertTrue(edit.isFinishing());
		assertTrue(texts(current(EventDetailsListActivity.class)).contains("Forks are there"));
		JSONObject after = backendPost(bob, event);
		assertEquals("Cake and coffee tasting", after.getString("name"));
		assertEquals("Forks are there", after.getString("text"));
		// Kind and both dates must come back unchanged from what was stored before the edit.
		assertEquals(1002, after.getInt("kind"));
		assertEquals(before.getString("start_date"), after.getString("start_date"));
		assertEquals(before.getString("end_date"), after.getString("end_date"));
		// still going to my own event
		assertEquals(1, after.getInt("accepted_users_count"));
		// The editor is still counted as attending: one accepted user, and the user's own invite
		// in state 1.
		assertEquals(1, after.getJSONObject("user_invite").getInt("state"));
	}

	@Test
	public void editingAPublicEventKeepsItsKindWhenPostsDefaultToFriends() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		User bob = newUser("Bob", "Roe", "bob@example.com", "secret2");
		long start = System.currentTimeMillis() + 2 * HOUR;
		long event = eventInThePicnic(ann, bob, 1000, start);

		signIn(bob);
		// The default post privacy is set to friends after sign-in and before the editor opens.
		// The kind 1000 event must still be kind 1000 after saving.
		Storage.saveDefaultPostPrivacy(app, PostPrivacy.FRIENDS);
		launch(SplashActivity.class);
		click(viewWithText("Picnic in the park"));
		longPress(rowOf("Bring your own fork"));
		shadowOf((AlertDialog) dialog()).clickOnItem(0);
		settle();
		CreateEventActivity edit = current(CreateEventActivity.class);
		type(R.id.event_text, "Forks are there");
		click(R.id.create_event_save_button);
		assertTrue(edit.isFinishing());
		JSONObject after = backendPost(bob, event);
		assertEquals("Forks are there", after.getString("text"));
		assertEquals(1000, after.getInt("kind"));
	}

	// ---------------------------------------------------------------- the backend's data

	/**
	 * Bob's event "Cake tasting" of the kind, half an hour from the start, in Ann's picnic plan,
	 * which Bob follows.
	 */
	private long eventInThePicnic(User ann, User bob, int kind, long start) throws Exception {
		follow(bob, ann);
		long plan = create(ann, plan("Picnic in the park"));
		// Marked as an event of the given kind, with a name, placed in the plan through place_id,
		// and running from start to start plus 30 minutes.
		return create(bob, post("Bring your own fork").put("type", "Event").put("is_event", true).put("kind", kind)
				.put("name", "Cake tasting").put("place_id", plan)
				.put("start_date", DATE.format(new Date(start))).put("end_date", DATE.format(new Date(start + HOUR / 2))));
	}

	/** A public plan of the next hours at a named point. */
	private static JSONObject plan(String text) throws Exception {
		long now = System.currentTimeMillis();
		// Kind 1000 at "Central Park", with one dot of radius 100. It starts an hour from now and
		// ends two hours after that, so it is always still to come when a test runs.
		return post(text).put("type", "Plan").put("is_event", true).put("kind", 1000).put("place_string", "Central Park")
				.put("dots", new JSONArray().put(new JSONObject().put("latitude", 40.7812).put("longitude", -73.9665).put("radius", 100)))
				.put("start_date", DATE.format(new Date(now + HOUR))).put("end_date", DATE.format(new Date(now + 3 * HOUR)));
	}

	private static JSONObject post(String text) throws Exception {
		// Every post gets a fresh random guid, kind 1, a creation time of now and public raw_data.
		// Callers then override kind or add place_id, original_id, type and dates.
		return new JSONObject().put("guid", UUID.randomUUID().toString()).put("text", text).put("kind", 1)
				.put("created_at", DATE.format(new Date())).put("raw_data", new JSONObject().put("public", true));
	}

	private JSONArray comments(User as, long post) throws Exception {
		// api() returns parsed JSON; this endpoint's result is cast to a JSONArray of the post's
		// comments, in the order the backend gives.
		return (JSONArray) api("GET", "posts/" + post + "/comments", as);
	}

	// ---------------------------------------------------------------- the device

	/** Leaves the app, clears its data and signs in as the user. */
	private void switchTo(User u) {
		// Backs out until no screen is current. The loop relies on back() eventually leaving
		// current() null.
		while (current() != null) {
			back();
		}
		// Subscription state and every row of the local content store are cleared, so the next
		// user starts with nothing cached from the previous one.
		Storage.resetSubsState(app);
		app.getContentResolver().delete(GlomperStore.DELETE_ALL, null, null);
		signIn(u);
	}

	/**
	 * The network is up (background data on, as Android has it since 4.0): the notification
	 * service schedules its refresh, and its alarm goes off.
	 */
	private void fetchNotifications() throws PendingIntent.CanceledException {
		// Background data is turned on before the CONNECTIVITY_ACTION broadcast, so anything
		// reacting to the broadcast already sees it on.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		List<ShadowAlarmManager.ScheduledAlarm> refresh = alarms(NotificationService.class);
		// Fails with a message if the broadcast set no alarm. Otherwise send() below runs that
		// alarm's PendingIntent directly and throws CanceledException if it was cancelled.
		assertFalse("the notification service scheduled no refresh", refresh.isEmpty());
		// the last one the service set
		refresh.get(refresh.size() - 1).operation.send();
		settle();
	}

	/** A column of the first local post matching the selection. */
	private String local(String column, String selection) {
		// Queries the app's stream/posts content URI for the one column. Only the first matching
		// row is read, and the test fails when none matches.
		Cursor c = app.getContentResolver().query(GlomperStore.contentUri("stream/posts"), new String[] {column}, selection, null, null);
		assertTrue("no local post where " + selection, c.moveToFirst());
		String v = c.getString(0);
		// The value is copied out before the cursor is closed.
		c.close();
		return v;
	}

	// ---------------------------------------------------------------- screens

	private void type(int id, String s) {
		((EditText) current().findViewById(id)).setText(s);
		// settle() after setText, so the next check sees state the text change brings, such as the
		// Post button's enabled flag.
		settle();
	}

	private static String text(Activity a, int id) {
		// Searching from the decor view reaches any view in the activity's window, not only its
		// content.
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void longPress(View v) {
		assertTrue("the view took no long press: " + v, v.performLongClick());
		settle();
	}

	/** The shown view with the text, or its nearest ancestor that takes clicks. */
	private View viewWithText(String text) {
		// Waits for the text to appear, then climbs from the matching TextView to the first
		// ancestor with a click listener. If none has one, the climb stops at the root view, whose
		// parent is not a View.
		waitFor("\"" + text + "\" on screen", () -> find(current().getWindow().getDecorView(), text) != null);
		View v = find(current().getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** The list row that shows the text. */
	private View rowOf(String text) {
		// Unlike viewWithText(), this does not wait. It climbs from the text to the view whose
		// parent is an AbsListView, which is the row, so the text must sit inside a list.
		View v = find(current().getWindow().getDecorView(), text);
		assertNotNull("no \"" + text + "\" on " + texts(current()), v);
		while (!(v.getParent() instanceof AbsListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Taps the list item that shows the text. */
	private void clickItem(String text) {
		View row = rowOf(text);
		AbsListView list = (AbsListView) row.getParent();
		// getPositionForView maps the attached row to its adapter position, and that position's id
		// goes with it, as a real tap would pass them.
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		settle();
	}

	private static View find(View v, String text) {
		// A view that is not VISIBLE hides its whole subtree from the search.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Only an exact match on the full text counts, so a label with extra words or spaces is
		// not found.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		// Depth-first, children in index order; the first match wins.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), text);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}
}
