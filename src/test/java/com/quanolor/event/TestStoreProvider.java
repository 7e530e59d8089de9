/*
 * Serves content URIs from an in-memory SQLite database built in onCreate. table() picks the table
 * from the path prefix, and where() adds a row key taken from the third path segment. Each update
 * to the queue table appends its new state to queueStates, so a test can read the sequence of
 * states a queue row passed through. block is static and replaceable: a test sets a latch with
 * count 1 to hold a query on a /block path until the latch counts down, while the default count of
 * 0 lets such queries return at once.
 */
package com.quanolor.event;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A small stand-in for the app's database provider in the tests: the tables offline/queue (keyed
 * by guid) and stream/posts (keyed by _id) in memory, a log of the queue states written, and a
 * "block" path whose query waits for the latch.
 */
public class TestStoreProvider extends ContentProvider {

	/**
	 * Static, so it outlives any one provider instance; onCreate clears it.
	 */
	public static final List<Integer> queueStates = new ArrayList<Integer>();
	public static CountDownLatch block = new CountDownLatch(0);

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so each provider instance starts with empty
		// tables.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE queue (guid TEXT, created_at INTEGER, state INTEGER, operation TEXT, data TEXT, extra TEXT)");
		db.execSQL("CREATE TABLE posts (_id INTEGER PRIMARY KEY, post_id INTEGER, likes INTEGER, dislikes INTEGER, is_liked INTEGER)");
		queueStates.clear();
		return true;
	}

	private static String table(Uri uri) {
		final String path = uri.getPath();
		// Matching is by prefix, so /offline/queue and /offline/queue/<guid> both map to queue.
		if (path.startsWith("/offline/queue")) {
			return "queue";
		}
		if (path.startsWith("/stream/posts")) {
			return "posts";
		}
		throw new IllegalArgumentException("Unknown URL " + uri);
	}

	/** the selection plus the key in the last path segment, if any */
	private static String where(Uri uri, String selection) {
		final List<String> segments = uri.getPathSegments();
		// A path such as /offline/queue has two segments and keeps the selection as given, while
		// /offline/queue/abc adds guid = 'abc'.
		if (segments.size() < 3) {
			return selection;
		}
		final String key = "queue".equals(table(uri)) ? "guid" : "_id";
		// The key is quoted as text; for posts, the integer affinity of _id makes '5' compare
		// equal to the stored row 5.
		final String byKey = key + " = '" + segments.get(2) + "'";
		// The caller's selection is put in parentheses so that an OR inside it cannot escape the
		// key condition.
		return selection == null ? byKey : "(" + selection + ") AND " + byKey;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getPath().startsWith("/block")) {
			try {
				block.await();
			} catch (InterruptedException e) {
				// An interrupt ends the wait early; the flag is restored and the query still
				// returns the same one-row cursor.
				Thread.currentThread().interrupt();
			}
			return db.rawQuery("SELECT 1", null);
		}
		return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Returns the URI with the new rowid appended; db.insert gives -1 when it fails, and that
		// value becomes the last segment.
		return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if ("queue".equals(table(uri))) {
			// The state is logged before the update runs and even when no row matches; values
			// without a state column add null.
			queueStates.add(values.getAsInteger("state"));
		}
		return db.update(table(uri), values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
