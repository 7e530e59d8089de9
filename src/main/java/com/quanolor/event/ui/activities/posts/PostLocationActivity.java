/*
 * Shows nearby places and events from a content provider, lets the user narrow them by name or run
 * a remote search, and returns the tapped row as the activity result. onResume reads the optional
 * status extras, starts an async load through PlacesLoader and attaches a FilterTextWatcher. Each
 * edit updates searchText and re-runs PlaceNameFilter, which queries again with the current
 * selection. The IME search action detaches the watcher and runs GetPlacesNearbyCommand; its
 * result reloads the list and attaches the watcher again. PlacesCursroWrapper puts a row for the
 * typed text ahead of the LocationsAdapter rows, and a tap packs that row's id, name and
 * coordinates into the result Intent.
 */
package com.quanolor.event.ui.activities.posts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.network.commands.places.GetPlacesNearbyCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.utils.AbstractListActivity;
import com.quanolor.event.utils.adapter.TextWatcherAdapter;

import java.util.Locale;

public class PostLocationActivity extends AbstractListActivity {

    public static final String PLACE_EXTRA = "place";
    public static final String PLACE_EXTRA_NAME = "place_name";
    public static final String PLACE_RADIUS = "radius";
    public static final String PLACE_LANGITUDE = "langitude";
    public static final String PLACE_LONGITUDE = "longitude";
    public static final String LAST_FILTER = "last_filter";

    /**
     * Marker of -1 meaning "no status was passed in", compared against statusIndex in sendResult;
     * CURR_LOCATION_ID takes the same value.
     */
    private static int DEFAULT_VALUE = -1;
    public static final long CURR_LOCATION_ID = DEFAULT_VALUE;


    private int statusIndex = DEFAULT_VALUE;
    private int lastFilter;
    private String statusAction;
    private double myLat;
    private double myLon;
    private FilterTextWatcher filterTextWatcher;
    private Locale locale;
    private String peopleHereFormat;
    /**
     * Trimmed text from the watcher, and null until the first edit. It chooses the query
     * selection, adds or removes the leading typed-text row and picks the empty-list message.
     */
    private String searchText;

    private final TextView.OnEditorActionListener onSearchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Stays false for other IME actions and for empty text, so the keyboard keeps its
            // default handling in those cases.
            boolean done = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // An empty string only reloads the local list; it does not contact the server.
                if ("".equals(searchText)) {
                    new PlacesLoader().loadPlaces();
                } else {
                    log.d("PostLocationActivity.removeTextChangedListener(%s)", filterTextWatcher);
                    // The watcher is detached while the remote search runs so edits made meanwhile
                    // do not re-filter; the command's receiver in startSearch attaches it again.
                    searchEditText.removeTextChangedListener(filterTextWatcher);
                    hideKeyboard(v);
                    startSearch(searchText);
                    done = true;
                }
            }
            return done;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once per creation; getSelection uses them for the nearby clause and bindView uses
        // them for the distance label.
        myLat = Storage.getMyLat(this);
        myLon = Storage.getMyLon(this);
        peopleHereFormat = getString(R.string.post_location_there_are);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setOnEditorActionListener(onSearchActionListener);
    }

    @Override
    protected int getListTitle() {
        return R.string.select_location_title;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume so the miles-or-kilometres choice in getDistance follows the
        // current system locale; it must be set before rows are bound.
        locale = Locale.getDefault();
        Intent intent = getIntent();
        // Status extras are only read when present, so statusIndex keeps -1 otherwise and
        // sendResult leaves them out.
        if (intent != null && intent.hasExtra("status")) {
            statusIndex = intent.getIntExtra("status", 0);
            statusAction = intent.getStringExtra("status_text");
        }
        new PlacesLoader().loadPlaces();

        // A fresh watcher is made on each resume and onPause removes it, which keeps the resume
        // and pause calls paired.
        filterTextWatcher = new FilterTextWatcher();
        log.d("PostLocationActivity.addTextChangedListener(%s)", filterTextWatcher);
        searchEditText.addTextChangedListener(filterTextWatcher);
    }

    private Uri getContentUri() {
        return GlomperStore.contentUri("places/events_and_places");
    }

    @Override
    public PlacesCursroWrapper getAdapter() {
        return (PlacesCursroWrapper) super.getAdapter();
    }

    /**
     * Runs the name filter, then moves activity cursor management from the cursor captured before
     * filtering to the one now held by the adapter.
     */
    public void filterList(CharSequence value) {
        final PlacesCursroWrapper adapter = getAdapter();
        final Cursor oldCursor = adapter.getCursor();
        adapter.getFilter().filter(value, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                setProgress(false);
                if (getAdapter().getCount() == 0) {
                    setupEmptyMessage(!TextUtils.isEmpty(searchText) ? String.format(getString(R.string.picker_location_no_search_result), searchText) : getString(R.string.picker_location_no_places));
                }
                // Management stops before the old cursor is closed, so the activity no longer
                // tracks a cursor that is about to be closed.
                stopManagingCursor(oldCursor);
                Cursor newCursor = adapter.getCursor();
                startManagingCursor(newCursor);
                // publishResults and changeCursor may already have closed it, hence the isClosed
                // check before closing.
                if (oldCursor != null && !oldCursor.isClosed()) {
                    oldCursor.close();
                }
            }
        });
    }


    @Override
    protected void onPause() {
        log.d("PostLocationActivity.removeTextChangedListener(%s)", filterTextWatcher);
        searchEditText.removeTextChangedListener(filterTextWatcher);
        super.onPause();
    }


    @Override
    protected ListAdapter createAdapter() {
        return new PlacesCursroWrapper();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        sendResult(view);
    }

    /**
     * Reads everything from the Holder in the tapped view. The typed-text row never sets the label
     * tag or coordinates, so it returns place id 0 and coordinates of 0.
     */
    private void sendResult(View view) {
        Intent intent = new Intent();
        Holder holder = (Holder) view.getTag();
        long placeId = 0;
        if (holder.label.getTag() != null) {
            placeId = ((Long) holder.label.getTag()).longValue();
        }
        String placeName = (String) (holder.label.getText());
        log.d("placeId", placeId);
        intent.putExtra(PLACE_EXTRA, placeId);
        intent.putExtra(PLACE_EXTRA_NAME, placeName);
        intent.putExtra(PLACE_LANGITUDE, holder.lat);
        intent.putExtra(PLACE_LONGITUDE, holder.lon);
        // Status and its text are echoed back only when the caller supplied them.
        if (DEFAULT_VALUE != statusIndex) {
            intent.putExtra("status", statusIndex);
            intent.putExtra("status_text", statusAction);
        }
        intent.putExtra(LAST_FILTER, lastFilter);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Shows progress and starts the remote places command. The Handler is created on the calling
     * thread, so onReceiveResult runs there. The result code is not checked: the list is reloaded
     * and the watcher attached again in every case.
     */
    public void startSearch(String searchText) {
        log.d("startSearch: %s", searchText);
        setProgress(true);
        new GetPlacesNearbyCommand(searchText, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                new PlacesLoader().loadPlaces();
                log.d("PostLocationActivity.addTextChangedListener(%s)", filterTextWatcher);
                searchEditText.addTextChangedListener(filterTextWatcher);
            }
        }).start(this);
    }

    /**
     * With search text, only the name clause is used, so results are not limited by distance.
     * Without it, rows must lie within NEARBY_DISTANCE of the cached coordinates.
     */
    private String getSelection() {
        return !TextUtils.isEmpty(searchText) ? PlacesFilterHelper.getFilterSelection("name", searchText) :
                new StringBuilder(String.valueOf(ProviderHelper.getNearbyPointSelection(myLat, myLon, EventsApplication.NEARBY_DISTANCE))).
                        append(TextUtils.isEmpty(searchText) ? "" : " and " + PlacesFilterHelper.getFilterSelection("name", searchText)).toString();
    }

    /**
     * Async query handler that fills the list. A new instance is made for each load and reports
     * back through onQueryComplete.
     */
    private class PlacesLoader extends QuickAsyncQueryHandler {

        public PlacesLoader() {
            super(getContentResolver());
        }

        public void loadPlaces() {
            // Token 0, no cookie, no projection (all columns) and no sort order.
            startQuery(0, null, getContentUri(), null, getSelection(), null, null);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            setProgress(false);
            // The wrapper passes the cursor to LocationsAdapter, whose changeCursor closes the
            // previous one, re-reads column indexes and refreshes both adapters.
            getAdapter().changeCursor(cursor);
            if (getAdapter().getCount() == 0) {
                setupEmptyMessage(!TextUtils.isEmpty(searchText) ? String.format(getString(R.string.picker_location_no_search_result), searchText) : getString(R.string.picker_location_no_places));
            }
        }
    }

    /**
     * Adapter seen by the list. When searchText is non-empty it adds a synthetic row at position 0
     * and shifts every other position down by one. Example: 3 cursor rows and text "cafe" give a
     * count of 4, position 0 shows "cafe" and position 2 maps to cursor row 1.
     */
    private class PlacesCursroWrapper extends BaseAdapter {

        private CursorAdapter adapter;

        public PlacesCursroWrapper() {
            adapter = new LocationsAdapter(PostLocationActivity.this, this);
        }

        public void changeCursor(Cursor cursor) {
            adapter.changeCursor(cursor);
            notifyDataSetChanged();
        }

        public Filter getFilter() {
            return adapter.getFilter();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the typed-text row (type 0) and cursor rows (type 1) from being
            // recycled into each other, since only the first hides the distance view.
            return 2;
        }

        public Cursor getCursor() {
            return adapter.getCursor();
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 && !TextUtils.isEmpty(searchText) ? 0 : 1;
        }

        @Override
        public int getCount() {
            return TextUtils.isEmpty(searchText) ? adapter.getCount() : adapter.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 && !TextUtils.isEmpty(searchText) ? searchText : adapter.getItem(getPos(position));
        }

        @Override
        public long getItemId(int position) {
            // The synthetic row reports id 0; all other ids come from the cursor's _ID column.
            return position == 0 && !TextUtils.isEmpty(searchText) ? 0 : adapter.getItemId(getPos(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View base = null;
            if (position == 0 && !TextUtils.isEmpty(searchText)) {
                if (convertView == null) {
                    convertView = createRow(PostLocationActivity.this);
                }
                Holder holder = (Holder) convertView.getTag();
                holder.label.setText(searchText);
                holder.peoples.setText(getString(R.string.tap_to_use_as_location));
                holder.destination.setVisibility(View.GONE);
                base = convertView;
            } else {
                base = adapter.getView(getPos(position), convertView, parent);
            }
            return base;
        }

        /**
         * Converts a list position to a cursor position by removing the synthetic row's offset
         * when search text is present.
         */
        private int getPos(int position) {
            return !TextUtils.isEmpty(searchText) ? position - 1 : position;
        }
    }

    /**
     * Binds cursor rows into rows made by createRow. Column indexes are cached by findColumns
     * whenever the cursor changes, and bindView reads through them.
     */
    private class LocationsAdapter extends CursorAdapter {

        private int idIdx;
        private int nameIdx;
        private int acceptedPeopleIdx;
        private int checkedPeopleIdx;
        private int createdDateIdx;
        private int startDateIdx;
        private int endDateIdx;
        private int isEventIdx;
        private int categoryIdx;
        private int latIdx;
        private int lonIdx;


        private PlaceNameFilter filter;
        private BaseAdapter parent;
        private PostLocationActivity activity;
        private String distanceFmtMeter;
        private String distanceFmtKiloMeter;
        private String distanceFmtMiles;
        private final static int MILE = 1609;
        private final static String US = "US";

        public LocationsAdapter(PostLocationActivity context, BaseAdapter parent) {
            // Starts with no cursor; columns are only found once a cursor arrives through
            // changeCursor.
            super(context, null);
            this.parent = parent;
            this.activity = context;
            distanceFmtMeter = activity.getString(R.string.meters_abr);
            distanceFmtKiloMeter = activity.getString(R.string.kilometers_abr);
            distanceFmtMiles = activity.getString(R.string.miles_abr);
        }

        /**
         * The list watches the wrapper, not this adapter, so content changes are forwarded to the
         * wrapper to redraw the list.
         */
        protected void onContentChanged() {
            super.onContentChanged();
            parent.notifyDataSetChanged();
        }

        public LocationsAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            findColumns(c);
        }

        public LocationsAdapter(Context context, Cursor c) {
            super(context, c);
            findColumns(c);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            findColumns(cursor);
            notifyDataSetChanged();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Looks up the _ID column by name on each call and moves the cursor to the position. It
         * returns -1 when there is no open cursor.
         */
        @Override
        public long getItemId(int position) {
            long itemId = -1;
            Cursor cursor = getCursor();
            if (cursor != null && !cursor.isClosed()) {
                cursor.moveToPosition(position);
                int idIndex = cursor.getColumnIndex(BaseColumns._ID);
                itemId = cursor.getLong(idIndex);
            }
            return itemId;
        }



        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // A value of 1 in _is_event marks an event; any other value is treated as a place.
            boolean isEvent = cursor.getInt(isEventIdx) == 1 ? true : false;
            Holder holder = (Holder) view.getTag();
            holder.label.setText(cursor.getString(nameIdx));
            // The id is parsed from its string form into a Long on the label tag, where sendResult
            // reads it back.
            holder.label.setTag(new Long(cursor.getString(idIdx)));
            // Stored as floats for the result Intent; the distance below is computed from the full
            // double values instead.
            holder.lat = cursor.getFloat(latIdx);
            holder.lon = cursor.getFloat(lonIdx);

            if (isEvent) {
                long createdAt = cursor.getLong(createdDateIdx);
                long startDate = cursor.getLong(startDateIdx);
                long endDate = cursor.getLong(endDateIdx);
                boolean isOld = Utils.isOld(endDate, createdAt);
                boolean isStarted = Utils.isStarted(startDate, endDate, createdAt);
                boolean willStart = Utils.isWillStarInHour(startDate, createdAt);
                // Events that have started, or that Utils says start within the hour, get the
                // active colour and icon level 1001; all other events get level 1000.
                if (!isStarted && !willStart) {
                    holder.label.setTextColor(getResources().getColor(R.color.picker_normal_text_color));
                    holder.icon.setImageLevel(1000);
                } else {
                    holder.label.setTextColor(getResources().getColor(R.color.picker_activer_text_color));
                    holder.icon.setImageLevel(1001);
                }
                setPeoplesCount(cursor, holder, true, isStarted, isOld);
            } else {
                holder.label.setTextColor(getResources().getColor(R.color.picker_normal_text_color));
                setPeoplesCount(cursor, holder, false, false, false);
                // For places the category value is used directly as the icon drawable's level.
                holder.icon.setImageLevel(cursor.getInt(categoryIdx));
            }

            // Utils.getDistance returns an int that getDistance(int) treats as metres, with -1
            // meaning no distance.
            setDistance(holder.destination, Utils.getDistance(myLat, myLon, cursor.getDouble(latIdx), cursor.getDouble(lonIdx)));

        }

        /**
         * Accepted users are counted when isEvent is set, or when neither isStarted nor isOld is
         * set; otherwise checked-in users are counted. A count of zero hides the label.
         */
        private void setPeoplesCount(Cursor cursor, Holder holder, boolean isEvent, boolean isStarted, boolean isOld) {
            int count;
            if (isEvent) {
                count = cursor.getInt(acceptedPeopleIdx);
            } else {
                if (isStarted || isOld) {
                    count = cursor.getInt(checkedPeopleIdx);
                } else {
                    count = cursor.getInt(acceptedPeopleIdx);
                }
            }
            if (count != 0) {
                holder.peoples.setText(String.format(peopleHereFormat, count));
                holder.peoples.setVisibility(View.VISIBLE);
            } else {
                holder.peoples.setVisibility(View.GONE);
            }
        }


        private void setDistance(TextView destination, int distance) {
            destination.setText(getDistance(distance));
        }

        /**
         * The US locale switches to miles above 1609 m; other locales switch to kilometres from
         * 1000 m. Integer division truncates, so 2500 gives 1 mile in the US and 2 km elsewhere,
         * while 999 stays in metres everywhere.
         */
        private String getDistance(int distance) {
            if (-1 == distance) {
                return "";
            }
            String country = activity.locale.getCountry();
            String distanceStr;
            if (US.equals(country)) {
                if (distance <= MILE) {
                    distanceStr = String.format(distanceFmtMeter, distance);
                } else {

                    // Whole miles only; 3200 / 1609 gives 1.
                    distanceStr = String.format(distanceFmtMiles, distance / MILE);
                }
            } else {
                if (distance < 1000) {
                    distanceStr = String.format(distanceFmtMeter, distance);
                } else {
                    distanceStr = String.format(distanceFmtKiloMeter, distance / 1000);
                }
            }

            return distanceStr;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return createRow(context);
        }

        /**
         * Created lazily and reused, so later filter requests go through the same Filter instance.
         */
        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new PlaceNameFilter();
            }
            return filter;
        }

        /**
         * A null cursor leaves the previous indexes in place; a column missing from the cursor
         * gets index -1.
         */
        private void findColumns(Cursor cursor) {
            if (cursor != null) {
                idIdx = cursor.getColumnIndex(BaseColumns._ID);
                nameIdx = cursor.getColumnIndex("_name");
                acceptedPeopleIdx = cursor.getColumnIndex("_accepted_user_count");
                checkedPeopleIdx = cursor.getColumnIndex("_checked_user_count");
                startDateIdx = cursor.getColumnIndex("_start_date");
                endDateIdx = cursor.getColumnIndex("_end_date");
                createdDateIdx = cursor.getColumnIndex("_created_date");
                isEventIdx = cursor.getColumnIndex("_is_event");
                categoryIdx = cursor.getColumnIndex("_category");
                latIdx = cursor.getColumnIndex("latitude");
                lonIdx = cursor.getColumnIndex("longitude");
            }

        }

    }

    /**
     * Ignores the constraint and builds the query from the activity's searchText through
     * getSelection, which the watcher sets before calling filterList.
     */
    private class PlaceNameFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // performFiltering runs on the Filter's worker thread, so this synchronous query stays
            // off the UI thread.
            Cursor cursor = getContentResolver().query(getContentUri(), null, getSelection(), null, null);
            startManagingCursor(cursor);
            filterResults.count = cursor.getCount();
            filterResults.values = cursor;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // Runs on the UI thread: the old cursor is released from management and closed before
            // the new one is installed.
            Cursor oldCursor = getAdapter().getCursor();
            if (oldCursor != null) {
                stopManagingCursor(oldCursor);
                if (!oldCursor.isClosed()) {
                    oldCursor.close();
                }
            }
            Cursor cursor = (Cursor) filterResults.values;
            getAdapter().changeCursor(cursor);
        }

    }


    /**
     * Inflates a row with no parent and stores a Holder in its tag. Both the typed-text row and
     * cursor rows are built here, so sendResult can read the tag of any tapped row.
     */
    private View createRow(Context context) {
        View row = LayoutInflater.from(context).inflate(R.layout.post_location_row, null, false);
        Holder holder = new Holder((TextView) row.findViewById(R.id.explore_name), (ImageView) row.findViewById(R.id.explore_row_icon), (TextView) row.findViewById(R.id.explore_people_here), (TextView) row.findViewById(R.id.explore_destination));
        row.setTag(holder);
        return row;
    }

    /**
     * View references plus the row's coordinates, kept in the row's tag so rebinding skips
     * findViewById and sendResult can read the values back.
     */
    static class Holder {

        private float lat;
        private float lon;
        private final TextView label;
        private final ImageView icon;
        private final TextView peoples;
        private final TextView destination;

        public Holder(TextView label, ImageView icon, TextView peoples, TextView destination) {
            this.label = label;
            this.icon = icon;
            this.peoples = peoples;
            this.destination = destination;
        }
    }

    /**
     * Refilters only when the trimmed text really changes; "cafe" to "cafe " trims to the same
     * string, so no new query runs.
     */
    public class FilterTextWatcher extends TextWatcherAdapter {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            log.d("PostLocationActivity.onTextChanged(%s): searchText=%s", s, searchText);
            String searchText = s.toString().trim();
            // searchText starts as null, so the first edit always differs and triggers a filter.
            if (!searchText.equals(PostLocationActivity.this.searchText)) {
                PostLocationActivity.this.searchText = searchText;
                filterList(s);
            }
        }
    }
}
