package com.quanolor.freetime;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.quanolor.event.network.commands.tabs.GetSubscriptionCommand;
import com.quanolor.event.network.commands.users.GetUserInfoCommand;
import com.quanolor.event.network.commands.users.LoginUserCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the job tests: the real FreeTimeApplication of the manifest, with a fresh backend
 * replacement (backend.BackendServer) on 127.0.0.1:8089 for each test. The base plays the parts of
 * Android the app leans on: it runs the services the app starts (one instance per service class,
 * as the system keeps them), launches the activities the app starts (a back stack; a finished
 * activity's result goes back to the one that started it for a result) and waits, with a bound,
 * until the main looper, the services' executors and loopers, the app's other loopers and the
 * AsyncTasks have nothing left to do. Intents that no activity of the app answers (the browser,
 * ...) are kept in {@link #outside}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreeTimeApplication.class, shadows = AppTestBase.HandlerResultReceiver.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

	/**
	 * Gives ResultReceiver its own send back: Robolectric's shadow calls onReceiveResult on the
	 * sending thread, where Android posts it to the receiver's Handler (the main thread here).
	 */
	@Implements(ResultReceiver.class)
	public static class HandlerResultReceiver {
	}

	protected static final String HOST = "http://127.0.0.1:8089";
	/**
	 * Longest wait for the app's background work or a condition; generous, since a cold JVM spends
	 * many seconds loading the framework on the first screens.
	 */
	protected static final long WAIT_MILLIS = 60000;

	protected FreeTimeApplication app;
	protected BackendServer backend;
	/** Activity and service intents the app started that none of its components answers. */
	protected final List<Intent> outside = new ArrayList<Intent>();

	private final List<Entry> stack = new ArrayList<Entry>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
	private int startId;

	/** A user of the backend, with the session the backend gave at registration or login. */
	public static final class User {
		public final long id;
		public final String token;
		public final String email;
		public final String password;
		public final String firstName;
		public final String lastName;

		User(long id, String token, String email, String password, String firstName, String lastName) {
			this.id = id;
			this.token = token;
			this.email = email;
			this.password = password;
			this.firstName = firstName;
			this.lastName = lastName;
		}
	}

	private static final class Entry {
		final ActivityController<? extends Activity> controller;
		final Activity caller;
		final Intent intent;
		final int requestCode;

		Entry(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	@Before
	public void startAppAndBackend() throws Exception {
		app = (FreeTimeApplication) RuntimeEnvironment.getApplication();
		// plans start hours from now and the screens group them by day: the run's local time starts at 6 AM
		String zone = System.getProperty("freetime.test.zone");
		if (zone == null) {
			int hours = (6 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12;
			System.setProperty("freetime.test.zone", zone = String.format("GMT%+03d:00", hours));
		}
		TimeZone.setDefault(TimeZone.getTimeZone(zone));
		// Storage caches the user id for the process; each test is a new install
		Field userId = Storage.class.getDeclaredField("userId");
		userId.setAccessible(true);
		userId.setLong(null, 0L);
		// MediaPlayer.create (BubblePopup's sound) needs to know the media under Robolectric
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		updateTask();
		// another run's backend may still hold the port
		backend = BackendServer.start(BackendServer.DEFAULT_PORT, WAIT_MILLIS);
	}

	@After
	public void stopAppAndBackend() {
		// the test's background work ends here, not in the next test
		try {
			settle();
		} catch (AssertionError e) {
			// work a failed test left stuck
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			try {
				stack.get(i).controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		stack.clear();
		List<ExecutorService> executors = new ArrayList<ExecutorService>();
		for (ServiceController<? extends Service> s : services.values()) {
			executors.addAll(executors(s.get()));
			try {
				s.destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		services.clear();
		// what the teardown started, or the destroyed services still run, ends before the test
		// does: afterwards Robolectric clears the content providers, and a provider an old thread
		// touches then is made again on the old application (its database and preferences) and
		// kept for the next test
		drain(executors);
		if (backend != null) {
			backend.stop();
		}
	}

	// ---------------------------------------------------------------- backend

	/**
	 * Calls the backend's API (path below /api, e.g. "users/5/follow") as the user (null: no
	 * token), the parameters given as name, value, ...; returns the envelope's "response" (a
	 * JSONObject, JSONArray, String, ... or null) and fails on an error status.
	 */
	protected Object api(String method, String path, User as, String... params) throws Exception {
		return call(method, path, as, null, params);
	}

	/** POSTs the JSON object as the body to the API path (e.g. "posts/create") as the user; see api. */
	protected Object post(String path, User as, JSONObject body) throws Exception {
		return call("POST", path, as, body.toString(), new String[0]);
	}

	private Object call(String method, String path, User as, String body, String[] params) throws Exception {
		StringBuilder query = new StringBuilder();
		if (as != null) {
			query.append("access_token=").append(as.token);
		}
		for (int i = 0; i + 1 < params.length; i += 2) {
			query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(HOST + "/api/" + path + "?" + query).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		String text;
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		if (status >= 400) {
			throw new AssertionError(method + " " + path + ": " + status + " " + text);
		}
		return new JSONObject(text).opt("response");
	}

	/** Registers a user by e-mail on the backend and activates the account (its mailed link). */
	protected User newUser(String firstName, String lastName, String email, String password) throws Exception {
		JSONObject r = (JSONObject) api("GET", "users/register", null, "email", email, "password", password,
				"first_name", firstName, "last_name", lastName);
		assertNotNull("registered: " + r, r.opt("access_token"));
		web("/users/activate?code=" + backend.activationCode(email));
		return new User(r.getLong("user_id"), r.getString("access_token"), email, password, firstName, lastName);
	}

	/** The backend's web page at the path (e.g. "/users/activate?code=..."), as text. */
	protected String web(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(HOST + path).openConnection();
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Posts the event to posts/create as the user; its id. */
	protected long create(User as, JSONObject event) throws Exception {
		JSONObject r = (JSONObject) post("posts/create", as, new JSONObject().put("events", new JSONArray().put(event)));
		return r.getJSONArray("ids").getJSONObject(0).getLong("id");
	}

	/** The post as the backend gives it to the user. */
	protected JSONObject backendPost(User as, long id) throws Exception {
		JSONObject r = (JSONObject) api("GET", "posts/subscription", as, "ids", String.valueOf(id));
		return r.getJSONArray("posts").getJSONObject(0);
	}

	/** The user joins (true) or leaves the plan, as the app's EventActionCommand asks the backend. */
	protected void attend(User who, long plan, boolean going) throws Exception {
		post("posts/update", who, new JSONObject().put("events", new JSONArray().put(new JSONObject().put("id", plan)
				.put("raw_data", new JSONObject().put("iWillAttend", going)))));
	}

	/** who follows whom, through the backend's API. */
	protected void follow(User who, User whom) throws Exception {
		api("POST", "users/" + whom.id + "/follow", who);
	}

	/**
	 * Leaves the app signed in as the user, as it is after its own e-mail login and first load:
	 * the app's LoginUserCommand stores the token and id, GetUserInfoCommand the name and
	 * GetSubscriptionCommand the activation and subscription state; the db version is current.
	 */
	protected void signIn(User u) {
		Storage.saveDbVersion(app, 118);
		new LoginUserCommand(u.email, u.password, null).start(app);
		settle();
		new GetUserInfoCommand(-1L, false, null).start(app);
		new GetSubscriptionCommand(true, 20, null).start(app);
		settle();
		if (!String.valueOf(u.id).equals(Storage.getUserIdFromPreference(app)) || Storage.getUserName(app) == null) {
			fail("the app did not sign in as " + u.email);
		}
	}

	// ---------------------------------------------------------------- activities

	/** Launches the activity (created, started, resumed, visible) on top of the stack and settles. */
	protected <T extends Activity> T launch(Class<T> cls) {
		return launch(new Intent(app, cls));
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) {
		Activity a = start(intent, null, -1);
		settle();
		return (T) a;
	}

	/** The activity on top of the back stack (null when none is left). */
	protected Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** The live activities, bottom first. */
	protected List<Activity> activities() {
		List<Activity> l = new ArrayList<Activity>();
		for (Entry e : stack) {
			l.add(e.controller.get());
		}
		return l;
	}

	/** The classes of the live activities, bottom first. */
	protected List<Class<?>> screens() {
		List<Class<?>> l = new ArrayList<Class<?>>();
		for (Activity a : activities()) {
			l.add(a.getClass());
		}
		return l;
	}

	/** The top activity, which must be of the class. */
	protected <T extends Activity> T current(Class<T> cls) {
		Activity a = current();
		if (!cls.isInstance(a)) {
			fail("expected " + cls.getSimpleName() + " on top, found " + (a == null ? "none" : a.getClass().getSimpleName())
					+ " " + (a == null ? "" : texts(a)));
		}
		return cls.cast(a);
	}

	/** Clicks the view of the top activity and settles. */
	protected void click(int id) {
		View v = current().findViewById(id);
		assertNotNull("no view " + id + " on " + current(), v);
		click(v);
	}

	protected void click(View v) {
		if (!v.performClick()) {
			fail("the view took no click: " + v);
		}
		settle();
	}

	/** Presses Back on the top activity and settles. */
	protected void back() {
		current().onBackPressed();
		settle();
	}

	private Activity start(Intent intent, Activity caller, int requestCode) {
		Class<? extends Activity> cls = activityClass(intent);
		if (cls == null) {
			outside.add(intent);
			return null;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).controller.get().getClass() == cls) {
					for (int j = stack.size() - 1; j > i; j--) {
						stack.get(j).controller.get().finish();
					}
					reap();
					Entry found = stack.get(i);
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
						found.controller.newIntent(delivered(intent));
						return found.controller.get();
					}
					found.controller.get().finish();
					reap();
					break;
				}
			}
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			// the task's activities go before the new one starts it again (a logout)
			while (!stack.isEmpty()) {
				Entry e = stack.remove(stack.size() - 1);
				if (!e.controller.get().isDestroyed()) {
					if (e.controller.get().isResumed()) {
						e.controller.pause().stop();
					}
					e.controller.destroy();
				}
			}
			updateTask();
		}
		Activity below = current();
		if (below != null) {
			stack.get(stack.size() - 1).controller.pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, delivered(intent));
		stack.add(new Entry(c, caller, intent, requestCode));
		updateTask();
		c.setup();
		if (below != null) {
			for (Entry e : stack) {
				if (e.controller.get() == below) {
					e.controller.stop();
				}
			}
		}
		return c.get();
	}

	/** Tells the activities and the ActivityManager the app's task as the stack now is. */
	private void updateTask() {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		if (stack.isEmpty()) {
			// the home screen's task is in front
			t.baseActivity = t.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
			t.numActivities = 1;
		} else {
			t.baseActivity = stack.get(0).controller.get().getComponentName();
			t.topActivity = stack.get(stack.size() - 1).controller.get().getComponentName();
			t.numActivities = stack.size();
		}
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		tasks.add(t);
		for (int i = 0; i < stack.size(); i++) {
			shadowOf(stack.get(i).controller.get()).setIsTaskRoot(i == 0);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityClass(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			if (ri == null || ri.activityInfo == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
				return null;
			}
			cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		try {
			return (Class<? extends Activity>) Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** Takes the finished activities off the stack, giving each result to its caller. */
	private boolean reap() {
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			Activity a = e.controller.get();
			if (!a.isFinishing() && !a.isDestroyed()) {
				continue;
			}
			changed = true;
			// the top one is resumed; those under it were stopped when covered
			boolean top = i == stack.size() - 1;
			stack.remove(i);
			// an activity that finished in onActivityResult was never resumed again
			if (!a.isDestroyed() && a.isResumed()) {
				e.controller.pause();
			}
			updateTask();
			Entry under = top && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
			if (e.requestCode >= 0 && e.caller != null && !e.caller.isDestroyed()) {
				ShadowActivity s = shadowOf(a);
				shadowOf(e.caller).receiveResult(e.intent, s.getResultCode(), s.getResultIntent());
			}
			if (under != null && !under.controller.get().isFinishing()) {
				under.controller.restart().resume();
			}
			if (!a.isDestroyed()) {
				if (!(Boolean) ReflectionHelpers.getField(a, "mStopped")) {
					e.controller.stop();
				}
				e.controller.destroy();
			}
		}
		return changed;
	}

	// ---------------------------------------------------------------- background work

	/**
	 * Lets the app run until nothing is left to do now: the main looper's due messages, the
	 * services and activities it started, the work on the services' executors and loopers, on the
	 * app's other loopers and the AsyncTasks. Delayed messages stay for later (see
	 * {@link #idleFor}). Fails after WAIT_MILLIS.
	 */
	protected void settle() {
		long deadline = System.currentTimeMillis() + WAIT_MILLIS;
		int quiet = 0;
		String busy = null;
		while (quiet < 3) {
			boolean moved = step();
			busy = busy();
			if (moved || busy != null) {
				quiet = 0;
			} else {
				quiet++;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("the app's background work did not end within " + WAIT_MILLIS + " ms: " + (busy != null ? busy : "the main looper"));
			}
			if (quiet > 0 || !moved) {
				sleep(10);
			}
		}
	}

	/** Advances the clock by the duration (running what falls due), then settles. */
	protected void idleFor(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
		settle();
	}

	/** Settles until the condition holds (failing with the message after WAIT_MILLIS). */
	protected void waitFor(String message, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + WAIT_MILLIS;
		settle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("waited in vain for: " + message + "; on screen: " + (current() == null ? "nothing" : texts(current())));
			}
			sleep(20);
			settle();
		}
	}

	private boolean step() {
		boolean moved = false;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		if (!main.isIdle()) {
			main.idle();
			moved = true;
		}
		Intent si;
		while ((si = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> s = services.remove(serviceClass(si));
			if (s != null) {
				s.destroy();
				moved = true;
			}
		}
		while ((si = shadowOf(app).getNextStartedService()) != null) {
			runService(si);
			moved = true;
		}
		// Robolectric hands the started activities back newest first; the first started is launched first
		Activity caller = current();
		List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
		ShadowActivity.IntentForResult ai;
		while ((ai = nextStartedActivity()) != null) {
			started.add(0, ai);
		}
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the same starts, kept in a second list
		}
		for (ShadowActivity.IntentForResult f : started) {
			start(f.intent, caller, f.requestCode);
			moved = true;
		}
		return reap() || moved;
	}

	private static ShadowActivity.IntentForResult nextStartedActivity() {
		try {
			Object si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
			Method m = si.getClass().getDeclaredMethod("getNextStartedActivityForResult");
			m.setAccessible(true);
			return (ShadowActivity.IntentForResult) m.invoke(si);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void runService(Intent intent) {
		Class<?> cls = serviceClass(intent);
		if (cls == null) {
			outside.add(intent);
			return;
		}
		ServiceController<? extends Service> s = services.get(cls);
		if (s == null) {
			s = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
			services.put(cls, s);
		}
		s.get().onStartCommand(delivered(intent), 0, ++startId);
	}

	/**
	 * The intent as Android hands it to the component: through a Parcel (the extras, such as a
	 * ServiceCommand and its ResultReceiver, are rebuilt by their CREATORs), read with the app's
	 * class loader.
	 */
	private Intent delivered(Intent intent) {
		Parcel p = Parcel.obtain();
		try {
			intent.writeToParcel(p, 0);
			p.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(p);
			copy.setExtrasClassLoader(app.getClassLoader());
			return copy;
		} finally {
			p.recycle();
		}
	}

	private Class<?> serviceClass(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
			if (ri == null || ri.serviceInfo == null) {
				return null;
			}
			cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
		}
		try {
			return Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Waits, with a bound, until the executors (shut down by their services) have ended and the
	 * app's own threads (the AsyncTasks, the worker loopers) have nothing left to do; the main
	 * looper is not run any more.
	 */
	private void drain(List<ExecutorService> executors) {
		long deadline = System.currentTimeMillis() + WAIT_MILLIS;
		for (ExecutorService e : executors) {
			try {
				if (e.isShutdown()) {
					e.awaitTermination(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
				}
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < deadline) {
			quiet = backgroundBusy() == null ? quiet + 1 : 0;
			sleep(10);
		}
	}

	/** The executors the service holds in its fields. */
	private static List<ExecutorService> executors(Service s) {
		List<ExecutorService> l = new ArrayList<ExecutorService>();
		for (Object v : fields(s).values()) {
			if (v instanceof ExecutorService) {
				l.add((ExecutorService) v);
			}
		}
		return l;
	}

	/** The values of the service's own instance fields that can be read, its class's first. */
	private static Map<Field, Object> fields(Service s) {
		Map<Field, Object> m = new LinkedHashMap<Field, Object>();
		for (Class<?> k = s.getClass(); k != null && k != Service.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				try {
					f.setAccessible(true);
					m.put(f, f.get(s));
				} catch (ReflectiveOperationException | RuntimeException e) {
					// not readable: not ours to wait for
				}
			}
		}
		return m;
	}

	/**
	 * What of the app's own threads still has work: an AsyncTask (queued, handed to the pool or
	 * running) or a looper other than the main one (a HandlerThread such as the stream queries'
	 * worker, an IntentService's) running a message; null when none has. A looper's queue is not
	 * asked: its delayed messages fall due on Robolectric's clock, which only the main looper moves.
	 */
	private static String backgroundBusy() {
		Object serial = AsyncTask.SERIAL_EXECUTOR;
		synchronized (serial) {
			// the task the serial executor handed to the pool is its mActive until it has run
			if (ReflectionHelpers.getField(serial, "mActive") != null
					|| !((Collection<?>) ReflectionHelpers.getField(serial, "mTasks")).isEmpty()) {
				return "AsyncTask";
			}
		}
		if (busy(AsyncTask.THREAD_POOL_EXECUTOR)) {
			return "AsyncTask";
		}
		for (Looper l : ShadowLooper.getAllLoopers()) {
			Thread.State t = l.getThread().getState();
			if (l != Looper.getMainLooper() && (t == Thread.State.RUNNABLE || t == Thread.State.BLOCKED)) {
				return l.getThread().getName();
			}
		}
		return null;
	}

	/** What still has work (an executor, a looper, the AsyncTasks), or null when nothing has. */
	private String busy() {
		String background = backgroundBusy();
		if (background != null) {
			return background;
		}
		for (ServiceController<? extends Service> s : services.values()) {
			for (Map.Entry<Field, Object> e : fields(s.get()).entrySet()) {
				Field f = e.getKey();
				Object v = e.getValue();
				if (v instanceof Executor && busy((Executor) v)
						|| v instanceof Collection && f.getName().startsWith("startId") && !((Collection<?>) v).isEmpty()
						|| v instanceof Looper && !shadowOf((Looper) v).isIdle()) {
					return f.getDeclaringClass().getSimpleName() + "." + f.getName();
				}
			}
		}
		return null;
	}

	private static boolean busy(Executor e) {
		if (e instanceof ThreadPoolExecutor) {
			ThreadPoolExecutor t = (ThreadPoolExecutor) e;
			return t.getActiveCount() > 0 || !t.getQueue().isEmpty();
		}
		return false;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------- the device

	/** The network goes away or comes back, and Android says so. */
	protected void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
	}

	/** The alarms the app set that start the service class, in the AlarmManager's order. */
	protected List<ShadowAlarmManager.ScheduledAlarm> alarms(Class<?> service) {
		List<ShadowAlarmManager.ScheduledAlarm> l = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
				l.add(a);
			}
		}
		return l;
	}

	/** The number of rows of the app's provider at the path (e.g. "offline/queue") matching the selection (null: all). */
	protected int count(String path, String where) {
		Cursor c = app.getContentResolver().query(GlomperStore.contentUri(path), new String[] { "count(*)" }, where, null, null);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	/** Requests waiting in the app's offline queue. */
	protected int queued() {
		return count("offline/queue", null);
	}

	/** Writes a 64x48 JPEG of the colour to the file (making its directory); the file. */
	protected static File jpeg(File f, int color) throws IOException {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	// ---------------------------------------------------------------- what is on screen

	/** The colour in the middle of what the drawable shows now (of a level-list: the item of its level). */
	protected static int colour(Drawable d) {
		Bitmap b = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		Drawable shown = d.getCurrent().getConstantState().newDrawable();
		shown.setBounds(0, 0, 24, 24);
		shown.draw(new Canvas(b));
		return b.getPixel(12, 12);
	}

	/** The texts of the shown TextViews (buttons and fields too) under the view, in layout order. */
	protected static List<String> texts(View v) {
		List<String> l = new ArrayList<String>();
		collect(v, l);
		return l;
	}

	/** The visible texts of the activity's window. */
	protected static List<String> texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	private static void collect(View v, List<String> l) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				l.add(t.toString().trim());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), l);
			}
		}
	}

	/** The dialog shown last, if it is still showing (else null). */
	protected static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The title, message and button texts of the dialog. */
	protected static List<String> texts(Dialog d) {
		List<String> l = texts(d.getWindow().getDecorView());
		if (d instanceof AlertDialog) {
			for (int b : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				View v = ((AlertDialog) d).getButton(b);
				if (v instanceof TextView && !l.contains(((TextView) v).getText().toString()) && v.getVisibility() == View.VISIBLE) {
					l.add(((TextView) v).getText().toString());
				}
			}
		}
		return l;
	}

	/** Draws the activity's window into target/screens/name.png and returns the file. */
	protected static File screenshot(Activity a, String name) throws IOException {
		View root = a.getWindow().getDecorView();
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		}
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		File f = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
