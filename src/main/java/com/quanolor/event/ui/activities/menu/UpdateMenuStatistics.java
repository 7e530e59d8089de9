/*
 * Background task that recomputes the side menu's counters from the content provider, saves them
 * to Storage, then calls the listener on the main thread. The listener receives no values and must
 * read the saved counts back itself, as MenuView's setMenuCounters does.
 */
package com.quanolor.event.ui.activities.menu;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.network.commands.util.PosterUtils;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;

public class UpdateMenuStatistics extends AsyncTask<Void, Void, Void> {
    protected static final GlomperLogger log = GlomperLogger.getLogger();

    /**
     * The application context is kept, so the running task does not hold on to the activity it was
     * started from.
     */
    private Context context;
    private UpdateStatisticListener listener;

    public UpdateMenuStatistics(Context _context, UpdateStatisticListener _listener) {
        context = _context.getApplicationContext();
        listener = _listener;
    }

    public interface UpdateStatisticListener {
        public void setMenuCounters();
    }

    /**
     * The first query's first row gives today's event count in column 0 and the favourite count in
     * column 1, filtered by the nearby-events selection; the second gives the new-post count in
     * column 0. An empty cursor saves zero for that value.
     */
    @Override
    protected Void doInBackground(Void... params) {
        if (context != null) {
            Cursor stat = context.getContentResolver().query(
                    GlomperStore.contentUri("event_dates_statistic"),
                    null,
                    PosterUtils.getEventsNearbySelection(context),
                    null,
                    null);

            int count = 0;
            int favCount = 0;

            if (stat.moveToFirst()) {
                count = stat.getInt(0);
                favCount = stat.getInt(1);
            }
            stat.close();

            Storage.saveTodayEventsCount(context, count);
            Storage.saveTodayFavEventsCount(context, favCount);

            stat = context.getContentResolver().query(
                    GlomperStore.contentUri("user_visit_history_subscription"),
                    null, null,
                    null, null);


            count = 0;

            if (stat.moveToFirst()) {
                count = stat.getInt(0);
            }
            stat.close();

            Storage.saveNewPostCount(context, count);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (listener != null) {
            listener.setMenuCounters();
        }
    }
}
