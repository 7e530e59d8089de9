/*
 * Each test starts a fresh TestServer and runs commands synchronously with execute(context). It
 * then checks what the server recorded (method, raw path and query, form body, Accept-Encoding),
 * plus what the command stored or reported through the shared receiver. Since the server is new
 * per test, request indices start at 0 in every test.
 */
package com.quanolor.event.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.quanolor.event.R;
import com.quanolor.event.TestApplication;
import com.quanolor.event.TestServer;
import com.quanolor.event.network.commands.streams.EditStreamCommand;
import com.quanolor.event.network.commands.tabs.GetFeedCommand2;
import com.quanolor.event.network.commands.users.CreateUserCommand;
import com.quanolor.event.network.commands.users.LinkFbCommand;
import com.quanolor.event.network.commands.users.LoginUserCommand;
import com.quanolor.event.network.commands.users.UpdateFbToken;
import com.quanolor.event.store.GlomperProvider;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;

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
 * Commands against the backend at host_url: the JSON envelope read from a gzipped 200 answer, the
 * failures, and the access token in the URLs built by getUriBuilder and getCommandUrl.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class CommandHttpTest {

	private TestServer server;
	private Context context;
	/**
	 * Result codes in delivery order; tests compare the whole list, so a missing or extra result
	 * fails them.
	 */
	private final List<Integer> codes = new ArrayList<Integer>();
	/**
	 * With a null Handler, send calls onReceiveResult on the sending thread, so codes is filled by
	 * the time execute returns.
	 */
	private final ResultReceiver receiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			codes.add(resultCode);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Frees the port so the next test's TestServer can bind without waiting.
		server.stop();
	}

	@Test
	public void loginReadsTheEnvelopeAndLaterUrlsCarryTheToken() {
		// The reply must be set before the command runs, because the handler reads it at reply
		// time.
		server.body = "{\"meta\":{\"code\":200},\"response\":{\"user_id\":\"5\",\"access_token\":\"T1\"}}";
		new LoginUserCommand("a@b.c", "secret", receiver).execute(context);

		assertEquals(Arrays.asList(ServiceCommand.RESULT_OK), codes);
		assertEquals("T1", Storage.getTokenFromPreference(context));
		assertEquals("POST /api/users/login", server.requests.get(0));
		// The login goes as a form body, not in the URL: "@" is encoded as %40 and app_id comes
		// from the access_key resource.
		assertEquals("email=a%40b.c&password=secret&app_id=" + context.getString(R.string.access_key), server.bodies.get(0));
		// The command asks for gzip, so the server gzipped its reply; the RESULT_OK above shows
		// the command read the compressed envelope.
		assertEquals("gzip", server.acceptEncodings.get(0));

		server.body = "{\"meta\":{\"code\":200},\"response\":{\"status\":\"failed\"}}";
		new EditStreamCommand("9", "My friends", Arrays.asList("1", "2")).execute(context);
		// The token T1 stored by the login comes first in the query. The name's space is encoded
		// as "+", and the users list travels as URL-encoded JSON array text.
		assertEquals("GET /api/streams/9/edit?access_token=T1&name=My+friends&users=%5B%221%22%2C%222%22%5D",
				server.requests.get(1));
	}

	@Test
	public void aRegistrationAndTheFacebookLinkAndTokenSendTheirSecretsInTheBody() {
		// All three commands get this same reply; the token T1 from the registration is what the
		// two later requests carry.
		server.body = "{\"meta\":{\"code\":200},\"response\":{\"user_id\":\"5\",\"access_token\":\"T1\"}}";
		new CreateUserCommand("a@b.c", "secret", "Ann", "Lee", receiver).execute(context);
		new LinkFbCommand(42, "fb-42", receiver).execute(context);
		new UpdateFbToken(receiver, "fb-43").execute(context);

		assertEquals("POST /api/users/register", server.requests.get(0));
		assertEquals("email=a%40b.c&first_name=Ann&last_name=Lee&password=secret&app_id="
				+ context.getString(R.string.access_key), server.bodies.get(0));
		// The Facebook link and token requests put the access token in the query but their
		// Facebook values in the form body.
		assertEquals("POST /api/users/connect_fb?access_token=T1", server.requests.get(1));
		assertEquals("fb_id=42&fb_access_token=fb-42", server.bodies.get(1));
		assertEquals("POST /api/users/update_fb_token?access_token=T1", server.requests.get(2));
		assertEquals("token=fb-43", server.bodies.get(2));
	}

	@Test
	public void aStoredLocationGoesInTheQueryOfAGet() {
		// No login happens in this test, so the query has no access_token. The stored coordinates
		// are appended after the command's own parameters; 40.5 and -73.25 print exactly as
		// floats.
		Storage.saveMyLocation(context, 40.5f, -73.25f);
		new EditStreamCommand("9", "My friends", Arrays.asList("1", "2")).execute(context);

		assertEquals("GET /api/streams/9/edit?name=My+friends&users=%5B%221%22%2C%222%22%5D&latitude=40.5&longitude=-73.25",
				server.requests.get(0));
	}

	@Test
	public void anErrorStatusOrAnEnvelopeWithoutResponseFails() {
		// First failure case: an HTTP error status.
		server.status = 500;
		server.body = "{\"meta\":{\"code\":500}}";
		new LoginUserCommand("a@b.c", "secret", receiver).execute(context);

		server.status = 200;
		// Second failure case: HTTP 200, but the envelope has no response member.
		server.body = "{\"meta\":{\"code\":401,\"error\":\"wrong password\"}}";
		new LoginUserCommand("a@b.c", "secret", receiver).execute(context);

		assertEquals(Arrays.asList(ServiceCommand.RESULT_EXCEPTION, ServiceCommand.RESULT_EXCEPTION), codes);
		// Exactly two requests arrived, so neither failure led to a retry.
		assertEquals(2, server.requests.size());
		// A failed login leaves no token behind.
		assertNull(Storage.getTokenFromPreference(context));
	}

	@Test
	public void aTabFeedListsThePostsItLoaded() {
		// Registers the store's provider so the feed command has somewhere to write the posts it
		// loads.
		Robolectric.setupContentProvider(GlomperProvider.class);
		server.body = "{\"meta\":{\"code\":200},\"response\":[{\"id\":500,\"user_id\":7,\"is_event\":false,"
				+ "\"text\":\"coffee?\",\"last_id\":500,\"created_at\":\"2013-05-01T10:00:00+0000\",\"user\":{\"id\":7,"
				+ "\"full_name\":\"Ann Lee\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"avatar\":\"http://127.0.0.1/a.png\","
				+ "\"glomp_rate\":\"1\"}}]}";
		// The first argument 4 is the tab id that the query below appends to the feeds URI.
		new GetFeedCommand2(4, false, receiver).execute(context);

		assertEquals(Arrays.asList(ServiceCommand.RESULT_OK), codes);
		// Reads the feed of tab 4 through the provider, keeping only rows whose posts.original_id
		// is null, which the one loaded post must satisfy.
		Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(GlomperStore.contentUri("_feeds"), 4),
				new String[] { "posts.text" }, "posts.original_id is null", null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("coffee?", c.getString(0));
		c.close();
	}
}
