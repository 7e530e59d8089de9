/*
 * Each test starts a TestServer, registers a TestStoreProvider under the app's content authority,
 * seeds post row _id 7 (backend post_id 700, 3 likes) and stores token T1. Going offline means
 * giving the Robolectric ConnectivityManager shadow a null active network; going back online means
 * restoring the NetworkInfo saved at the start of the test. The tests then check the local counts
 * in the provider, the offline queue rows and the requests the server recorded.
 */
package com.quanolor.event.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.quanolor.event.R;
import com.quanolor.event.TestApplication;
import com.quanolor.event.TestServer;
import com.quanolor.event.TestStoreProvider;
import com.quanolor.event.network.commands.AsyncRatingCommand;
import com.quanolor.event.network.commands.RatingCommand;
import com.quanolor.event.network.offline.PlaybackOfflineQueueCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.utils.ConnectivityUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The offline branch of a command queues its request; when the network comes back the queue is
 * replayed, each row going NEW, IN_PROGRESS, SENT and then purged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class OfflineQueueTest {

	private TestServer server;
	private Application app;
	private ContentResolver resolver;
	private final List<Bundle> results = new ArrayList<Bundle>();
	private final ResultReceiver receiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Stores the code inside the result Bundle so one list holds both; this assumes every
			// result comes with a Bundle, as a null one would throw here.
			resultData.putInt("code", resultCode);
			results.add(resultData);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		// The provider is created under the authority from the app's resources, so the resolver
		// routes the store's URIs to it.
		Robolectric.buildContentProvider(TestStoreProvider.class).create(app.getString(R.string.content_provider_authority));
		final ContentValues post = new ContentValues();
		// _id 7 is the local id the commands are given; post_id 700 is the backend id that appears
		// in the replayed URL /api/posts/700/like.
		post.put("_id", 7);
		post.put("post_id", 700);
		post.put("likes", 3);
		resolver.insert(GlomperStore.contentUri("stream/posts"), post);
		// The stored token is what the replayed request carries as access_token=T1.
		Storage.saveTokenInPreference("T1", app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private int likes() {
		// Assumes post 7 exists: moveToFirst's result is not checked, and with no row getInt would
		// throw.
		final Cursor c = resolver.query(GlomperStore.contentUri("stream/posts"), new String[] { "likes" }, "_id = 7", null, null);
		c.moveToFirst();
		final int likes = c.getInt(0);
		c.close();
		return likes;
	}

	@Test
	public void aLikeMadeOfflineIsQueuedAndReplayedWhenTheNetworkIsBack() {
		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saves the shadow's default network so the test can restore it later.
		final NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);

		new RatingCommand(RatingCommand.ObjectType.POST, 7, -1, RatingCommand.Action.LIKE, receiver).execute(app);

		assertEquals(ServiceCommand.RESULT_OK, results.get(0).getInt("code"));
		// While offline the count is computed locally, 3 + 1 = 4, and returned in the result
		// Bundle.
		assertEquals(4, results.get(0).getInt("likes"));
		assertTrue(server.requests.isEmpty());
		final Uri queue = GlomperStore.contentUri("offline/queue");
		Cursor c = resolver.query(queue, new String[] { "operation", "state" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("RatingOfflineCommand", c.getString(0));
		// State 0 is the freshly queued (NEW) row.
		assertEquals(0, c.getInt(1));
		c.close();

		shadowOf(cm).setActiveNetworkInfo(online);
		// Clears earlier service starts so the next started service is the one triggered by
		// checkConnectivity.
		shadowOf(app).clearStartedServices();
		ConnectivityUtils.checkConnectivity(app);
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ThreadPoolService.class.getName(), started.getComponent().getClassName());
		// The playback command travels as a parcelable extra; the test runs it directly instead of
		// running the service.
		final ServiceCommand playback = started.getParcelableExtra(ThreadPoolService.EXTRA_COMMAND);
		assertTrue(playback instanceof PlaybackOfflineQueueCommand);

		server.body = "{\"meta\":{\"code\":200},\"response\":{\"status\":\"ok\",\"likes\":5,\"dislikes\":0}}";
		playback.execute(app);

		assertEquals(Arrays.asList("POST /api/posts/700/like?access_token=T1"), server.requests);
		// The provider recorded the two state updates of the replay, 1 (IN_PROGRESS) then 2
		// (SENT); the row is then purged.
		assertEquals(Arrays.asList(1, 2), TestStoreProvider.queueStates);
		c = resolver.query(queue, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
		// The server's count 5 replaces the locally computed 4.
		assertEquals(5, likes());

		// no change since the last check: nothing to replay
		ConnectivityUtils.checkConnectivity(app);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aDislikeCountsAsADislikeOfflineAndOnlineAndARejectedRatingFails() {
		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		new RatingCommand(RatingCommand.ObjectType.POST, 7, -1, RatingCommand.Action.DISLIKE, receiver).execute(app);
		// Read as likes, dislikes, is_liked: an offline dislike raises dislikes from 0 to 1 and
		// leaves likes at 3.
		assertEquals("3,1,0", row());
		new AsyncRatingCommand(RatingCommand.ObjectType.POST, 7, -1, RatingCommand.Action.DISLIKE, receiver).execute(app);
		// The async variant takes the same offline path, so dislikes goes to 2.
		assertEquals("3,2,0", row());

		shadowOf(cm).setActiveNetworkInfo(online);
		server.body = "{\"meta\":{\"code\":200},\"response\":{\"status\":\"ok\",\"likes\":2,\"dislikes\":4}}";
		new RatingCommand(RatingCommand.ObjectType.POST, 7, -1, RatingCommand.Action.DISLIKE, receiver).execute(app);
		// Online, the row takes the server's counts (2 likes, 4 dislikes) instead of adding to the
		// local ones.
		assertEquals("2,4,0", row());

		server.body = "{\"meta\":{\"code\":200},\"response\":{\"status\":\"failed\"}}";
		new RatingCommand(RatingCommand.ObjectType.POST, 7, -1, RatingCommand.Action.LIKE, receiver).execute(app);
		// Index 3 is the fourth result; this assumes each of the three earlier commands delivered
		// exactly one result. A "failed" status gives RESULT_EXCEPTION and leaves the row
		// unchanged.
		assertEquals(ServiceCommand.RESULT_EXCEPTION, results.get(3).getInt("code"));
		assertEquals("2,4,0", row());
	}

	/** likes, dislikes and is_liked of post 7 */
	private String row() {
		final Cursor c = resolver.query(GlomperStore.contentUri("stream/posts"), new String[] { "likes", "dislikes", "is_liked" }, "_id = 7", null, null);
		c.moveToFirst();
		// Builds the "likes,dislikes,is_liked" text the assertions compare.
		final String row = c.getInt(0) + "," + c.getInt(1) + "," + c.getInt(2);
		c.close();
		return row;
	}
}
