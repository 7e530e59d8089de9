/*
 * Drives the app's profile, cover picker, friends, invite, first-run finder, Facebook linking and
 * sharing, settings and notification screens under Robolectric, checking each result both on
 * screen and where it is stored. Each test seeds users and data through the inherited backend
 * helpers, signs one user in, launches a screen, then acts through views, adapters, dialogs and
 * captured intents, calling settle() or waitFor() before it asserts. Screen text is read with
 * texts(), and rows are found by walking the view tree from a visible name to its button or
 * clickable ancestor. Results are confirmed through api() calls to the backend, Storage
 * preferences and queries on GlomperStore content URIs.
 */
package com.quanolor.freetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.event.SchedulerService;
import com.quanolor.event.network.PostPrivacy;
import com.quanolor.event.network.commands.notification.GetNotificationsCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BubblePopup;
import com.quanolor.event.ui.activities.FacebookSettingsActivity;
import com.quanolor.event.ui.activities.InvitePeopleActivity;
import com.quanolor.event.ui.activities.LoginActivity;
import com.quanolor.event.ui.activities.SettingsActivity;
import com.quanolor.event.ui.activities.SplashActivity;
import com.quanolor.event.ui.activities.contacts.FriendsListActivity;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.quanolor.event.ui.activities.events.FacebookWebView;
import com.quanolor.event.ui.activities.friends.FriendsFisrtActivity;
import com.quanolor.event.ui.activities.notification.NotificationListActivity;
import com.quanolor.event.ui.activities.user.UserCoverActivity;
import com.quanolor.freetime.plans.PlansCatalogActivity;
import com.quanolor.freetime.plans.UserPlanProfileActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * A user's profile and cover, friends and search, inviting Facebook friends, the first-run
 * friend finder, linking Facebook and its sharing settings, the settings page, notifications.
 */
public class PeopleTest extends AppTestBase {

	/** The Facebook stand-in's account, which its sign-in links. */
	private static final long SAM = 100000000000001L;

	// ---------------------------------------------------------------- profile

	@Test
	public void aProfileShowsTheUserAndHisPlansAndFollowsAndUnfollows() throws Exception {
		User ann = newUser("Ann", "Archer", "ann@example.com", "secret1");
		User bob = newUser("Bob", "Baker", "bob@example.com", "secret2");
		// Each plan starts a day after the moment plan() runs, so the second plan starts a few
		// milliseconds after the first; the ordering check below expects it listed above the
		// first.
		plan(bob, "Coffee at noon", null);
		plan(bob, "Tennis after work", null);
		signIn(ann);

		// The profile is opened directly with the viewed user's id in USER_ID_EXTRA, so the
		// signed-in user sees someone else's profile with a follow button.
		Activity profile = launch(new Intent(app, UserPlanProfileActivity.class).putExtra(UserPlanProfileActivity.USER_ID_EXTRA, bob.id));
		List<String> shown = texts(profile);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Bob Baker", "Follow", "Coffee at noon", "Tennis after work")));
		// indexOf gives -1 for a missing text, but the containsAll check above already proves both
		// titles are shown, so this comparison only tests their order.
		assertTrue(shown.toString(), shown.indexOf("Tennis after work") < shown.indexOf("Coffee at noon"));

		// One button toggles both ways; after each tap the test checks its label and also the
		// backend's follows list, so the screen and the server must agree after every click.
		click(R.id.btnFollow);
		assertEquals("Unfollow", ((Button) profile.findViewById(R.id.btnFollow)).getText().toString());
		assertEquals(Arrays.asList(bob.id), follows(ann));
		click(R.id.btnFollow);
		assertEquals("Follow", ((Button) profile.findViewById(R.id.btnFollow)).getText().toString());
		// An empty ArrayList equals any empty List, so this passes only when the unfollow reached
		// the backend and no follow is left.
		assertEquals(new ArrayList<Long>(), follows(ann));

		// one's own profile, from the menu: the name as the title and no follow button
		back();
		// back() first closes the other user's profile; launchApp() then goes through the splash
		// screen, which opens the first screen with the stored session.
		menu(launchApp(), "My profile");
		Activity mine = current(UserPlanProfileActivity.class);
		assertEquals("Ann Archer", ((TextView) mine.findViewById(R.id.my_profile_title)).getText().toString());
		// GONE rather than INVISIBLE: the button takes no space on one's own profile.
		assertEquals(View.GONE, mine.findViewById(R.id.btnFollow).getVisibility());
	}

	@Test
	public void theProfileCoverIsSwipedPickedTakenChosenFromTheGalleryAndDeleted() throws Exception {
		User ann = newUser("Ann", "Archer", "ann@example.com", "secret1");
		signIn(ann);
		menu(launchApp(), "My profile");
		Activity profile = current(UserPlanProfileActivity.class);
		Gallery covers = (Gallery) profile.findViewById(R.id.user_profile_photo_bg);
		// The gallery holds the 21 built-in covers before any picture is added.
		assertEquals(21, covers.getCount());

		// a swipe to the neighbouring cover keeps it as the user's cover
		int next = covers.getSelectedItemPosition() == 0 ? 1 : covers.getSelectedItemPosition() - 1;
		// Position 1 is taken when the selection is at 0, otherwise the one before it, so the
		// target always differs from the current selection and stays in range; a selection of 4
		// gives 3.
		covers.setSelection(next);
		settle();
		// The cover column of the user's row in users/user must now hold the gallery item that was
		// swiped to.
		assertEquals(covers.getItemAtPosition(next), cover(ann.id));

		// the picker lists the camera, the gallery and the 21 covers; a tap on one chooses it
		UserCoverActivity picker = openCoverPicker(covers);
		AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.event_cover_grid);
		// 23 tiles: the camera at 0, the gallery at 1, then the 21 covers.
		assertEquals(23, grid.getCount());
		// Position 5 lies past the two action tiles, so it is one of the built-in covers.
		String chosen = (String) grid.getItemAtPosition(5);
		grid.performItemClick(grid.getChildAt(5), 5, 5);
		settle();
		// Grid items carry the preview prefix, while the stored cover carries the profile prefix;
		// the expected value is the chosen tile with COVER_PREVIEW_PREFIX replaced by
		// PROFILE_PREFIX.
		String profileCover = chosen.replace(UserCoverActivity.COVER_PREVIEW_PREFIX, UserCoverActivity.PROFILE_PREFIX);
		assertEquals(profileCover, cover(ann.id));
		assertEquals(profileCover, covers.getSelectedItem());

		// the camera writes the picture where ImagePicker asked; it becomes a cover of the collection
		picker = openCoverPicker(covers);
		grid = (AdapterView<?>) picker.findViewById(R.id.event_cover_grid);
		// Tile 0 asks for the camera; the capture intent leaves the app, so it is taken from the
		// end of the outside list below.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		settle();
		Intent camera = outside.remove(outside.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A real JPEG is written at the path given in EXTRA_OUTPUT, so a file exists there when
		// the result comes back.
		jpeg(new File(output.getPath()), 0xff3366cc);
		// The result carries no data intent, as a camera does when EXTRA_OUTPUT was given; the
		// picture must be found through the output path alone.
		shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
		settle();
		String taken = cover(ann.id);
		assertTrue(taken, taken.startsWith("cover://"));
		assertEquals(taken, covers.getSelectedItem());

		// a picture from the gallery
		picker = openCoverPicker(covers);
		grid = (AdapterView<?>) picker.findViewById(R.id.event_cover_grid);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		settle();
		Intent gallery = outside.remove(outside.size() - 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		File picked = new File(app.getCacheDir(), "picked.jpg");
		jpeg(picked, 0xff3366cc);
		shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		settle();
		String fromGallery = cover(ann.id);
		// The gallery picture must become a new cover, distinct from the one taken with the
		// camera.
		assertTrue(fromGallery, fromGallery.startsWith("cover://") && !fromGallery.equals(taken));
		// 21 built-in covers plus the two added pictures.
		assertEquals(23, covers.getCount());

		// a long press deletes a cover; deleting the user's own cover moves him to its neighbour
		picker = openCoverPicker(covers);
		grid = (AdapterView<?>) picker.findViewById(R.id.event_cover_grid);
		int own = position(grid, fromGallery);
		// The neighbour is the next item unless the cover is last, then the previous one; in a
		// grid of 25 an own position of 24 gives 23, and 10 gives 11.
		Object neighbour = grid.getItemAtPosition(own == grid.getCount() - 1 ? own - 1 : own + 1);
		// The long-click listener is called directly with the row's view, as a long press would
		// call it.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(own), own, own);
		settle();
		// Deleting asks first; the positive button confirms.
		AlertDialog ask = (AlertDialog) dialog();
		click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		// position() returns -1 once the cover is no longer in the grid.
		assertEquals(-1, position(grid, fromGallery));
		assertEquals(neighbour, cover(ann.id));
		// The cover must also be gone from the covers/user table, found by its file column.
		Cursor c = app.getContentResolver().query(GlomperStore.contentUri("covers/user"), null, "file = ?", new String[] { fromGallery }, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	// ---------------------------------------------------------------- friends

	@Test
	public void friendsListsFollowersAndFollowingSearchesTheBackendFollowsAndClearsTheBadge() throws Exception {
		User ann = newUser("Ann", "Archer", "ann@example.com", "secret1");
		User bob = newUser("Bob", "Baker", "bob@example.com", "secret2");
		User cid = newUser("Cid", "Carter", "cid@example.com", "secret3");
		User dan = newUser("Dan", "Dunbar", "dan@example.com", "secret4");
		// This follow exists before sign-in, so it is part of the data the app loads at start.
		follow(ann, cid);
		signIn(ann);
		Activity start = launchApp();

		// Bob follows Ann while the app runs: the list asks the backend and shows him as new
		follow(bob, ann);
		// The follow made after launch must be fetched from the backend when the list opens.
		menu(start, "Friends");
		Activity friends = current(FriendsListActivity.class);
		List<String> shown = texts(friends);
		assertTrue(shown.toString(), shown.contains("Bob Baker"));
		// The list opens on the followers tab: only the new follower shows, with no empty-list
		// message.
		assertFalse(shown.toString(), shown.contains("Cid Carter") || shown.contains("No friends found"));
		// One new follower gives a badge of 1 next to Friends in the menu.
		assertEquals(1, badge(friends));

		// The following tab lists whom the user follows, with an Unfollow button on each row.
		click(R.id.btn_following);
		shown = texts(friends);
		assertTrue(shown.toString(), shown.contains("Cid Carter") && !shown.contains("Bob Baker"));
		assertEquals("Unfollow", rowButton(friends, "Cid Carter").getText().toString());

		// two letters filter what the app holds; from three the backend's users/find is asked too
		EditText search = (EditText) friends.findViewById(R.id.search_box_friends);
		// "Du" matches no followed user, so the list empties; waitFor is given the condition
		// because the list changes after the text change rather than within setText.
		search.setText("Du");
		waitFor("Cid to leave the list", () -> !texts(friends).contains("Cid Carter"));
		assertFalse(texts(friends).contains("Dan Dunbar"));
		// With two letters only what the app holds is searched, so a user not followed is absent
		// and the empty message shows.
		assertTrue(texts(friends).contains("No friends found"));
		search.setText("Dun");
		waitFor("Dan from users/find", () -> texts(friends).contains("Dan Dunbar"));
		click(rowButton(friends, "Dan Dunbar"));
		assertEquals("Unfollow", rowButton(friends, "Dan Dunbar").getText().toString());
		// The backend's follows list must hold both followed ids, in this order.
		assertEquals(Arrays.asList(cid.id, dan.id), follows(ann));

		// a cleared search brings the tab's rows back; a tap on a name opens the profile; leaving the
		// list clears the new-follower badge
		search.setText("");
		// Clearing the search must bring back the following tab's rows, including the user just
		// followed.
		waitFor("the followed users", () -> texts(friends).containsAll(Arrays.asList("Cid Carter", "Dan Dunbar")));
		click(R.id.btn_followers);
		// find() walks the whole window for the text view showing the name and clicks it.
		click(find(friends.getWindow().getDecorView(), "Bob Baker"));
		// The tapped follower's id reaches the profile through USER_ID_EXTRA.
		assertEquals(bob.id, current(UserPlanProfileActivity.class).getIntent().getLongExtra(UserPlanProfileActivity.USER_ID_EXTRA, 0));
		back();
		// Two backs close the profile and then the friends list; leaving the list must reset the
		// stored count and the menu badge to 0.
		back();
		assertEquals(0, Storage.getNewFriendsMeCount(app));
		assertEquals(0, badge(current()));
	}

	@Test
	public void inviteListsFacebookFriendsSendsAppRequestsAndFollowsFoundUsers() throws Exception {
		User ann = newUser("Ann", "Archer", "ann@example.com", "secret1");
		User dan = newUser("Dan", "Dunbar", "dan@example.com", "secret4");
		// The signed-in user gets a linked Facebook id; the account 300 is a Facebook friend of it
		// that has no app user.
		linkFacebook(ann, SAM);
		backend.facebookAccount(300, "Eve", "Evans");
		backend.facebookFriends(SAM, 300);
		signIn(ann);
		launch(FriendsListActivity.class);

		// With Facebook linked, the invite block opens the invite screen directly, without the
		// linking dialog.
		click(R.id.invite_more_friends_block);
		Activity invite = current(InvitePeopleActivity.class);
		// The last three texts on screen: the section header, the friend's name and the button of
		// that row.
		assertEquals(Arrays.asList("Facebook friends", "Eve Evans", "Invite"), tail(texts(invite), 3));

		// The button's colour is read before the tap so the change after it can be checked.
		int toInvite = colour(rowButton(invite, "Eve Evans").getBackground());
		click(rowButton(invite, "Eve Evans"));
		assertEquals("Invite again", rowButton(invite, "Eve Evans").getText().toString());
		assertNotEquals(toInvite, colour(rowButton(invite, "Eve Evans").getBackground()));
		// The invited Facebook ids are kept in Storage as a string; one invite to 300 gives "300".
		assertEquals("300", Storage.getInvitePeople(app));

		((EditText) invite.findViewById(R.id.search_box_invite)).setText("Du");
		// Two letters filter only the Facebook friends already listed, so the one friend leaves
		// the list.
		waitFor("Eve to leave the list", () -> !texts(invite).contains("Eve Evans"));
		((EditText) invite.findViewById(R.id.search_box_invite)).setText("Dun");
		// From three letters the backend's users/find is asked, which finds an app user who is not
		// a Facebook friend.
		waitFor("Dan from users/find", () -> texts(invite).contains("Dan Dunbar"));
		assertEquals("Follow", rowButton(invite, "Dan Dunbar").getText().toString());
		click(rowButton(invite, "Dan Dunbar"));
		// A Follow tap on a found user must reach the backend's follows list.
		assertTrue(follows(ann).contains(dan.id));
	}

	@Test
	public void theFacebookRequestPageClosesWhenTheDialogIsDone() throws Exception {
		// The request page is opened for the Facebook id 300 through KEY_UID.
		FacebookWebView page = launch(new Intent(app, FacebookWebView.class).putExtra(FacebookWebView.KEY_UID, 300L));
		WebView web = (WebView) page.findViewById(R.id.fb_webView);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success?request=1&to%5B0%5D=300");
		assertTrue(page.isFinishing());
	}

	@Test
	public void theFirstRunFinderShowsTheFacebookFriendsToUnfollowAndInvite() throws Exception {
		User ann = newUser("Ann", "Archer", "ann@example.com", "secret1");
		User bob = newUser("Bob", "Baker", "bob@example.com", "secret2");
		// Sets up two Facebook friends of the signed-in user: one with an app account, one
		// without.
		facebookFriendsBobAndEve(ann, bob);

		Activity finder = launch(FriendsFisrtActivity.class);
		// Opening the finder must record in Storage that the friends list was shown.
		assertTrue(Storage.isFriendsListShown(app));
		// the relationships with the Facebook friends are made: Ann follows them
		assertEquals(Arrays.asList("Bob Baker", "Unfollow", "Eve Evans", "Invite"), tail(texts(finder), 4));
		// The backend must already hold the follow of the friend who uses the app.
		assertTrue(follows(ann).contains(bob.id));

		click(rowButton(finder, "Bob Baker"));
		assertFalse(follows(ann).contains(bob.id));
		// An Unfollow tap here also removes the row from the finder.
		assertFalse(texts(finder).contains("Bob Baker"));

		click(rowButton(finder, "Eve Evans"));
		assertEquals("Invite again", rowButton(finder, "Eve Evans").getText().toString());
		click(R.id.btn_done);
		// The finder may have finished or already been destroyed by the time this runs, so either
		// state passes.
		assertTrue(finder.isFinishing() || finder.isDestroyed());
	}

	@Test
	public void theFinderKeepsItsSearchAfterAnInvite() throws Exception {
		User ann = newUser("Ann", "Archer", "ann@example.com", "secret1");
		User bob = newUser("Bob", "Baker", "bob@example.com", "secret2");
		facebookFriendsBobAndEve(ann, bob);

		Activity finder = launch(FriendsFisrtActivity.class);
		((EditText) finder.findViewById(R.id.search_box)).setText("Eve");
		// The search for "Eve" must hide the other friend before the invite.
		waitFor("Bob to leave the list", () -> !texts(finder).contains("Bob Baker"));
		click(rowButton(finder, "Eve Evans"));
		assertEquals("Invite again", rowButton(finder, "Eve Evans").getText().toString());
		// After the invite changes the row's button, the list must still be filtered by the
		// search.
		assertFalse(texts(finder).contains("Bob Baker"));
	}

	@Test
	public void withoutFacebookTheInviteBlockLinksItThenTheSharingSettingsAreReadAndSaved() throws Exception {
		User ann = newUser("Ann", "Archer", "ann@example.com", "secret1");
		// The backend's mobile settings are seeded with og_flags 1 | 4; the sharing page later
		// expects these to show as the follow and comment rows.
		post("users/mobile_settings", ann, new JSONObject().put("og_flags", 1 | 4));
		signIn(ann);
		Activity friends = launch(FriendsListActivity.class);

		// offline the link fails: its error closes the login, not the list that asked
		setNetwork(false);
		// Without a linked Facebook account the invite block asks to link it; the positive button
		// starts the link while the network is off.
		click(R.id.invite_more_friends_block);
		click(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		AlertDialog failed = (AlertDialog) dialog();
		assertEquals(Arrays.asList("Connecting error", "Could not connect Facebook account", "OK"), texts(failed));
		click(failed.getButton(AlertDialog.BUTTON_POSITIVE));
		// screens() lists only the friends list, so the failed login closed itself and left the
		// list open.
		assertEquals(Arrays.<Class<?>> asList(FriendsListActivity.class), screens());
		setNetwork(true);

		click(R.id.invite_more_friends_block);
		AlertDialog ask = (AlertDialog) dialog();
		assertEquals(Arrays.asList("Link your Facebook account to use this.", "OK", "Cancel"), texts(ask));
		// With the network back, the positive button starts the link again.
		click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		// the Facebook stand-in signs in, "me" gives the id, users/connect_fb links it
		AlertDialog connected = (AlertDialog) dialog();
		assertEquals(Arrays.asList("Facebook account is connected!", "OK"), texts(connected));
		// The backend keeps the linked Facebook id as a string in the user's settings.
		assertEquals(String.valueOf(SAM), ((JSONObject) api("GET", "users/self/settings", ann)).getJSONObject("settings").optString("fb_id"));
		assertEquals(Long.valueOf(SAM), Storage.getUserFbId(app));
		// The stored token follows the same "fb-" + id form that linkFacebook() sends.
		assertEquals("fb-" + SAM, Storage.getFBAccessToken(app));

		click(connected.getButton(AlertDialog.BUTTON_POSITIVE));
		// After the success dialog the first-run finder and the sharing settings are stacked over
		// the friends list, which stays open.
		assertEquals(Arrays.<Class<?>> asList(FriendsListActivity.class, FriendsFisrtActivity.class, FacebookSettingsActivity.class), screens());
		assertFalse(friends.isFinishing());

		// the sharing settings: what the backend holds is shown, a change is saved there
		Activity settings = current(FacebookSettingsActivity.class);
		// The sharing page opens with a dialog of its own, dismissed here before its rows are
		// read.
		click(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(Arrays.asList("When I follow someone", "When I comment"), checkedSharing(settings));
		ListView list = (ListView) settings.findViewById(R.id.fb_settings);
		list.performItemClick(list.getChildAt(1), 1, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		assertEquals(Arrays.asList("When I like a post", "When I comment"), checkedSharing(settings));
		// the switch turns all off and shows it; the two are turned on again
		View onOff = settings.findViewById(R.id.fb_settings_state);
		// The switch's colour while sharing is on, kept to compare after turning it off and back
		// on.
		int on = colour(onOff.getBackground());
		click(onOff);
		// Turning the switch off must uncheck every row.
		assertEquals(Arrays.asList(), checkedSharing(settings));
		assertNotEquals(on, colour(onOff.getBackground()));
		list.performItemClick(list.getChildAt(1), 1, 1);
		list.performItemClick(list.getChildAt(2), 2, 2);
		settle();
		// Checking rows again must bring the switch back to its on colour.
		assertEquals(on, colour(onOff.getBackground()));
		click(R.id.btn_done);
		// Done saves the two rows turned on, like and comment, which the backend must hold as
		// og_flags 2 | 4.
		assertEquals(2 | 4, ((JSONObject) api("GET", "users/mobile_settings", ann)).getInt("og_flags"));
	}

	// ---------------------------------------------------------------- settings

	@Test
	public void settingsChooseTheStartScreenAndPrivacyShowTheAccountsAndLogOut() throws Exception {
		User ann = newUser("Ann", "Archer", "ann@example.com", "secret1");
		signIn(ann);
		// Facebook linked on another device: the page learns it from the backend
		linkFacebook(ann, SAM);
		menu(launchApp(), "Settings");
		Activity settings = current(SettingsActivity.class);
		// The last 15 texts of the page: its sections, the current values and the log-out button.
		assertEquals(Arrays.asList("Profile", "Name", "Ann Archer", "E-mail", "Cover", "System", "Starts with", "What's happening",
				"Post privacy", "Public", "Facebook sharing", "Accounts", "Facebook", "Twitter", "Log out"), tail(texts(settings), 15));
		// The resource each icon was created from shows which accounts are linked.
		assertEquals(R.drawable.checkbox_on_background, icon(settings, R.id.settings_facebook_icon));
		assertEquals(R.drawable.checkbox_off_background, icon(settings, R.id.settings_twitter_icon));

		click(R.id.settings_starts_with);
		// choose() checks the dialog offers exactly these labels in this order, then picks the
		// first argument.
		choose("Nearby", "What's happening", "Nearby");
		click(R.id.settings_post_privacy);
		choose("Friends", "Public", "Friends", "Invited only", "Friends within 3 miles", "Friends within 5 miles");
		assertTrue(texts(settings).containsAll(Arrays.asList("Nearby", "Friends")));
		// The chosen post privacy must also be stored in Storage as PostPrivacy.FRIENDS.
		assertEquals(PostPrivacy.FRIENDS, Storage.getDefaultPostPrivacy(app));

		// the next start opens Nearby
		launch(SplashActivity.class);
		assertTrue(current() instanceof PlansCatalogActivity);
		back();

		// After back, the settings page must be on top again.
		current(SettingsActivity.class);
		click(R.id.btn_logout);
		// Log out leaves only the splash and login screens and clears both the session token and
		// the Facebook token.
		assertEquals(Arrays.<Class<?>> asList(SplashActivity.class, LoginActivity.class), screens());
		assertNull(Storage.getTokenFromPreference(app));
		assertNull(Storage.getFBAccessToken(app));
	}

	// ---------------------------------------------------------------- notifications

	@Test
	public void notificationsAreFetchedPopTheBubbleWithItsSoundAndATapOpensAndMarksRead() throws Exception {
		User ann = newUser("Ann", "Archer", "ann@example.com", "secret1");
		User bob = newUser("Bob", "Baker", "bob@example.com", "secret2");
		// A plan of the signed-in user, so another user's attending it gives a notification.
		long walk = plan(ann, "Walk by the river", null);
		signIn(ann);
		Activity start = launchApp();

		// the periodic refresh fetches a new notification, which brings no new follower or post:
		// the bubble pops with its sound
		attend(bob, walk, true);
		// refresh() fires the scheduled alarm, which fetches the new notification and shows the
		// bubble.
		refresh();
		View bubble = bubble();
		assertNotNull("no bubble", bubble);
		assertEquals(Arrays.asList("1"), texts(bubble));
		// The bubble's player is read from its static mediaPlayer field; STARTED shows the sound
		// was played.
		MediaPlayer sound = ReflectionHelpers.getStaticField(BubblePopup.class, "mediaPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());
		follow(bob, ann);
		// A new follower and an invite give two more notifications, so the bubble now counts 3.
		plan(bob, "Picnic in the park", ann);
		refresh();
		assertEquals(Arrays.asList("3"), texts(bubble()));
		// The backend's unread list must be empty after the fetches, while the app keeps its own
		// unread count below.
		assertEquals(0, ((JSONObject) api("GET", "notifications/unread", ann)).getJSONArray("notifications").length());

		click(bubble);
		Activity list = current(NotificationListActivity.class);
		List<String> shown = texts(list);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Bob Baker invited you to a Plan", "Bob Baker started following you")));
		// All three notifications are still unread in the local store until each is opened.
		assertEquals(3, count("notification/notification", "is_read = 0"));

		// clickable() climbs from the text to the tappable row; opening it must mark that
		// notification read, leaving 2.
		click(clickable(find(list.getWindow().getDecorView(), "Bob Baker invited you to a Plan")));
		EventDetailsListActivity details = current(EventDetailsListActivity.class);
		assertTrue(texts(details).toString(), texts(details).contains("Picnic in the park"));
		assertEquals(2, count("notification/notification", "is_read = 0"));
		back();
		click(clickable(find(list.getWindow().getDecorView(), "Bob Baker started following you")));
		// The follower notification opens that user's profile and marks one more read, leaving 1.
		assertEquals(bob.id, current(UserPlanProfileActivity.class).getIntent().getLongExtra(UserPlanProfileActivity.USER_ID_EXTRA, 0));
		assertEquals(1, count("notification/notification", "is_read = 0"));
		// The first screen must still be at the bottom of the stack, with the notification screens
		// opened above it.
		assertTrue(start == activities().get(0));
	}

	@Test
	public void aWeekOldUnreadNotificationIsShownThenTidiedAway() throws Exception {
		User ann = newUser("Ann", "Archer", "ann@example.com", "secret1");
		User bob = newUser("Bob", "Baker", "bob@example.com", "secret2");
		signIn(ann);
		follow(bob, ann);
		// The notification is fetched by starting the command directly instead of through the
		// alarm.
		new GetNotificationsCommand().start(app);
		settle();
		// eight days pass before Ann opens the list
		ContentValues old = new ContentValues();
		// 8 days back: 8 * 24 * 3600000 = 691,200,000 ms before now, set on every notification row
		// since the update has no selection.
		old.put("created_at", System.currentTimeMillis() - 8 * 24 * 3600000L);
		app.getContentResolver().update(GlomperStore.contentUri("notification/notification"), old, null, null);

		Activity list = launch(NotificationListActivity.class);
		// An unread notification is shown even when it is older than a week.
		assertTrue(texts(list).toString(), texts(list).contains("Bob Baker started following you"));
		back();
		// Once the list is left, the old notification must be removed; a null selection counts all
		// rows.
		assertEquals(0, count("notification/notification", null));
	}

	@Test
	public void theBubblePopsWhenItsSoundCannotBeLoaded() throws Exception {
		// Clearing the static player makes the app create a new one, which must then load the
		// sound.
		ReflectionHelpers.setStaticField(BubblePopup.class, "mediaPlayer", null);
		// A media info provider that returns null makes ShadowMediaPlayer fail to load any source,
		// so the sound cannot be loaded.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		User ann = newUser("Ann", "Archer", "ann@example.com", "secret1");
		User bob = newUser("Bob", "Baker", "bob@example.com", "secret2");
		long walk = plan(ann, "Walk by the river", null);
		signIn(ann);
		launchApp();
		attend(bob, walk, true);
		refresh();
		// The bubble must still show its count of 1 without its sound.
		assertEquals(Arrays.asList("1"), texts(bubble()));
	}

	// ---------------------------------------------------------------- helpers

	/** Starts the app from the launcher: with the stored session it opens the first screen. */
	private Activity launchApp() {
		launch(SplashActivity.class);
		return current();
	}

	/** Opens the side menu of the screen and taps the item. */
	private void menu(Activity screen, String item) {
		// Items are matched by the adapter's item at each position, not by the row views' text.
		ListView menu = (ListView) screen.findViewById(R.id.menuListItems);
		for (int i = 0; i < menu.getCount(); i++) {
			if (item.equals(menu.getItemAtPosition(i))) {
				menu.performItemClick(menu.getChildAt(i), i, i);
				settle();
				return;
			}
		}
		// Fails the test when the menu has no such item.
		throw new AssertionError("no menu item " + item);
	}

	/** The new-follower count the menu shows next to Friends (0 when none). */
	private static int badge(Activity screen) {
		List<String> menu = texts(screen.findViewById(R.id.menuListItems));
		int i = menu.indexOf("Friends");
		// The text after "Friends" is the badge when it starts with "+"; ["Friends", "+2"] gives
		// 2, and no such text gives 0.
		return i + 1 < menu.size() && menu.get(i + 1).startsWith("+") ? Integer.parseInt(menu.get(i + 1).substring(1)) : 0;
	}

	/** Fires the alarm of the app's periodic refresh (SchedulerService) and lets it run. */
	private void refresh() throws Exception {
		// Only alarms whose intent targets SchedulerService are returned; the first one is sent,
		// as the alarm manager would when it fires.
		List<ShadowAlarmManager.ScheduledAlarm> refresh = alarms(SchedulerService.class);
		if (refresh.isEmpty()) {
			throw new AssertionError("no refresh scheduled");
		}
		refresh.get(0).operation.send();
		settle();
	}

	/** The notification bubble's window, if one shows. */
	@SuppressWarnings("unchecked")
	private static View bubble() {
		// WindowManagerGlobal has no public list of its windows, so getWindowViews is called by
		// reflection; a popup window's view is matched by its class name.
		for (View v : (List<View>) ReflectionHelpers.callInstanceMethod(WindowManagerGlobal.getInstance(), "getWindowViews")) {
			if (v.getClass().getName().contains("PopupWindow") && v.isShown()) {
				// The bubble's own view is the first child of the popup's window view.
				return ((ViewGroup) v).getChildAt(0);
			}
		}
		return null;
	}

	/** A public plan of the user for tomorrow (is_event, as the app sends plans), inviting one user. */
	private long plan(User u, String text, User invited) throws Exception {
		// Tomorrow is now plus 86,400,000 ms; the plan ends one hour after it starts.
		long start = System.currentTimeMillis() + 24 * 3600 * 1000L;
		// Dates are sent with a numeric zone offset; Locale.US keeps the digits and fields in
		// ASCII.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		JSONObject raw = new JSONObject().put("public", true);
		if (invited != null) {
			// The invite list holds one entry with the invited user's id.
			raw.put("invites", new JSONArray().put(new JSONObject().put("user_id", invited.id)));
		}
		JSONObject e = new JSONObject().put("type", "Plan").put("is_event", true).put("kind", 2).put("text", text)
				.put("start_date", f.format(new Date(start))).put("end_date", f.format(new Date(start + 3600000L))).put("raw_data", raw);
		// create() posts the plan as the given user and returns its id, which tests pass to
		// attend().
		return create(u, e);
	}

	/** Ann, signed in, has two Facebook friends: Bob, who uses the app, and Eve, who does not. */
	private void facebookFriendsBobAndEve(User ann, User bob) throws Exception {
		linkFacebook(ann, SAM);
		linkFacebook(bob, 200);
		backend.facebookAccount(300, "Eve", "Evans");
		backend.facebookFriends(SAM, 200);
		backend.facebookFriends(SAM, 300);
		signIn(ann);
	}

	/** Links the Facebook account to the user on the backend (users/connect_fb with its stand-in token). */
	private void linkFacebook(User u, long fbId) throws Exception {
		// The backend links the account through a GET with the Facebook id and a token of the form
		// "fb-" + id; its answer must have ok set to true.
		JSONObject r = (JSONObject) api("GET", "users/connect_fb", u, "fb_id", String.valueOf(fbId), "fb_access_token", "fb-" + fbId);
		assertTrue(r.toString(), r.getBoolean("ok"));
	}

	private List<Long> follows(User u) throws Exception {
		// The ids come back in the order of the backend's array.
		JSONArray a = (JSONArray) api("GET", "users/" + u.id + "/follows", u);
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < a.length(); i++) {
			ids.add(a.getJSONObject(i).getLong("id"));
		}
		return ids;
	}

	private String cover(long userId) {
		// The user's cover as the app's local store holds it, or null when the user has no row.
		Cursor c = app.getContentResolver().query(GlomperStore.contentUri("users/user"), new String[] { "cover" }, "_id = ?",
				new String[] { String.valueOf(userId) }, null);
		String cover = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return cover;
	}

	/** A long press on the profile's cover opens the picker. */
	private UserCoverActivity openCoverPicker(Gallery covers) {
		// The gallery's long-click listener is called directly with the selected view and
		// position, as a long press would.
		covers.getOnItemLongClickListener().onItemLongClick(covers, covers.getSelectedView(), covers.getSelectedItemPosition(), 0);
		settle();
		return current(UserCoverActivity.class);
	}

	private static int position(AdapterView<?> grid, Object item) {
		for (int i = 0; i < grid.getCount(); i++) {
			// Items are compared with equals; -1 means the item is not in the grid.
			if (item.equals(grid.getItemAtPosition(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Checks that the open single-choice dialog offers the labels and picks one. */
	private void choose(String choice, String... labels) {
		AlertDialog d = (AlertDialog) dialog();
		// The dialog's texts must be exactly the labels in order, so an extra or missing option
		// fails the test.
		assertEquals(Arrays.asList(labels), texts(d));
		int i = Arrays.asList(labels).indexOf(choice);
		// The choice is clicked by its index among the labels.
		d.getListView().performItemClick(d.getListView().getChildAt(i), i, i);
		settle();
	}

	private static List<String> checkedSharing(Activity settings) {
		List<String> on = new ArrayList<String>();
		ListView list = (ListView) settings.findViewById(R.id.fb_settings);
		// Only rows that have views are read, that is the rows laid out on screen; a row counts as
		// on when its check icon is VISIBLE.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.check_icon).getVisibility() == View.VISIBLE) {
				on.add(((TextView) row.findViewById(R.id.text)).getText().toString());
			}
		}
		return on;
	}

	private static int icon(Activity a, int id) {
		// Gives the resource id the ImageView's drawable was created from, as recorded by the
		// shadow.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static List<String> tail(List<String> l, int n) {
		// Math.max keeps the start at 0 when the list is shorter than n; a list of 2 with n = 3 is
		// returned whole.
		return l.subList(Math.max(0, l.size() - n), l.size());
	}

	private static View find(View v, String text) {
		// Button is a TextView too, so a button with that text can also match.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			// Depth-first in child order, so the first matching view found is returned.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static View clickable(View v) {
		while (!v.isClickable()) {
			// Climbs until a clickable ancestor is reached; every text passed in is expected to
			// lie inside a tappable row.
			v = (View) v.getParent();
		}
		return v;
	}

	/** The button of the list row that shows the name. */
	private static Button rowButton(Activity a, String name) {
		View row = find(a.getWindow().getDecorView(), name);
		assertNotNull("no row " + name, row);
		// Climbs from the name's view until an ancestor contains a button; that ancestor is taken
		// as the row.
		while (button(row) == null) {
			row = (View) row.getParent();
		}
		return button(row);
	}

	private static Button button(View v) {
		if (v instanceof Button) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Depth-first; the first Button found in child order is returned.
				Button b = button(((ViewGroup) v).getChildAt(i));
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
