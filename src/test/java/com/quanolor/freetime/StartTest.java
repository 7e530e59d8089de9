/*
 * Drives the app's first screens end to end under Robolectric. Each test seeds users, sessions or
 * stored values, launches the splash screen, follows the screens it opens, and then checks Storage
 * and the backend replacement's answers through api. The shared state is the app's stored
 * preferences and the backend replacement. Tests fill these directly before a launch so the splash
 * screen finds a session, a rejected database version or an account still waiting for activation.
 * Most taps are followed by settle or waitFor, because the screens load in the background and the
 * next assertion needs the result.
 */
package com.quanolor.freetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.FacebookSettingsActivity;
import com.quanolor.event.ui.activities.LoginActivity;
import com.quanolor.event.ui.activities.SplashActivity;
import com.quanolor.event.ui.activities.TourActivity;
import com.quanolor.event.ui.activities.friends.FriendsFisrtActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.user.EmailLoginActivity;
import com.quanolor.event.ui.activities.user.RegistrationActivity;
import com.quanolor.event.ui.controls.TourGallery;
import com.quanolor.freetime.plans.PlansCatalogActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The start from the launcher and the restored session, sign-in by Facebook and by
 * e-mail, registration with its wait for activation, and the tour; each through the app's screens
 * and the backend replacement.
 */
public class StartTest extends AppTestBase {

	/**
	 * Sets the text straight on the current screen's field, with no focus change. The submit
	 * checks below see the new value at once.
	 */
	private void type(int id, String text) {
		((EditText) current().findViewById(id)).setText(text);
	}

	/**
	 * Reads the view's enabled flag on the current screen. The e-mail and registration tests use
	 * it on the submit button to observe the form's own checks.
	 */
	private boolean enabled(int id) {
		return current().findViewById(id).isEnabled();
	}

	/** A plan of the user for tomorrow, through the backend's posts/create. */
	private void plan(User u, String text) throws Exception {
		// Tomorrow at this time: now plus 24 * 3600 * 1000 = 86,400,000 ms. The end below is
		// 3,600,000 ms, one hour, later.
		long start = System.currentTimeMillis() + 24 * 3600 * 1000L;
		// Locale.US keeps the digits independent of the device locale. Z writes the zone as a
		// numeric offset, so the instant survives the round trip.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		JSONObject e = new JSONObject().put("type", "Plan").put("kind", 2).put("text", text)
				.put("start_date", f.format(new Date(start))).put("end_date", f.format(new Date(start + 3600000L)))
				.put("raw_data", new JSONObject().put("public", true));
		create(u, e);
	}

	// ---------------------------------------------------------------- start, restore a session

	@Test
	public void withNoTokenTheStartOpensTheLoginScreen() throws Exception {
		// With nothing stored, the start goes to the login screen, and the splash screen still
		// shows in screens() under it.
		launch(SplashActivity.class);

		LoginActivity login = current(LoginActivity.class);
		// The list is compared in order, so the order of the login buttons is pinned too.
		assertEquals(Arrays.asList("FreeTime", "Log in with Facebook", "Log in with e-mail", "Create a new account", "Take the tour"),
				texts(login));
		assertEquals(Arrays.<Class<?>> asList(SplashActivity.class, LoginActivity.class), screens());
	}

	/**
	 * The session is stored before the follows and the plan, so they are changes made since that
	 * session, which the next start has to fetch: the follower count, the subscription state, the
	 * name and the refresh alarm.
	 */
	@Test
	public void aStoredSessionLoadsWhatChangedStartsTheServicesAndOpensWhatsHappening() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		User bob = newUser("Bob", "Ray", "bob@example.com", "secret2");
		signIn(ann);
		// since Ann's last session: Bob follows her, she follows him, he plans something
		follow(bob, ann);
		follow(ann, bob);
		plan(bob, "Climbing at the old quarry");

		launch(SplashActivity.class);

		WhatsHappeningActivity first = current(WhatsHappeningActivity.class);
		// Only What's happening is left, because the splash screen is gone once it opens the next
		// screen.
		assertEquals(Arrays.<Class<?>> asList(WhatsHappeningActivity.class), screens());
		// Polls, since the plans arrive from the backend after the screen is shown.
		waitFor("Bob's plan on What's happening", () -> texts(first).contains("Climbing at the old quarry"));
		// Exactly one follower, from the first follow above.
		assertEquals(1, Storage.getFriendsMeCount(app));
		// The stored state must match what the backend reports for a full subscription read from
		// since 0.
		assertEquals(((JSONObject) api("GET", "posts/subscription", ann, "since", "0")).getString("my_state"), Storage.getSubsMyState(app));
		assertEquals("Ann Lee", Storage.getUserName(app));
		// the services: the scheduler has set its refresh alarm
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Any scheduled alarm passes; its time is not checked.
		assertNotNull(shadowOf(am).getNextScheduledAlarm());
		screenshot(first, "whats-happening");
	}

	/**
	 * Two starts on one session: one with a stored start screen, one after the stored database
	 * version is changed.
	 */
	@Test
	public void theStoredStartScreenOpensAndAnotherDatabaseVersionSignsOut() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		signIn(ann);
		// With POPULAR_NEARBY stored, the start opens the plans catalogue instead of What's
		// happening.
		Storage.saveStartActivityId(app, MenuEnum.POPULAR_NEARBY);

		launch(SplashActivity.class);
		current(PlansCatalogActivity.class);
		// Finishing and settling leaves no screen, so the next launch starts afresh.
		current().finish();
		settle();

		// With 117 stored, the start drops the token and stores 118, as the assertions below
		// require.
		Storage.saveDbVersion(app, 117);
		launch(SplashActivity.class);
		current(LoginActivity.class);
		assertNull(Storage.getTokenFromPreference(app));
		assertEquals(118, Storage.getDbVersion(app));
	}

	/**
	 * The session is stored by hand with every value but the user's name, so the start has to load
	 * it and, here, ends on the load error dialog.
	 */
	@Test
	public void aStoredSessionWithoutTheUsersNameEndsInTheLoadError() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		// 118 is the value the previous test sees after a start, so this start does not sign out.
		Storage.saveDbVersion(app, 118);
		Storage.saveUserIdInPreference(String.valueOf(ann.id), app);
		Storage.saveTokenInPreference(ann.token, app);
		Storage.saveIsUserActivated(true, app);

		SplashActivity splash = launch(SplashActivity.class);
		AlertDialog error = (AlertDialog) dialog();
		assertNotNull(error);
		assertEquals(Arrays.asList(app.getString(R.string.load_page_error_title), app.getString(R.string.load_page_error_msg),
				app.getString(R.string.btn_ok)), texts(error));
		// the loads were sent again meanwhile
		assertEquals("Ann Lee", Storage.getUserName(app));
		// OK closes the splash screen and leaves no screen at all.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(splash.isDestroyed());
		assertNull(current());
	}

	// ---------------------------------------------------------------- Facebook

	@Test
	public void facebookSignInExchangesTheTokenLoadsAndOpensTheFirstRunScreens() throws Exception {
		// The login screen's Facebook button signs in with the backend replacement's Facebook
		// answer. A new user then gets the friends and Facebook settings screens over What's
		// happening.
		launch(SplashActivity.class);
		click(R.id.login_fb);
		waitFor("the first screens", () -> current() instanceof FacebookSettingsActivity);

		assertEquals(Arrays.<Class<?>> asList(WhatsHappeningActivity.class, FriendsFisrtActivity.class, FacebookSettingsActivity.class),
				screens());
		assertEquals("fb-100000000000001", Storage.getFBAccessToken(app));
		// A User holding only the stored app token asks the backend about itself, so the stored id
		// is checked against the account that owns the token.
		JSONObject me = (JSONObject) api("GET", "users/self/info", new User(0, Storage.getTokenFromPreference(app), null, null, null, null));
		assertEquals(Storage.getUserLongId(app).longValue(), me.getLong("id"));
		assertEquals("Sam Standin", Storage.getUserName(app));
		// A Facebook account counts as activated at once, with no e-mail wait.
		assertTrue(Storage.isUserActivated(app));

		// the first-run screens are done once
		click(R.id.btn_done);
		current(FriendsFisrtActivity.class);
		click(R.id.btn_done);
		// Finished so the next launch starts from no screen.
		current(WhatsHappeningActivity.class).finish();
		settle();
		// the next start renews a Facebook token two days old and tells the backend
		ContentValues old = new ContentValues();
		// 2 * 24 * 3600 * 1000 = 172,800,000 ms before now.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
		old.put("FB_TOKEN_TIME", twoDaysAgo);
		// Written straight into the app's stored values through its content provider, without
		// going through the screens.
		app.getContentResolver().insert(GlomperStore.storageContentUri(), old);
		launch(SplashActivity.class);
		// The first-run screens are not shown a second time.
		assertEquals(Arrays.<Class<?>> asList(WhatsHappeningActivity.class), screens());
		// The stored token time moved past the old value, and the expiry now lies in the future.
		assertTrue(Storage.getFBTokenTime(app) > twoDaysAgo);
		assertTrue(Storage.getFBExpire(app) > System.currentTimeMillis());
	}

	@Test
	public void linkingFacebookToAnEmailAccountAsksForMeAndConnectsIt() throws Exception {
		User ann = newUser("Ann", "Lee", "ann@example.com", "secret1");
		signIn(ann);
		launch(SplashActivity.class);
		// as FbLinkHelper and Settings open it
		LoginActivity.startLogin(current(WhatsHappeningActivity.class), true);
		// ProgressDialog extends AlertDialog, so the second test is needed to skip the spinner
		// shown while the link runs.
		waitFor("the link's answer", () -> dialog() instanceof AlertDialog && !(dialog() instanceof ProgressDialog));

		AlertDialog done = (AlertDialog) dialog();
		assertTrue(texts(done).toString(), texts(done).contains("Facebook account is connected!"));
		// The id and token are the same ones the Facebook sign-in above stores.
		assertEquals(100000000000001L, Storage.getUserFbId(app).longValue());
		assertEquals("fb-100000000000001", Storage.getFBAccessToken(app));
		JSONObject settings = ((JSONObject) api("GET", "users/self/settings", ann)).getJSONObject("settings");
		// The backend's own settings record the link, not just the app.
		assertTrue(settings.getJSONObject("facebook").getBoolean("connected"));
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// After OK the same first-run screens open as after a Facebook sign-in.
		assertEquals(Arrays.<Class<?>> asList(WhatsHappeningActivity.class, FriendsFisrtActivity.class, FacebookSettingsActivity.class),
				screens());
	}

	// ---------------------------------------------------------------- e-mail

	@Test
	public void emailSignInChecksTheFieldsShowsTheLoginErrorAndLinksToThePasswordPage() throws Exception {
		newUser("Ann", "Lee", "ann@example.com", "secret1");
		launch(SplashActivity.class);
		click(R.id.login_email);
		current(EmailLoginActivity.class);

		// Both fields are empty, so the button is off.
		assertFalse(enabled(R.id.btn_submit));
		type(R.id.login, "ann@example.com");
		// A password made only of spaces counts as empty.
		type(R.id.password, "   ");
		assertFalse(enabled(R.id.btn_submit));
		type(R.id.password, "wrong!");
		assertTrue(enabled(R.id.btn_submit));
		// A wrong password brings the login error dialog, and OK returns to the same form.
		click(R.id.btn_submit);
		AlertDialog error = (AlertDialog) dialog();
		assertNotNull("a login error", error);
		assertTrue(texts(error).toString(), texts(error).contains("Login error"));
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		current(EmailLoginActivity.class);

		click(R.id.forgot_password);
		// The last intent in outside is the one this tap sent out of the app.
		Intent browser = outside.get(outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(HOST + "/users/forget_password?client_name=freetime", browser.getDataString());
		// The link reaches a working page of the backend replacement.
		assertTrue(web("/users/forget_password?client_name=freetime").contains("Forgot your password?"));

		// The e-mail is still typed, so only the password changes.
		type(R.id.password, "secret1");
		click(R.id.btn_submit);
		current(WhatsHappeningActivity.class);
		assertEquals(Arrays.<Class<?>> asList(WhatsHappeningActivity.class), screens());
		assertEquals("Ann Lee", Storage.getUserName(app));
	}

	// ---------------------------------------------------------------- registration

	@Test
	public void registrationChecksTheFormThenWaitsForActivationAndLoads() throws Exception {
		launch(SplashActivity.class);
		click(R.id.login_create_new);
		current(RegistrationActivity.class);

		type(R.id.first_name, "Cid");
		type(R.id.second_name, "Moe");
		type(R.id.email, "cid@");
		// Five characters is too short, so the button stays off even though both passwords match.
		type(R.id.password, "12345");
		type(R.id.password2, "12345");
		assertFalse(enabled(R.id.btn_submit));
		type(R.id.password, "123456");
		assertFalse("the repeat differs", enabled(R.id.btn_submit));
		type(R.id.password2, "123456");
		assertFalse("the e-mail is not one", enabled(R.id.btn_submit));
		type(R.id.email, "cid@example.com");
		assertTrue(enabled(R.id.btn_submit));
		// A surname of one space counts as empty.
		type(R.id.second_name, " ");
		assertFalse(enabled(R.id.btn_submit));
		type(R.id.second_name, "Moe");
		click(R.id.btn_submit);

		// After submitting, the splash screen waits for activation instead of opening the app.
		SplashActivity splash = current(SplashActivity.class);
		assertTrue(texts(splash).toString(), texts(splash).contains("Waiting for activation"));
		screenshot(splash, "waiting-for-activation");
		// Twenty idle seconds with no activation still leave it waiting.
		idleFor(Duration.ofSeconds(20));
		current(SplashActivity.class);

		// Opening the activation link for the account's code activates it on the backend. The next
		// twenty seconds let the waiting screen notice, load and move on.
		web("/users/activate?code=" + backend.activationCode("cid@example.com"));
		idleFor(Duration.ofSeconds(20));
		current(WhatsHappeningActivity.class);
		assertEquals("Cid Moe", Storage.getUserName(app));
		assertTrue(Storage.isUserActivated(app));
	}

	@Test
	public void registeringATakenEmailShowsTheServersError() throws Exception {
		// The e-mail belongs to an existing account, so the form passes its own checks and the
		// error comes from the backend.
		newUser("Ann", "Lee", "ann@example.com", "secret1");
		launch(SplashActivity.class);
		click(R.id.login_create_new);
		type(R.id.first_name, "Ann");
		type(R.id.second_name, "Lee");
		type(R.id.email, "ann@example.com");
		type(R.id.password, "123456");
		type(R.id.password2, "123456");
		click(R.id.btn_submit);

		AlertDialog error = (AlertDialog) dialog();
		assertEquals(Arrays.asList("Registration error", "This e-mail address is already registered", "OK"), texts(error));
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		current(RegistrationActivity.class);
		// The refused registration stores no session.
		assertNull(Storage.getTokenFromPreference(app));

		// "or sign up with Facebook" instead
		TextView msg = (TextView) current().findViewById(R.id.registration_msg);
		// Takes the first clickable span in the message and calls onClick as a tap on it would.
		ClickableSpan link = ((Spanned) msg.getText()).getSpans(0, msg.length(), ClickableSpan.class)[0];
		link.onClick(msg);
		waitFor("the Facebook sign-in", () -> current() instanceof FacebookSettingsActivity);
		assertEquals("Sam Standin", Storage.getUserName(app));
	}

	@Test
	public void aWaitingAccountCanResendAndCancel() throws Exception {
		// The account is registered straight on the backend. The stored values below are what the
		// splash screen needs to show the activation wait.
		JSONObject r = (JSONObject) api("GET", "users/register", null, "email", "cid@example.com", "password", "123456",
				"first_name", "Cid", "last_name", "Moe");
		// as the registration screen leaves it
		Storage.saveDbVersion(app, 118);
		Storage.saveUserIdInPreference(r.getString("user_id"), app);
		Storage.saveTokenInPreference(r.getString("access_token"), app);
		Storage.saveRegistrationForName(app, "cid@example.com", "123456", "Cid", "Moe");
		// The code before resending, to compare with the one after.
		String code = backend.activationCode("cid@example.com");

		launch(SplashActivity.class);
		SplashActivity splash = current(SplashActivity.class);
		assertTrue(texts(splash).contains("Waiting for activation"));
		click(R.id.btn_resend);
		assertEquals("Email was sent", ShadowToast.getTextOfLatestToast());
		assertEquals("the same account, its code sent again", code, backend.activationCode("cid@example.com"));

		// Cancelling ends the app and clears both the token and the stored password.
		click(R.id.btn_cancel);
		assertTrue(splash.isDestroyed());
		assertNull(current());
		assertNull(Storage.getTokenFromPreference(app));
		assertNull(Storage.getUserPass(app));
	}

	// ---------------------------------------------------------------- the tour

	@Test
	public void theTourShowsItsSlidesAndItsButtonSignsInWithFacebook() throws Exception {
		launch(SplashActivity.class);
		click(R.id.fake_button_tour);
		TourActivity tour = current(TourActivity.class);

		TourGallery gallery = (TourGallery) tour.findViewById(R.id.tour_gallery);
		ViewGroup steps = (ViewGroup) tour.findViewById(R.id.step_container);
		// Seven slides and seven step marks, one for each slide.
		assertEquals(7, gallery.getAdapter().getCount());
		assertEquals(7, steps.getChildCount());
		// A background level of 1 marks the current step; the first step starts marked.
		assertEquals(1, steps.getChildAt(0).getBackground().getLevel());
		// Tapping the fourth step (index 3) selects that slide and moves the mark away from step
		// 0.
		click(steps.getChildAt(3));
		assertEquals(3, gallery.getSelectedItemPosition());
		assertEquals(1, steps.getChildAt(3).getBackground().getLevel());
		assertEquals(0, steps.getChildAt(0).getBackground().getLevel());
		screenshot(tour, "tour");

		click(R.id.bt_tour_login);
		waitFor("the Facebook sign-in", () -> current() instanceof FacebookSettingsActivity);
		assertEquals("fb-100000000000001", Storage.getFBAccessToken(app));
	}
}
