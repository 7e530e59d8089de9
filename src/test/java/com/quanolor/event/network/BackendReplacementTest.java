/*
 * Runs the app's ServiceCommand classes in-process against a BackendServer started on the fixed
 * port for each test, then checks what they wrote into the content provider and Storage. Results
 * arrive through the shared receiver, and run() clears its codes and data lists before each
 * command, so data.get(0) always belongs to the latest command. The device holds one signed-in
 * user at a time; tests switch users with resetDevice and signIn, so rows read after a switch come
 * from that user's own sync. Server state such as accounts, follows and posts carries over across
 * these switches within one test.
 */
package com.quanolor.event.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import backend.BackendServer;

import com.quanolor.event.TestApplication;
import com.quanolor.event.network.commands.events.CreatePostCommand;
import com.quanolor.event.network.commands.events.CreatePostWithAttachmentsCommand;
import com.quanolor.event.network.commands.events.EventActionCommand;
import com.quanolor.event.network.commands.events.EventActionCommand.EventActionMode;
import com.quanolor.event.network.commands.events.HidePostCommand;
import com.quanolor.event.network.commands.events.UpdatePostCommand;
import com.quanolor.event.network.commands.RatingCommand;
import com.quanolor.event.network.commands.notification.GetNotificationsCommand;
import com.quanolor.event.network.commands.places.GetPlacesNearbyCommand;
import com.quanolor.event.network.commands.tabs.GetAllEventsCommand;
import com.quanolor.event.network.commands.tabs.GetSubscriptionCommand;
import com.quanolor.event.network.commands.user.FollowUserCommand;
import com.quanolor.event.network.commands.users.CreateUserCommand;
import com.quanolor.event.network.commands.users.GetUserInfoCommand;
import com.quanolor.event.network.commands.users.LoginUserCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.tw.Message;
import com.quanolor.event.tw.TwitterSharing;
import com.quanolor.event.ui.activities.streams.StreamFilterUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's commands against the backend replacement (stubs/backend) at host_url: sign-up with its
 * activation link and login; a plan with a photo that followers get with its comment and joined
 * user, and the notifications those make; likes, hiding, and the owner's edit and delete; nearby
 * plans and places; a message tweeted through the Twitter stand-in after the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackendReplacementTest {

	/**
	 * The plan's place must lie within 30 km of this point and farther than that from 51.5, -0.12,
	 * as the nearby test asserts.
	 */
	private static final double LAT = 40.7190;
	private static final double LON = -73.9970;

	private BackendServer server;
	private Context context;
	private ContentResolver resolver;
	private final List<Integer> codes = new ArrayList<Integer>();
	private final List<Bundle> data = new ArrayList<Bundle>();
	/**
	 * A ResultReceiver with a null handler calls onReceiveResult directly on the sending thread,
	 * so the lists are filled before execute returns.
	 */
	private final ResultReceiver receiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			codes.add(resultCode);
			data.add(resultData);
		}
	};

	@Before
	public void setUp() throws Exception {
		// host_url's port; another test run on this machine may hold it for a while
		server = BackendServer.start(BackendServer.DEFAULT_PORT, 120000);
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
	}

	@After
	public void tearDown() {
		// Stopping the server frees the port for the next test's start.
		server.stop();
	}

	/** Runs the command here and returns the result code it sent. */
	private int run(ServiceCommand command) {
		codes.clear();
		data.clear();
		command.execute(context);
		// Returns 0 when the command sent no result, and the last code when it sent several.
		return codes.isEmpty() ? 0 : codes.get(codes.size() - 1);
	}

	private static int get(String path) throws Exception {
		// Goes straight to the server, without any app command, to stand for a link that a user
		// opens in a browser.
		final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089" + path).openConnection();
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	/** Signs up and activates a user; the device then holds his session. Returns his id. */
	private long signUp(String email, String first, String last) throws Exception {
		// Sign-up also leaves the device signed in as the new user, which is why a follow made
		// right after signUp acts as that user.
		assertEquals(ServiceCommand.RESULT_OK, run(new CreateUserCommand(email, "pw", first, last, receiver)));
		assertEquals(200, get("/users/activate?code=" + server.activationCode(email)));
		return Storage.getUserLongId(context);
	}

	/**
	 * Password "pw" is the one every signUp uses.
	 */
	private void signIn(String email) {
		assertEquals(ServiceCommand.RESULT_OK, run(new LoginUserCommand(email, "pw", receiver)));
	}

	/** The first value of the column in the provider's rows of the path that match the selection. */
	private String value(String path, String column, String selection) {
		final Cursor c = resolver.query(GlomperStore.contentUri(path), new String[] {column}, selection, null, null);
		try {
			// Only the first matching row is read, in the provider's default order.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private void resetDevice() {
		Storage.resetSubsState(context);
		// Together with resetSubsState, this deletes every stored row, so the next subscription
		// load starts from an empty store.
		resolver.delete(GlomperStore.DELETE_ALL, null, null);
	}

	@Test
	public void signUpWaitsForTheActivationLinkAndLoginStoresTheToken() throws Exception {
		assertEquals(ServiceCommand.RESULT_OK, run(new CreateUserCommand("ann@example.com", "pw", "Ann", "Lee", receiver)));
		// The token stored at sign-up; it must survive the failed attempts below and change only
		// on the next successful login.
		final String first = Storage.getTokenFromPreference(context);
		// the subscription fails until the account is activated
		assertEquals(ServiceCommand.RESULT_EXCEPTION, run(new GetSubscriptionCommand(false, true, 20, receiver)));
		assertFalse(Storage.isUserActivated(context));
		// A wrong code gets 404 and does not activate the account; only the code the server issued
		// for this address does.
		assertEquals(404, get("/users/activate?code=wrong"));
		assertEquals(200, get("/users/activate?code=" + server.activationCode("ann@example.com")));
		assertEquals(ServiceCommand.RESULT_OK, run(new GetSubscriptionCommand(false, true, 20, receiver)));
		assertTrue(Storage.isUserActivated(context));

		// the address is taken now, and a wrong password does not sign in
		assertEquals(ServiceCommand.RESULT_EXCEPTION, run(new CreateUserCommand("ann@example.com", "other", "A", "L", receiver)));
		// data.get(0) is the bundle of this failed sign-up, because run cleared the list before
		// it.
		assertEquals("This e-mail address is already registered", data.get(0).getString(CreateUserCommand.KEY_ERR_TEXT));
		assertEquals(ServiceCommand.RESULT_EXCEPTION, run(new LoginUserCommand("ann@example.com", "wrong", receiver)));
		assertEquals(first, Storage.getTokenFromPreference(context));

		signIn("ann@example.com");
		// A new login replaces the token instead of reusing the one from sign-up.
		assertNotEquals(first, Storage.getTokenFromPreference(context));
		assertEquals(ServiceCommand.RESULT_OK, run(new GetUserInfoCommand(GetUserInfoCommand.USER_ID_SELF, false, receiver)));
		assertEquals("Ann Lee", Storage.getUserName(context));
	}

	@Test
	public void aPlanReachesFollowersWithItsPhotoCommentAndJoinedUser() throws Exception {
		final long ann = signUp("ann@example.com", "Ann", "Lee");
		final long bob = signUp("bob@example.com", "Bob", "Ray");
		// Order matters: signUp leaves the device signed in as the user just created, so the first
		// follow is made by the second user and the second by the third.
		assertEquals(ServiceCommand.RESULT_OK, run(new FollowUserCommand(ann, true, receiver)));
		final long cat = signUp("cat@example.com", "Cat", "Fox");
		assertEquals(ServiceCommand.RESULT_OK, run(new FollowUserCommand(ann, true, receiver)));

		// Ann makes a plan at a place, with a photo
		signIn("ann@example.com");
		final File photo = new File(context.getCacheDir(), "photo.png");
		final FileOutputStream out = new FileOutputStream(photo);
		// A blank 64x48 PNG is enough for the upload; its pixels are never checked.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Starts two hours from now and ends in four, so the plan is still in the future when the
		// others sync it.
		final JSONObject plan = new CreatePostCommand.Builder().setKind(1002).setEventName("Dinner")
				.setText("At the trattoria").setPlace(1002).setOwnerId(ann).addInvites(ann)
				.setStartDate(new Date(System.currentTimeMillis() + 7200000L))
				.setEndDate(new Date(System.currentTimeMillis() + 14400000L)).create(PostType.PLAN, context);
		assertEquals(ServiceCommand.RESULT_OK, run(new CreatePostWithAttachmentsCommand(plan, new Uri[] {Uri.fromFile(photo)}, receiver)));
		// The plan's server id is read back from the local row the create command wrote.
		final String planId = value("stream/posts", "post_id", "event_name = 'Dinner'");

		// Bob finds it in his subscription, joins it and comments on it
		resetDevice();
		signIn("bob@example.com");
		assertEquals(ServiceCommand.RESULT_OK, run(new GetSubscriptionCommand(false, true, 20, receiver)));
		// Commands take the local _id, not the server post_id, so the row is looked up by post_id
		// first.
		final long localPlan = Long.parseLong(value("stream/posts", "_id", "post_id = " + planId));
		assertEquals(ServiceCommand.RESULT_OK, run(new EventActionCommand(localPlan, EventActionMode.ACCEPT, receiver)));
		// The comment is built against the plan's local id, which is what later links it to the
		// plan through server_original_id.
		final JSONObject comment = new CreatePostCommand.Builder().setText("Count me in")
				.create(PostType.POST, localPlan, context);
		assertEquals(ServiceCommand.RESULT_OK, run(new CreatePostCommand(comment, null, receiver) {
		}));

		// Cat, another follower, gets the plan, its photo, its comment and who goes
		resetDevice();
		signIn("cat@example.com");
		// The third user follows the owner but not the joiner, yet still receives the joiner's
		// comment and acceptance through the plan.
		assertEquals(ServiceCommand.RESULT_OK, run(new GetSubscriptionCommand(false, true, 20, receiver)));
		assertEquals("At the trattoria", value("stream/posts", "text", "post_id = " + planId));
		// Accepted ids are stored as one comma-joined string, with the owner first and then the
		// joiner.
		assertEquals(ann + "," + bob, value("stream/posts", "event_accepted_user_ids", "post_id = " + planId));
		assertEquals("Count me in", value("stream/posts", "text", "server_original_id = " + planId));
		// Images are kept as separate rows under items/images, linked to the plan through
		// server_root_id.
		final String photoUrl = value("items/images", "url", "server_root_id = " + planId);
		assertTrue(photoUrl, photoUrl.startsWith("http://127.0.0.1:8089/images/"));
		// Fetching the URL's path checks that the server actually serves the uploaded photo.
		assertEquals(200, get(photoUrl.substring("http://127.0.0.1:8089".length())));

		// Ann is told of the follows, the join and the comment
		resetDevice();
		signIn("ann@example.com");
		// The result code is not checked; only the rows written to notification/notification are.
		run(new GetNotificationsCommand());
		final Cursor c = resolver.query(GlomperStore.contentUri("notification/notification"), new String[] {"name", "user_id"},
				null, null, "_id");
		final List<String> names = new ArrayList<String>();
		while (c.moveToNext()) {
			names.add(c.getString(0) + ":" + c.getLong(1));
		}
		c.close();
		// The two follows come first, then the join and then the comment, each carrying the acting
		// user's id.
		assertEquals("[add_following:" + bob + ", add_following:" + cat + ", user_joined:" + bob + ", add_to_post:" + bob + "]",
				names.toString());
	}

	@Test
	public void aPlanWithALocalCoverKeepsItsPhoto() throws Exception {
		final long ann = signUp("ann@example.com", "Ann", "Lee");
		// files[0] becomes the cover and files[1] the attached photo.
		final File[] files = {new File(context.getCacheDir(), "cover.png"), new File(context.getCacheDir(), "photo.png")};
		for (File f : files) {
			final FileOutputStream out = new FileOutputStream(f);
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		final JSONObject plan = new CreatePostCommand.Builder().setKind(1002).setEventName("Picnic").setPlace(1007)
				.setOwnerId(ann).addInvites(ann).setCoverUri(Uri.fromFile(files[0]).toString())
				.setStartDate(new Date(System.currentTimeMillis() + 7200000L))
				.setEndDate(new Date(System.currentTimeMillis() + 14400000L)).create(PostType.PLAN, context);
		assertEquals(ServiceCommand.RESULT_OK, run(new CreatePostWithAttachmentsCommand(plan, new Uri[] {Uri.fromFile(files[1])}, receiver)));

		// subscribe wipes and reloads the device, so the plan id comes from the synced row and not
		// from the one the command wrote.
		final String planId = value("stream/posts", "post_id", "_id = " + subscribe("ann@example.com"));
		final String photoUrl = value("items/images", "url", "server_root_id = " + planId);
		assertTrue(String.valueOf(photoUrl), photoUrl != null && photoUrl.startsWith("http://127.0.0.1:8089/images/"));
		// The cover column must not have been overwritten with the photo's URL.
		assertNotEquals(value("stream/posts", "event_cover", "post_id = " + planId), photoUrl);
	}

	private JSONObject picnic(long owner) {
		// Each call builds a plan with the owner also invited and a fresh Date running two to four
		// hours ahead, so the plan is always in the future when a test runs.
		return new CreatePostCommand.Builder().setKind(1002).setEventName("Picnic").setPlace(1007).setOwnerId(owner)
				.addInvites(owner).setStartDate(new Date(System.currentTimeMillis() + 7200000L))
				.setEndDate(new Date(System.currentTimeMillis() + 14400000L)).create(PostType.PLAN, context);
	}

	/** Signs in and loads the subscription on a wiped device; returns the local id of the Picnic plan or -1. */
	private long subscribe(String email) {
		resetDevice();
		signIn(email);
		assertEquals(ServiceCommand.RESULT_OK, run(new GetSubscriptionCommand(false, true, 20, receiver)));
		// Matching either name lets the plan be found again after the edit renames it to Brunch.
		final String id = value("stream/posts", "_id", "event_name in ('Picnic', 'Brunch')");
		// -1 means the plan is absent from this user's stream, whether hidden, deleted or never
		// visible.
		return id == null ? -1 : Long.parseLong(id);
	}

	@Test
	public void othersLikeOrHideAPlanAndItsOwnerEditsAndDeletesIt() throws Exception {
		final long ann = signUp("ann@example.com", "Ann", "Lee");
		assertEquals(ServiceCommand.RESULT_OK, run(new CreatePostCommand(picnic(ann), null, receiver) {
		}));
		signUp("bob@example.com", "Bob", "Ray");
		assertEquals(ServiceCommand.RESULT_OK, run(new FollowUserCommand(ann, true, receiver)));
		signUp("cat@example.com", "Cat", "Fox");
		assertEquals(ServiceCommand.RESULT_OK, run(new FollowUserCommand(ann, true, receiver)));

		long plan = subscribe("bob@example.com");
		assertEquals(ServiceCommand.RESULT_OK, run(new RatingCommand(RatingCommand.ObjectType.POST, plan, 0, RatingCommand.Action.LIKE, receiver)));
		// The rating result bundle carries the plan's new like count.
		assertEquals(1, data.get(0).getInt("likes"));
		assertEquals(ServiceCommand.RESULT_OK, run(new HidePostCommand(plan, receiver)));
		// Hiding applies only to this user: the plan no longer syncs for them, while the other
		// follower still gets it below.
		assertEquals(-1, subscribe("bob@example.com"));

		plan = subscribe("ann@example.com");
		// The owner's edit changes the place, name and text; the like from before the edit
		// survives, as the third user sees below.
		assertEquals(ServiceCommand.RESULT_OK, run(new UpdatePostCommand(plan, 1003, "Brunch", "Eggs", receiver)));
		plan = subscribe("cat@example.com");
		assertEquals("Brunch", value("stream/posts", "event_name", "_id = " + plan));
		assertEquals("1", value("stream/posts", "likes", "_id = " + plan));
		// only the owner may change or delete it
		assertEquals(ServiceCommand.RESULT_OK, run(new UpdatePostCommand(plan, true, receiver)));
		assertNotEquals(-1, subscribe("cat@example.com"));

		plan = subscribe("ann@example.com");
		// The owner's delete removes the plan for followers too.
		assertEquals(ServiceCommand.RESULT_OK, run(new UpdatePostCommand(plan, true, receiver)));
		assertEquals(-1, subscribe("cat@example.com"));
	}

	@Test
	public void nearbyPlansAndPlacesDependOnThePoint() throws Exception {
		final long ann = signUp("ann@example.com", "Ann", "Lee");
		assertEquals(ServiceCommand.RESULT_OK, run(new CreatePostCommand(picnic(ann), null, receiver) {
		}));
		signUp("bob@example.com", "Bob", "Ray");
		// After the wipe, the plan can only come from the nearby query, not from a subscription.
		resetDevice();

		// Bob does not follow Ann: the public plan is found by its place's point only
		run(new GetAllEventsCommand(0, StreamFilterUtils.getEventsFilter(LAT, LON, 30000), "p", 20, 0, true, receiver));
		// The count bundle of the 30 km query around the point.
		assertEquals(1, data.get(0).getInt("count"));
		assertEquals("Picnic", value("stream/posts", "event_name", "is_event = 1"));
		// The same radius around a distant center finds nothing, so the match depends on the point
		// and not only on the plan being public.
		run(new GetAllEventsCommand(0, StreamFilterUtils.getEventsFilter(51.5, -0.12, 30000), "p", 20, 0, true, receiver));
		assertEquals(0, data.get(0).getInt("count"));

		final Location here = new Location("test");
		here.setLatitude(LAT);
		here.setLongitude(LON);
		// The category ids are passed as one comma-separated string.
		run(new GetPlacesNearbyCommand(here, true, "1, 2", receiver));
		// Places from the nearby query are flagged _nearby = 1; category 11 was not requested, so
		// it gets no rows.
		assertEquals("Little Italy Trattoria", value("places/place", "name", "_nearby = 1 and _category_id = 2"));
		assertEquals(null, value("places/place", "name", "_nearby = 1 and _category_id = 11"));
	}

	@Test
	public void aMessageIsTweetedAfterTheTwitterSignIn() throws Exception {
		// init ties the sharing to this context, and shareMsg holds the message until the Twitter
		// sign-in completes.
		final TwitterSharing twitter = TwitterSharing.init(context);
		twitter.shareMsg(new Message("Dinner", "Party", "http://127.0.0.1:8089/posts/1000", null));

		// the sign-in screen gets the authorize page, which sends the browser on to the callback
		Intent login = null;
		// Polls for up to 5 s (100 times 50 ms), because the sign-in screen starts only after
		// shareMsg has returned.
		for (int i = 0; i < 100 && login == null; i++) {
			Thread.sleep(50);
			login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		final HttpURLConnection c = (HttpURLConnection) new URL(login.getStringExtra("url")).openConnection();
		// The started screen's url extra is the authorize page; redirects are turned off so that
		// the 302 and its Location header can be read.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		final String callback = c.getHeaderField("Location");
		assertTrue(callback, callback.startsWith(TwitterSharing.CALL_BACK + "?"));
		// The verifier taken from the callback's query completes the sign-in, after which the held
		// message is tweeted.
		twitter.requestAccessToken(Uri.parse(callback).getQueryParameter("oauth_verifier"));

		// the share ends with a toast on the main thread
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			// Idling the main looper runs the toast the share posts there; without it the toast
			// text stays null.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Dinner was posted to Twitter", ShadowToast.getTextOfLatestToast());
		// The tweet joins the title, the tag with a leading #, and the link, separated by single
		// spaces.
		assertEquals(Arrays.asList("Dinner #Party http://127.0.0.1:8089/posts/1000"), server.tweets());
	}
}
