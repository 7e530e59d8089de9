/*
 * Exercises the plan details screen end to end under Robolectric. Each test seeds a plan through
 * the base class helpers, signs in as me and starts from the splash screen. It then checks the
 * rendered texts, the outgoing intents recorded in outside, toasts, and the plan's JSON as the
 * backend holds it. The photo tests post attachments with the app's own post command, then check
 * colours by drawing the shown drawable onto a small bitmap and sampling its centre pixel. The
 * join test reads the action icon's drawable level and the backend's checked ids, switching the
 * network off to exercise the offline queue.
 */
package com.quanolor.freetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.quanolor.event.R;
import com.quanolor.event.network.PostType;
import com.quanolor.event.network.commands.events.CreatePostCommand;
import com.quanolor.event.network.commands.events.CreatePostWithAttachmentsCommand2;
import com.quanolor.event.ui.activities.ImageViewActivity;
import com.quanolor.event.ui.activities.SplashActivity;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.quanolor.event.ui.activities.events.UsersListActivity;
import com.quanolor.event.ui.controls.gallery.ScaleImageView;
import com.quanolor.event.utils.view.RemoteDrawable;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * A plan's details (info, feed, directions, the minute refresh, who joined, sharing,
 * photos) and joining and leaving it, online and offline.
 */
public class PlanDetailsTest extends PlanTestBase {

	/**
	 * Id of the plan made by coffeeWithAnn; it only holds a real plan after that method has run,
	 * and every test that opens the plan calls it first.
	 */
	long coffee;

	/** Ann's plan that started a minute ago at Hudson Street Cafe; Bob has joined and posted in it. */
	void coffeeWithAnn() throws Exception {
		people();
		// The start time is 60000 ms before now, so the plan is already under way when the screen
		// opens.
		coffee = plan(ann, "Coffee now", 1013, System.currentTimeMillis() - 60000L, 1000);
		attend(bob, coffee, true);
		comment(bob, coffee, "See you there");
	}

	/** From the start: What's happening, then a tap on the plan's row. */
	EventDetailsListActivity openCoffee() {
		launch(SplashActivity.class);
		// Polls until the row's text is shown, so the click below has a row to tap rather than an
		// empty list.
		waitFor("the plan's row", () -> texts(current(WhatsHappeningActivity.class)).contains("Coffee now"));
		click(row(current(WhatsHappeningActivity.class).getWindow().getDecorView(), android.R.id.list, "Coffee now"));
		return current(EventDetailsListActivity.class);
	}

	/**
	 * Linear scan comparing each element as a long; an empty array gives false, and an element
	 * that cannot be read as a long makes getLong throw.
	 */
	static boolean has(JSONArray ids, long id) throws Exception {
		for (int i = 0; i < ids.length(); i++) {
			if (ids.getLong(i) == id) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void detailsShowTheInfoFeedDirectionsWhoJoinedAndShareAndRefreshEveryMinute() throws Exception {
		coffeeWithAnn();
		signIn(me);
		EventDetailsListActivity d = openCoffee();
		List<String> texts = texts(d);
		// Place and title are matched by suffix because their rows carry other text before them.
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith(" at Hudson Street Cafe")));
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith(" Coffee now")));
		assertInOrder(texts, "Bob Ray", "See you there", "I'm in");

		click(R.id.bt_info);
		assertTrue(d.findViewById(R.id.photo_block_info).isShown());

		// directions from the device to the plan's place
		click(R.id.go_to_navigation);
		// The newest recorded outgoing intent is the one this click started.
		Intent maps = outside.get(outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// Only the leading digits of the start and destination coordinates are compared, not their
		// full values.
		assertTrue(maps.getDataString(), maps.getDataString().startsWith("http://maps.google.com/maps?saddr=40.715"));
		assertTrue(maps.getDataString(), maps.getDataString().contains("&daddr=40.7187"));

		// the feed refreshes itself every minute
		comment(bob, coffee, "Running late");
		settle();
		// After settling, the new comment is still absent, which shows the screen does not pick it
		// up on its own before the timer.
		assertFalse(texts(d).contains("Running late"));
		// 61 seconds is one second past the minute, so the refresh timer is due when the wait
		// below polls.
		idleFor(Duration.ofSeconds(61));
		waitFor("the minute refresh", () -> texts(current()).contains("Running late"));

		// who joined: Ann and Bob
		click(d.findViewById(R.id.people_count).findViewById(R.id.count_block_view));
		UsersListActivity joined = current(UsersListActivity.class);
		assertEquals(List.of("Ann Lee", "Bob Ray"), texts(joined.findViewById(R.id.users_list)));
		back();

		// share: a chooser for a text with the plan's link on the backend
		click(R.id.some_button);
		Intent chooser = outside.get(outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The expected link ends with the plan's id, so it differs on every run.
		assertEquals("Join my plan on FreeTime:\nhttp://127.0.0.1:8089/posts/" + coffee, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aPhotoInThePlanOpensFullScreenToSaveAndSend() throws Exception {
		coffeeWithAnn();
		signIn(me);
		EventDetailsListActivity d = openCoffee();

		// Mia posts a photo in the plan with the app's own command
		File jpg = jpeg(new File(app.getCacheDir(), "cup.jpg"), Color.rgb(120, 80, 40));
		CreatePostCommand.Builder post = new CreatePostCommand.Builder();
		post.setText("My cup").setKind(1).setPlace(coffee);
		new CreatePostWithAttachmentsCommand2(post.create(PostType.POST, app), new Uri[] { Uri.fromFile(jpg) }, null).start(app);
		waitFor("the photo post", () -> texts(current()).contains("My cup"));

		// a tap on the photo shows it full screen
		click(photo(row(d.getWindow().getDecorView(), android.R.id.list, "My cup")));
		ImageViewActivity viewer = current(ImageViewActivity.class);
		ViewPager pages = (ViewPager) viewer.findViewById(R.id.image_view_gallery);
		// One page, since the plan holds only this one photo.
		assertEquals(1, pages.getAdapter().getCount());
		waitFor("the photo shown", () -> shown(pages) != null);
		// (32, 24) is the centre of the 64 x 48 bitmap that draw returns.
		assertCup(shown(pages).getPixel(32, 24));

		// the options: save to the gallery, send
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Creating the folder first means listFiles below returns an array rather than null.
		pictures.mkdirs();
		option(0);
		assertEquals("Saved to the gallery", ShadowToast.getTextOfLatestToast());
		File[] saved = pictures.listFiles();
		assertEquals(1, saved.length);
		assertCup(BitmapFactory.decodeFile(saved[0].getPath()).getPixel(32, 24));
		option(1);
		Intent chooser = outside.get(outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpg", send.getType());
		assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(".jpg"));
	}

	@Test
	public void thePlansGalleryShowsItsOldestPhotoLast() throws Exception {
		coffeeWithAnn();
		signIn(me);
		EventDetailsListActivity d = openCoffee();

		// Mia posts a red, a green and a blue photo in the plan, which has no cover
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE };
		// Each post is awaited before the next starts, so the posting order is fixed: red first,
		// blue last.
		for (int i = 0; i < colours.length; i++) {
			CreatePostCommand.Builder post = new CreatePostCommand.Builder();
			post.setText("Photo " + i).setKind(1).setPlace(coffee);
			Uri jpg = Uri.fromFile(jpeg(new File(app.getCacheDir(), "p" + i + ".jpg"), colours[i]));
			new CreatePostWithAttachmentsCommand2(post.create(PostType.POST, app), new Uri[] { jpg }, null).start(app);
			String text = "Photo " + i;
			waitFor("the photo post", () -> texts(current()).contains(text));
		}

		// the info's gallery leaves out the newest photo; the last one it shows is the first posted
		click(R.id.bt_info);
		Gallery gallery = (Gallery) d.findViewById(R.id.photo_gallery);
		// Three photos posted, two shown, since the newest is left out.
		assertEquals(2, gallery.getAdapter().getCount());
		// A null convertView makes the adapter build a fresh view for position 1, the last one
		// shown.
		View last = gallery.getAdapter().getView(1, null, gallery);
		waitFor("the last photo bound", () -> image(last).getDrawable() instanceof RemoteDrawable);
		int c = draw(image(last).getDrawable()).getPixel(32, 24);
		// Red dominant means the last gallery item is photo 0, the first posted.
		assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60);
	}

	@Test
	public void withNoPhotosTheViewerSaysItCannotSave() throws Exception {
		people();
		signIn(me);
		// The viewer is opened with only a user id and no photos, so saving has nothing to copy.
		launch(new Intent(app, ImageViewActivity.class).putExtra(ImageViewActivity.EXTRA_USER_ID, me.id));
		option(0);
		assertEquals("The photo could not be saved", ShadowToast.getTextOfLatestToast());
	}

	/** The ImageView inside the view. */
	static ImageView image(View v) {
		if (v instanceof ImageView) {
			return (ImageView) v;
		}
		// The instanceof test in the loop condition skips leaves; the search is depth first and
		// returns the first ImageView found, or null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ImageView found = image(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The colour of Mia's cup photo (a JPEG, so nearly). */
	static void assertCup(int c) {
		// JPEG compression shifts colours slightly, so each channel may be off by up to 9: a pixel
		// of 125, 78, 44 passes, 131, 80, 40 fails.
		assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - 120) < 10 && Math.abs(Color.green(c) - 80) < 10 && Math.abs(Color.blue(c) - 40) < 10);
	}

	/** Chooses the viewer's option at the position (0 save, 1 send). */
	void option(int position) {
		// Counting toasts first lets the wait below tell a new toast apart from one shown earlier.
		int toasts = ShadowToast.shownToastCount();
		click(R.id.image_view_gallery_options_btn);
		ListView items = ((AlertDialog) dialog()).getListView();
		// The item view is taken by child index, so this relies on the dialog list having laid out
		// its rows.
		items.performItemClick(items.getChildAt(position), position, position);
		// Ends on a new toast, which is how a save reports, or when the latest outgoing intent is
		// a chooser, which is how a send ends.
		waitFor("the photo copied", () -> ShadowToast.shownToastCount() > toasts || !outside.isEmpty() && outside.get(outside.size() - 1).getAction().equals(Intent.ACTION_CHOOSER));
	}

	/** The bitmap the viewer shows on its current page, once the photo is bound (else null). */
	static Bitmap shown(ViewPager pages) {
		// Reads the first child of the pager's first page as the ScaleImageView.
		ScaleImageView image = (ScaleImageView) ((ViewGroup) pages.getChildAt(0)).getChildAt(0);
		Drawable drawn = image.getDrawable();
		// Null until the image has a cache tag with a path and a drawable, so callers poll on it.
		if (image.getCacheTag() == null || image.getCacheTag().path == null || drawn == null) {
			return null;
		}
		return draw(drawn);
	}

	/** The drawable drawn on a 64 x 48 bitmap. */
	static Bitmap draw(Drawable d) {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// A drawable's bounds start empty, so without this call it would draw nothing on the
		// canvas.
		d.setBounds(0, 0, 64, 48);
		d.draw(new Canvas(b));
		return b;
	}

	/** The photo attached to a post row. */
	static View photo(View v) {
		// The photo is found by its tag's simple class name, so a tag of any class with that name
		// matches; the search is depth first and returns the first hit.
		if (v.getTag() != null && v.getTag().getClass().getSimpleName().equals("ItemClickTag")) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View p = photo(((ViewGroup) v).getChildAt(i));
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	@Test
	public void joiningAndLeavingAPlanOnlineAndOffline() throws Exception {
		coffeeWithAnn();
		signIn(me);
		EventDetailsListActivity d = openCoffee();
		View action = d.findViewById(R.id.action_block);
		ImageView icon = (ImageView) d.findViewById(R.id.event_action_icon);
		// Level 0 before joining; the clicks below move it to 3 and back.
		assertEquals(0, icon.getDrawable().getLevel());

		// online: joining checks Mia in at once, leaving takes her out
		click(action);
		assertEquals(3, icon.getDrawable().getLevel());
		// Reads the plan's state from the backend as ann to confirm the check-in was sent, not
		// only shown.
		assertTrue(has(backendPost(ann, coffee).getJSONArray("checked_user_ids"), me.id));
		click(action);
		assertEquals(0, icon.getDrawable().getLevel());
		assertFalse(has(backendPost(ann, coffee).getJSONArray("checked_user_ids"), me.id));

		// offline: the join shows at once but waits in the queue until the network is back
		setNetwork(false);
		click(action);
		assertEquals(3, icon.getDrawable().getLevel());
		// Offline, the join waits as exactly one queued request while the icon already shows it.
		assertEquals(1, queued());
		assertFalse(has(backendPost(ann, coffee).getJSONArray("checked_user_ids"), me.id));
		setNetwork(true);
		// Polls until the queue drains once the network is back, and only then checks the backend.
		waitFor("the queued join sent", () -> queued() == 0);
		assertTrue(has(backendPost(ann, coffee).getJSONArray("checked_user_ids"), me.id));
	}
}
