package com.quanolor.event.ui.activities.notification;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.StreamAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.streams.StreamManager;

import java.util.Calendar;

/**
 * Hosts the notification list. It records when notifications were last viewed and tidies the local
 * table on create and on pause.
 */
public class NotificationListActivity extends BaseActivity implements StreamFragmentownerDelegate {

    private StreamAsyncQueryHandler loader;

    private StreamManager streamManager;

    private class NotificationActions extends AsyncQueryHandler {

        public NotificationActions(ContentResolver cr) {
            super(cr);
        }

        /**
         * Passes no selection, so every notification row is marked as shown.
         */
        public void markShown() {
            ContentValues v = new ContentValues();
            v.put("is_shown", 1);
            startUpdate(0, null, GlomperStore.contentUri("notification/notification"), v, null, null);
        }

        /**
         * Deletes only rows older than seven days that have been shown. Rows that were never shown
         * are kept whatever their age.
         */
        public void removeOld() {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, -7);
            startDelete(0, null, GlomperStore.contentUri("notification/notification"), "created_at < ? and "
                    + "is_shown = 1", new String[] { String.valueOf(c.getTimeInMillis()) });
        }

    }

    private NotificationActions actions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loader = new StreamAsyncQueryHandler(getContentResolver());
        streamManager = new StreamManager(this);
        actions = new NotificationActions(getContentResolver());
        resetShowTime();
    }

    @Override
    protected boolean isShowMenuButton() {
        return true;
    }

    @Override
    protected void onPause() {
        streamManager.onActivityPause();
        resetShowTime();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        streamManager.onActivityResume();
    }

    @Override
    public MenuEnum getCurrentMenuItem() {
        return MenuEnum.NOTIFICATIONS;
    }

    @Override
    protected Fragment createPageFragment() {
        return NotifcationListFragment.start();
    }

    @Override
    public StreamAsyncQueryHandler getStreamLoader() {
        return loader;
    }

    @Override
    public StreamManager getStreamManager() {
        return streamManager;
    }

    /**
     * removeOld is called before markShown so it still sees unread older rows as unshown. If
     * markShown ran first, those rows would be flagged as shown and removed unseen. Both are asynchronous,
     * so this relies on AsyncQueryHandler processing them in order on its one worker.
     */
    private void resetShowTime() {
        Storage.saveNotificationTime(this);
        actions.removeOld();
        actions.markShown();
    }

}
