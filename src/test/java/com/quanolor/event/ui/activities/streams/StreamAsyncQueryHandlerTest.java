/*
 * Checks the token routing of StreamAsyncQueryHandler, with TestStoreProvider serving the queries.
 * A proxy IAutoRefreshList stands in for the list and records the name of each callback invoked.
 * The test first holds the handler's worker with a query on the block URI, which waits on
 * TestStoreProvider.block, so queries queued behind it can be cancelled before they run. It then
 * releases the latch and pumps the main looper until three callbacks arrive or five seconds pass.
 */
package com.quanolor.event.ui.activities.streams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.quanolor.event.R;
import com.quanolor.event.TestApplication;
import com.quanolor.event.TestStoreProvider;
import com.quanolor.event.store.GlomperStore;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The stream lists' loader: token 16 goes to onStreamsQueryComplete, 32 to
 * onMetadataQueryComplete, any other is dropped; cancelOperation counts the queries it dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class StreamAsyncQueryHandlerTest {

	@Test
	public void eachTokenReachesItsCallbackAndCancelCountsTheDroppedQueries() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildContentProvider(TestStoreProvider.class).create(app.getString(R.string.content_provider_authority));
		// Callbacks may be added from a thread other than the test's, hence a concurrent list.
		final List<String> calls = new CopyOnWriteArrayList<String>();
		final IAutoRefreshList list = (IAutoRefreshList) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IAutoRefreshList.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						calls.add(method.getName());
						// Only the method name is kept, and every call returns null.
						return null;
					}
				});
		final Uri posts = GlomperStore.contentUri("stream/posts");
		final StreamAsyncQueryHandler loader = new StreamAsyncQueryHandler(app.getContentResolver());

		// the first query holds the worker, so the next two are still waiting when cancelled
		TestStoreProvider.block = new CountDownLatch(1);
		loader.startQuery(32, list, GlomperStore.contentUri("block"), null, null, null, null);
		loader.startQuery(16, list, posts, null, null, null, null);
		loader.startQuery(16, list, posts, null, null, null, null);
		// Only the two waiting token-16 queries are dropped; the blocked token-32 query has
		// already started and is not counted.
		assertEquals(2, loader.cancelOperation(16));
		// Releasing the latch lets the blocked query finish, which gives the first
		// onMetadataQueryComplete.
		TestStoreProvider.block.countDown();

		loader.startQuery(16, list, posts, null, null, null, null);
		// Token 99 is dropped, so the blocked query plus 16 and 32 give the three calls awaited.
		loader.startQuery(99, list, posts, null, null, null, null);
		loader.startQuery(32, list, posts, null, null, null, null);
		final long deadline = System.currentTimeMillis() + 5000;
		while (calls.size() < 3 && System.currentTimeMillis() < deadline) {
			// Results are delivered on the main looper, and Robolectric runs it only when it is
			// idled here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// In submission order: the released block query, then 16, then 32.
		assertEquals(java.util.Arrays.asList("onMetadataQueryComplete", "onStreamsQueryComplete", "onMetadataQueryComplete"), calls);
	}
}
