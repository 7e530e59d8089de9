/*
 * Writes two typed values through the storage provider's data/all path, then reads each back
 * through a typed path made of a type constant and a key. The value comes back in column 0 of a
 * single row. A key that was never stored returns an empty cursor.
 */
package com.quanolor.event.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage authority, as the manifest registers it, keeps typed values in the preferences. */
@RunWith(RobolectricTestRunner.class)
public class StorageProviderTest {

	@Test
	public void insertedValueComesBackFromQuery() {
		final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		final Uri base = Uri.parse("content://com.quanolor.freetime.storage");
		final ContentValues values = new ContentValues();
		// A Long and a String in one insert; each is read back with the type constant that matches
		// how it was put.
		values.put("user_id", 42L);
		values.put("name", "Ann");
		resolver.insert(Uri.withAppendedPath(base, "data/all"), values);

		Cursor c = resolver.query(Uri.withAppendedPath(base, StorageProvider.LONG_TYPE + "/user_id"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(42L, c.getLong(0));
		c = resolver.query(Uri.withAppendedPath(base, StorageProvider.STRING_TYPE + "/name"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Ann", c.getString(0));
		c = resolver.query(Uri.withAppendedPath(base, StorageProvider.STRING_TYPE + "/missing"), null, null, null, null);
		// The missing key gives no row, so moveToFirst returns false.
		assertFalse(c.moveToFirst());
	}
}
