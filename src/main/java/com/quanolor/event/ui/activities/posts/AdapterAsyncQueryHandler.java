/*
 * Runs content-provider queries in the background and sends each finished cursor on according to
 * the token the query was started with. The category and kind tokens collect the distinct column
 * values into a local list that starts with 0, then close the cursor. The users token closes the
 * cursor and logs an error. Any other token, including SET_OF_EVENTS, which has no case of its
 * own, passes the cursor to the cookie. The cookie given to startQuery therefore decides who ends
 * up holding the cursor.
 */
package com.quanolor.event.ui.activities.posts;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.widget.CursorAdapter;

import com.quanolor.event.GlomperLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for loading event catalogs with cursor
 * 
 */
public class AdapterAsyncQueryHandler extends AsyncQueryHandler {

    private static final GlomperLogger log = GlomperLogger.getLogger();

    /**
     * These values are the tokens passed to startQuery and switched on in onQueryComplete.
     */
    public static final int SET_OF_CATEGORIES = 1;
    public static final int SET_OF_KINDS = 2;
    public static final int SET_OF_USERS = 3;
    public static final int SET_OF_EVENTS = 4;

    public AdapterAsyncQueryHandler(Activity activity) {
        super(activity.getContentResolver());
        parent = activity;
    }

    /**
     * The activity is kept so that the default path can move cursor management from the adapter's
     * old cursor to the new one.
     */
    private final Activity parent;

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        switch (token) {
        case SET_OF_CATEGORIES:
            executeSetOfCategories(cookie, cursor);
            break;
        case SET_OF_KINDS:
            executeSetOfKinds(cookie, cursor);
            break;
        case SET_OF_USERS:
            executeSetOfUsers(cookie, cursor);
            break;
        default:
            executeDefault(cookie, cursor);
        }
    }

    private void executeSetOfKinds(Object cookie, Cursor cursor) {
        final List<Integer> kinds = new ArrayList<Integer>();
        // Seeding 0 means the list always starts with 0, even for a null or empty cursor. The
        // contains check drops repeats, so kinds 3, 3, 5 give [0, 3, 5].
        kinds.add(0);
        if (cursor != null && cursor.moveToFirst()) {
            final int kindIdx = cursor.getColumnIndex("kind");
            do {
                final int data = cursor.getInt(kindIdx);
                if (!kinds.contains(data)) {
                    kinds.add(data);
                }
            } while (cursor.moveToNext());
        }

        // A query can complete with a null cursor, so the close is guarded.
        if (cursor != null)
            cursor.close();
    }

    private void executeDefault(Object cookie, Cursor cursor) {
        if (cookie instanceof CursorAdapter) {
            // The adapter closes the cursor it replaces, so the activity must not requery it on
            // restart.
            parent.stopManagingCursor(((CursorAdapter) cookie).getCursor());
            // The new cursor is put under the activity's management before the adapter switches to
            // it.
            parent.startManagingCursor(cursor);
            ((CursorAdapter) cookie).changeCursor(cursor);
        } else if (cookie instanceof LoaderCallBack) {
            ((LoaderCallBack) cookie).onCursorLoaded(cursor);
        } else {
            // With no usable receiver the cursor is closed here so it does not stay open. The log
            // shows the cookie and its class, or "null".
            cursor.close();
            log.e("Class %s (%s) is not an instance of CursorAdapter", cookie, cookie != null ? cookie.getClass() : "null");
        }
    }

    private void executeSetOfCategories(Object cookie, Cursor cursor) {
        final List<Integer> ids = new ArrayList<Integer>();
        ids.add(0);
        if (cursor != null && cursor.moveToFirst()) {
            final int category = cursor.getColumnIndex("_category_id");
            do {
                final int data = cursor.getInt(category);
                if (!ids.contains(data)) {
                    ids.add(data);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();
    }

    private void executeSetOfUsers(Object cookie, Cursor cursor) {
        // The cursor is closed without being used.
        cursor.close();
        log.e("Class %s (%s) is not an instance of UserListFragment", cookie, cookie != null ? cookie.getClass() : "null");
    }

    /**
     * A cookie implementing this receives the raw cursor, and this handler does not close it on
     * that path.
     */
    public interface LoaderCallBack {
        void onCursorLoaded(Cursor cursor);
    }
}
