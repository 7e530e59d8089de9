/*
 * Shows a stream of plans as a list or a map, narrowed by picked day, plan kinds, audience mode
 * and location, with a date strip that shows per-day plan counts. Arguments built by create are
 * read back in initSubArguments, and onActivityCreated wires views, buttons and the strip before
 * asking the owning activity's stream manager to refresh. Two asynchronous queries run side by
 * side: loadContent fetches the rows, and loadEventsCount fetches per-day counts through
 * EventsCountLoader into setEventsCount. Shared fields such as filterMode, kinds, date, location,
 * radius and isFavorite feed both SQL selections, so the list and the strip stay in step only if
 * both loaders are rerun after one of them changes. A content observer, registered only between
 * onResume and onPause, reloads the counts whenever the stream view changes.
 */
package com.quanolor.freetime.plans;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.Utils;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.store.ProviderHelper.PeopleFilter;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.filter.FilterActivity;
import com.quanolor.event.ui.activities.map.BaseMapActivity;
import com.quanolor.event.ui.activities.story.StoryFilterActivity;
import com.quanolor.event.ui.activities.story.StoryFilterActivity.FilterMode;
import com.quanolor.event.ui.activities.streams.AbsAutoRefreshListMapFragment;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.ui.activities.streams.StreamFilterUtils;
import com.quanolor.event.ui.activities.streams.StreamFilters;
import com.quanolor.event.ui.activities.streams.StreamFilters.Filter;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.adapters.EventTypeStripAdapter;
import com.quanolor.event.ui.adapters.StripAdapter;
import com.quanolor.event.ui.adapters.StripAdapter.DateInfo;
import com.quanolor.event.ui.controls.BaseStrip;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.ui.controls.TimeStrip;
import com.quanolor.freetime.PlansAdapter;
import com.quanolor.freetime.R;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Fragment containing a stream of plans.
 * 
 */
public class PlansListFragment extends AbsAutoRefreshListMapFragment implements BaseStrip.StripItemSelectedListener,
        OnClickListener, CreatePanelView.CreatePanelSupportedFragment {
    /**
     * Request code used both for the kinds/mode filter screen and for FilterActivity, so both
     * results come back under the same code.
     */
    public static final int FILTER_DATA_REQUESR = 2;

    private static final GlomperLogger log = GlomperLogger.getLogger();

    /**
     * Token for the count query, used to cancel a pending count query before a new one starts.
     */
    private static final int TOKEN_QUERY = 1;

    /**
     * Bundle keys written by create and read back in initSubArguments; the key strings must match
     * on both sides.
     */
    protected static final String ARG_CITY_NAME_STRING = "EventsListFragment.ARG_CITY_NAME_STRING";

    protected static final String ARG_RADIUS_INT = "EventsListFragment.ARG_RADIUS_INT";

    protected static final String ARG_LOCATION = "EventsListFragment.ARG_LOCAITON";

    protected static final String ARG_DATE = "EventsListFragment.ARG_DATE";

    private String cityName;

    private int radius;
    private Location location;

    private Calendar currentDate;

    private TimeStrip dateStrip;

    private StripAdapter dateStripAdapter;

    private CreatePanelView createPanelView;

    private boolean isFriendsOnly;

    private EventTypeStripAdapter typeStripAdapter;
    /**
     * Selected plan kinds; an empty set or a set as large as allKindsSize means no restriction on
     * kind.
     */
    private HashSet<Integer> kinds = new HashSet<Integer>();

    /**
     * event date
     */
    private Date date;

    private StoryFilterActivity.FilterMode filterMode = FilterMode.ALL;

    private TextView eventsFilterTitle;

    private ActivityManager activityManager;

    private EventsCountLoader loader;

    /**
     * Set in onCreate to the length of the kinds resource array plus one, and compared in
     * isKindsEmpty.
     */
    private int allKindsSize = 0;

    /**
     * Set when the search location changes and cleared when a day is picked; setEventsCount
     * reloads the map rows only while it is set.
     */
    private volatile boolean needMapUpdate;
    private final Handler handler = new Handler();
    /**
     * Posts onChange on the main-thread handler, so the count query is restarted from the UI
     * thread.
     */
    private final ContentObserver eventsCountObserver = new ContentObserver(handler) {

        @Override
        public void onChange(boolean selfChange) {
            log.d("EventsListFragment: eventsCountObserver.onChange(): PostsView");
            loadEventsCount(); 
        }

    };
    
    /**
     * Builds the fragment with no preselected day, so currentDate stays null and no day is picked
     * on start.
     */
    public static PlansListFragment create(final String cityName, final int radius, final Location loc, final StreamMode mode) {
        return create(cityName, radius, loc, mode, null);
    }

    /**
     * Always marks the fragment as a group stream and stores the mode by enum name; date may be
     * null and is then stored as null.
     */
    public static PlansListFragment create(final String cityName, final int radius, final Location loc, final StreamMode mode, final Calendar date) {
        PlansListFragment fragment = new PlansListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FEED_MODE_ENUM, mode.name());
        args.putBoolean(ARG_IS_GROUP_BOOL, true);
        args.putString(PlansListFragment.ARG_CITY_NAME_STRING, cityName);
        args.putInt(PlansListFragment.ARG_RADIUS_INT, radius);
        args.putParcelable(PlansListFragment.ARG_LOCATION, loc);
        args.putSerializable(PlansListFragment.ARG_DATE, date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void prepareFilters(String filtersStr) {
        // Filters are kept only when they are not exactly one EventsFilter; a lone EventsFilter
        // leaves this.filters as it was.
        final StreamFilters.Filter[] filters = StreamFilters.build(filtersStr);
        if (filters == null || filters.length != 1 || !StreamFilters.EventsFilter.class.equals(filters[0].getClass())) {
            if (filters != null) {
                for (final Filter f : filters) {
                    if (StreamFilters.NearPointFilter.class.equals(f.getClass())) {
                        // Takes the radius from the near-point filter, truncating the range to an
                        // int, e.g. 2.9 becomes 2.
                        radius = (int) ((StreamFilters.NearPointFilter) f).getRange();
                    }
                }
            }
            this.filters = filters;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        date = new Date();
        // With five kind ids in the array this gives 6, so isKindsEmpty treats a set of six kinds
        // as the full set.
        allKindsSize = getResources().getIntArray(R.array.filter_event_kinds_all_ids).length + 1;
    }

    @Override
    protected int getNoMoreText() {
        return R.string.no_more_plans;
    }

    @Override
    protected void loadContent() {
        // City mode: an events stream with filters and a city name queries the stream view
        // directly instead of deferring to the base class.
        if (filters != null && filters.length > 0 && getMode() == StreamMode.EVENTS && isCityFilter()) {
            setProgress(false, false);
            // Cancels a still-running query with token 16 so an older result cannot overwrite this
            // one.
            getStreamLoader().cancelOperation(16);

            setProgress(true);
            // Selection comes from getSelection, which drops the distance filter and appends the
            // day, audience and kind clauses.
            getStreamLoader().startQuery(16, this, GlomperStore.contentUri("stream/view"), null, getSelection(), getSelectionArgs(),
                    "posts.last_id DESC");
        } else {
            super.loadContent();
        }
    }

    @Override
    protected String getSelection() {
        if (filters != null && filters.length > 0 && getMode() == StreamMode.EVENTS && isCityFilter()) {
            // The city name replaces the near-point filter here, so distance filters are removed
            // before the SQL is built.
            final List<StreamFilters.Filter> ignoreDistance = new ArrayList<StreamFilters.Filter>();
            for (StreamFilters.Filter f : filters) {
                if (!StreamFilters.NearPointFilter.class.equals(f.getClass())) {
                    ignoreDistance.add(f);
                }
            }
            return new StringBuilder(String.valueOf(StreamFilters.getSelection(ignoreDistance))).append(getEventAdditionalSelection()).toString();
        } else {
            return super.getSelection();
        }
    }

    /**
     * Builds the selection for the per-day count query, which must match the list selection
     * closely enough for the strip counts to agree with the rows shown.
     */
    protected String getEventsCounSelection() {
        if (filters != null && filters.length > 0 && getMode() == StreamMode.EVENTS && isCityFilter()) {
            final List<StreamFilters.Filter> ignoreDistance = new ArrayList<StreamFilters.Filter>();
            for (StreamFilters.Filter f : filters) {
                if (!StreamFilters.NearPointFilter.class.equals(f.getClass())) {
                    ignoreDistance.add(f);
                }
            }
            return StreamFilters.getSelection(ignoreDistance);
        }
        // Without stream filters the selection is assembled from fragment state: location only in
        // nearby mode, the friends people filter only in friends mode, plans only, the chosen
        // kinds and the subscription flag for the mode.
        String res;
        if (filters != null && filters.length > 0) {
            res = StreamFilters.getSelection(filters);
        } else {
            final StringBuilder filter = new StringBuilder();
            filter.append(ProviderHelper.getEventCountSelection(
                    filterMode == FilterMode.NEARBY ? location : null, 
                    radius,
                    isFriendsOnly, isFavorite, filterMode == FilterMode.FRIENDS ? PeopleFilter.FRIENDS : PeopleFilter.ALL, false));
            ProviderHelper.add(filter, "posts.is_plan = 1");
            final StringBuilder poststatusFilter = new StringBuilder();
            if (!isKindsEmpty()) {
                // Adds a kind restriction only when some but not all kinds are chosen, e.g. kinds
                // {3, 5} gives "posts.kind in (...)" built from that set.
                poststatusFilter.append("posts").append(".").append("kind").append(" in (")
                    .append(ProviderHelper.setToString(kinds)).append(")");
            }
            
            ProviderHelper.add(filter, poststatusFilter.toString());
            
            // Nearby plans exclude subscriptions while subscription plans include only them; other
            // modes add no subscription clause.
            if (getMode() == StreamMode.NEARBY_PLANS) {
                ProviderHelper.add(filter, "posts._is_subscription = 0");
            } else if (getMode() == StreamMode.PLANS_SUBS) {
                ProviderHelper.add(filter, "posts._is_subscription = 1");

            }
            
            res = filter.toString();
        }
        return res;
    }

    @Override
    protected String getOrder() {
        // The user's own plan feed lists the latest start first; every other mode lists the
        // soonest first.
        return getMode() == StreamMode.USER_PLANS_FEED ? "posts.start_date desc" : "posts.start_date asc";
    }

    @Override
    protected String getEventAdditionalSelection() {
        // Each clause starts with " and ", so the result can be appended straight after an
        // existing selection, and an empty result adds nothing.
        final StringBuilder builder = new StringBuilder();
        if (isCalendarVisible()) {
            // With the calendar shown, only plans for the picked day match; date is truncated by
            // Utils.cutTime before the day selection is built.
            final long time = Utils.cutTime(date.getTime());
            builder.append(" and ").append(ProviderHelper.getEventSelectionByTime(time));
        } else if (getMode() == StreamMode.PLANS_SUBS || getMode() == StreamMode.FAV_PLANS || getMode() == StreamMode.NEARBY_PLANS) {
            // Without the calendar, subscription, favourite and nearby modes hide plans whose
            // end_date_only lies before today's truncated time.
            builder.append(" and ").append("posts").append(".").append("end_date_only").append(" >= ").append(Utils.cutTime(System.currentTimeMillis()));
        }

        if (isFriendsOnly || filterMode == FilterMode.FRIENDS) {
            builder.append(" and ").append("users_table.is_friend = 1 and users_table.register = 1 ");
        }

        if (isFavorite) {
            // Favourite mode leaves out plans whose event_my_status equals 2.
            builder.append(" and ").append("posts").append(".").append("event_my_status").append(" <> ").append(2);
        }
        
        if (filterMode == FilterMode.NEARBY) {
            // Uses the stored location, which may be null, with the current radius.
            builder.append(" and ").append(ProviderHelper.getNearbyPointSelectionWithNull(getSearchLocation(), radius));
        }
        
        if (!isKindsEmpty()) {
            builder.append(" and ").append("posts").append(".").append("kind").append(" in (")
                    .append(ProviderHelper.setToString(kinds)).append(")");
        }

        return builder.toString();
    }

    @Override
    protected String getEventQueryFragment() {
        // Returns a query fragment only in friends mode; other modes pass null.
        return filterMode != FilterMode.FRIENDS ? null : "frineds";
    }

    @Override
    protected boolean isListenScroll() {
        // Scroll listening is enabled only for the subscription plans stream.
        return getMode() == StreamMode.PLANS_SUBS;
    }

    @Override
    public BaseMapActivity getBaseActivity() {
        return (BaseMapActivity) getActivity();
    }

    @Override
    protected void initSubArguments(Bundle arguments) {
        super.initSubArguments(arguments);
        
        // Runs after the base class has read its arguments, so filters from the base may already
        // be set when their location is updated below.
        cityName = arguments.getString(PlansListFragment.ARG_CITY_NAME_STRING);
        radius = arguments.getInt(PlansListFragment.ARG_RADIUS_INT);
        location = arguments.getParcelable(PlansListFragment.ARG_LOCATION);

        // Null when the fragment was built by the four-argument create.
        currentDate = (Calendar)arguments.getSerializable(PlansListFragment.ARG_DATE);
        // Writes the argument location into the filters with a radius of 0.
        StreamFilterUtils.updateFilterLocation(filters, location, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Everything below needs the fragment's view, so it runs here rather than in onCreate.
        activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);

        getBaseActivity().initMenuButton();
        
        createPanelView = (CreatePanelView) getView().findViewById(R.id.create_panel_view);

        // Any filter mode chosen earlier is reset from the stream mode each time the activity is
        // created.
        filterMode = getMode() == StreamMode.NEARBY_PLANS ? FilterMode.NEARBY : FilterMode.ALL;
        isFavorite  = getMode() == StreamMode.FAV_PLANS || getMode() == StreamMode.FAV_STORIES || 
            isContainsFavFilter();
        final View v = getView().findViewById(R.id.screen_progress_block);
        getListView().setLoadingView(v);
        
        // Created here, before onStart calls loadEventsCount, which would fail on a null loader.
        loader = new EventsCountLoader();

        dateStrip = (TimeStrip) getView().findViewById(R.id.calendar_strip);

        // Lets the owning activity know which views scroll on their own; showList and showMap
        // repeat this when the map view is added or removed.
        getDelegate().setScrollableArea(dateStrip, createPanelView.getKindsPanel());

        dateStrip.setAdapter(dateStripAdapter = new StripAdapter(getActivity()));
        dateStrip.setStripItemSelectedListener(this);

        initButtons();
        updateFilterText();
        
        
        updateSearchCriteriaText(cityName);
        
        if (isFavorite) {
            ((TextView)getView().findViewById(R.id.title)).setText(R.string.menu_fav_plans);
        } else if (getMode() == StreamMode.NEARBY_PLANS) {
            ((TextView)getView().findViewById(R.id.title)).setText(R.string.menu_nearby);
        }
        
        View btnImfree = getView().findViewById(R.id.btn_free);
        btnImfree.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                CreatePlanActivity.start(getActivity(), 2000);
            }
        });

        // A preselected day from the arguments selects its item on the date strip.
        if (currentDate != null) {
            onPickDate(currentDate);
        }
        
        // Asks the owning activity's stream manager to refresh this fragment once the views are
        // ready.
        getDelegate().getStreamManager().refresh(this);
    }
    
    @Override
    protected void showList() {
        super.showList();
        getDelegate().setScrollableArea(dateStrip, createPanelView.getKindsPanel());
    }
    
    @Override
    protected void showMap() {
        super.showMap();
        getDelegate().setScrollableArea(dateStrip, createPanelView.getKindsPanel(), getMapView());
    }
    
    @Override
    public void onStart() {

        super.onStart();

        loadEventsCount();
    }

    /**
     * True whenever stream filters exist; updateLocation then ignores device location changes.
     */
    private boolean isUseFilter() {
        return filters != null && filters.length > 0;
    }

    
    private boolean isContainsFavFilter() {
        if (filters == null || filters.length == 0) {
            return false;
        }
        for (Filter f : filters) {
            if (StreamFilters.FavouritesFilter.class.equals(f.getClass())) {
                return true;
            }
        }
        return false;
    }

    private void updateSearchCriteriaText(String cityName) {
    }

    private void initButtons() {
        eventsFilterTitle = (TextView) getView().findViewById(R.id.events_filter_title);
        getView().findViewById(R.id.btn_filter).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Passes the current mode ordinal and kinds; the result is expected back through
                // setFilter, which takes the same ordinal.
                StoryFilterActivity.start(getActivity(), filterMode.ordinal(), kinds, 
                        FILTER_DATA_REQUESR, getMode() == StreamMode.NEARBY_PLANS);
            }
        });
        
        final ImageView btnCalendarMode = (ImageView) getView().findViewById(R.id.calendar_button);

        btnCalendarMode.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The calls before the visibility change read the old state, the calls after it
                // read the new one: showing the strip sets image level 1 and hides dates in rows.
                btnCalendarMode.setImageLevel(isCalendarVisible() ? 0 : 1);
                ((View) (dateStrip.getParent())).setVisibility(isCalendarVisible() ? View.GONE : View.VISIBLE);
                ((PlansAdapter) getAdapter()).setShowDate(!isCalendarVisible());
                if (isCalendarVisible()) {
                    Calendar now = Calendar.getInstance();
                    Utils.cutTime(now);
                    // Showing the strip jumps to today's item; the selection is expected to reload
                    // the list through onItemSelected.
                    dateStrip.setSelection(dateStripAdapter.getItemPosition(now));
                } else {
                    // Hiding the strip reloads right away so the day restriction is dropped from
                    // the selection.
                    loadContent();
                }
            }
        });

        final ImageView btnMap = (ImageView) getView().findViewById(R.id.bt_event_list_map_mode);
        final ImageView btnList = (ImageView) getView().findViewById(R.id.bt_event_list_list_mode);
        // Level 1 marks the active view mode; the list is active on start.
        btnList.setImageLevel(1);
        btnMap.setImageLevel(0);
        btnMap.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                btnList.setImageLevel(0);
                btnMap.setImageLevel(1);
                showMap();
            }

        });

        btnList.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                btnList.setImageLevel(1);
                btnMap.setImageLevel(0);
                showList();
            }

        });

    }

    /**
     * The calendar counts as visible when the strip's parent view is visible, and that state
     * drives both selections.
     */
    private boolean isCalendarVisible() {
        return ((View) (dateStrip.getParent())).getVisibility() == View.VISIBLE;
    }

    /**
     * Assumes the hosting activity implements StreamFragmentownerDelegate; any other host throws a
     * ClassCastException here.
     */
    protected StreamFragmentownerDelegate getDelegate() {
        return (StreamFragmentownerDelegate) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Observes only the exact stream view URI, not its descendants, and is paired with the
        // unregister in onPause.
        getActivity().getContentResolver().registerContentObserver(Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/view"), false, eventsCountObserver);

    }
    
    @Override
    public void onPause() {

        getActivity().getContentResolver().unregisterContentObserver(eventsCountObserver);

        super.onPause();

    }

    /**
     * show groups on the map
     */
    @Override
    public void onStreamsQueryComplete(Cursor c) {
        super.onStreamsQueryComplete(c);
        // A closed or null cursor skips the map update but still reaches updateEventsCount.
        if (c != null && !c.isClosed()) {
            publishCursor2Map(c, "users_table", "full_name", "posts", "event_name", "posts", 
                    "text", "at %s");
            // A new observer is registered on each cursor that arrives, updating counts and the
            // menu when the cursor's data changes.
            c.registerContentObserver(new ContentObserver(new Handler()) {

                @Override
                public void onChange(boolean selfChange) {
                    updateEventsCount();
                    if (getBaseActivity() != null) {
                        getBaseActivity().runMenuUpdater();
                    }
                }
            });
        }

        updateEventsCount();        
    }

    private void updateEventsCount() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_event_list_filter) {
            startFilterActivity();
        }
    }

    /**
     * Sends the current radius so the filter screen can start from it.
     */
    public void startFilterActivity() {
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        intent.putExtra("RADIUS_KEY", radius);
        startActivityForResult(intent, FILTER_DATA_REQUESR);
    }

    public void onPickDate(Calendar date) {
        // Selects the strip item whose position matches the given day.
        dateStrip.setSelection(dateStripAdapter.getItemPosition(date));
    }

    public Calendar getPickedDate() {
        return dateStrip.getAdapter().getDate(dateStrip.getSelectedItemPosition());
    }

    @Override
    public void onItemSelected(long data) {
        // A picked day clears any pending map reload left over from a location change.
        needMapUpdate = false;
        Calendar date = Calendar.getInstance();
        // The strip passes the day as milliseconds; both currentDate and date are refreshed from
        // it before the reload.
        date.setTimeInMillis(data);
        currentDate = date;
        this.date = date.getTime();
        dateStripAdapter.setSelected(dateStrip.getSelectedItemPosition());

        loadContent();
    }

    private Location getSearchLocation() {
        return location;
    }

    public void updateLocation(Location loc) {
        // Location updates are ignored while stream filters are in use.
        if (!isUseFilter()) {
            updateSearchCriteriaLocation(radius, loc, cityName);
        }
    }

    public void updateSearchCriteriaLocation(final int radius, final Location loc, String cityName) {
        // Favourite mode ignores location changes entirely.
        if (!isFavorite) {
            needMapUpdate = true;
            this.cityName = cityName;
            StreamFilterUtils.updateFilterLocation(filters, loc, radius);
            // No reload when the new location is null or equal to the old one and the radius is
            // unchanged, e.g. same location with radius 5 to 10 reloads, null with radius 5 to 5
            // does not.
            boolean needReload = (loc == null || Utils.isLocationsEqual(location, loc)) && this.radius == radius ? false : true;
            if (needReload && getActivity() != null) {
                resetMarkerOverlay();
                // Fields are updated before both loaders run, so the new location and radius reach
                // both selections.
                location = loc;
                this.radius = radius;
                
                loadEventsCount();
                loadContent();
                
                
                
                if (loc != null) {
                    // Converts degrees to integer microdegrees for GeoPoint, e.g. 51.5 becomes
                    // 51500000.
                    int lat = (int) (loc.getLatitude() * 1E6);
                    int lng = (int) (loc.getLongitude() * 1E6);
                    GeoPoint point = new GeoPoint(lat, lng);
                    animateMapTo(point);
                }             
                
                
                getManager().load(this);
            }
            updateSearchCriteriaText(cityName);
        }
    }

    private boolean isCityFilter() {
        // Any non-empty city name switches loadContent, getSelection and the count selection into
        // city mode.
        return !TextUtils.isEmpty(cityName);
    }

    @Override
    public String getFilter() {
        String filter;
        // Filters are serialized as JSON when present; otherwise a default events filter is built
        // from the search location.
        if (filters != null && filters.length > 0) {
            filter = StreamFilters.toJsonString(filters);
        } else { // default
            double lat = 0;
            double lon = 0;
            if (getSearchLocation() != null) {
                lat = getSearchLocation().getLatitude();
                lon = getSearchLocation().getLongitude();
            }
            // A location of exactly 0,0, or none at all, is treated as no location and yields the
            // events filter without coordinates.
            filter = lat == 0 && lon == 0 ? StreamFilterUtils.getEventsFilter() : StreamFilterUtils.getEventsFilter(lat, lon, radius);
        }
        return filter;
    }

    /**
     * Must be built while the fragment is attached, since it takes the activity's content
     * resolver; every result is forwarded to setEventsCount.
     */
    private class EventsCountLoader extends QuickAsyncQueryHandler {
        public EventsCountLoader() {
            super(getActivity().getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            setEventsCount(cursor);
        }
    }

    @Override
    public long getStreamId() {
        return -1;
    }

    private void loadEventsCount() {
        // Cancels a pending count query first so only the latest selection's counts reach the
        // strip.
        loader.cancelOperation(TOKEN_QUERY);
        loader.startQuery(TOKEN_QUERY, null, GlomperStore.contentUri("events_count_by_dates"), null, getEventsCounSelection(), null, null);
    }

    private void setEventsCount(Cursor cursor) {

        List<DateInfo> datePairs = new ArrayList<DateInfo>();
        // Each row holds the start time, the end time and a status; any status other than 2 counts
        // as active.
        while (cursor.moveToNext()) {
            final long startTime = cursor.getLong(0);
            final long endTime = cursor.getLong(1);
            final boolean isActive = cursor.getInt(2) != 2;
            datePairs.add(new DateInfo(startTime, endTime, isActive));
        }
        // The cursor is closed here after reading, so EventsCountLoader passes ownership of it to
        // this method.
        cursor.close();

        dateStripAdapter.setDateCountMap(datePairs);

        if (currentDate != null) {
            date = currentDate.getTime();
        }    
        // Completes a location change: updateSearchCriteriaLocation sets needMapUpdate, the count
        // query finishes, and the map rows are reloaded only if the map is shown.
        if (isMapShown() && needMapUpdate) {
            loadContent();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.calendar_plans_list;
    }
    
    @Override
    protected ScrollableAdapter creaetAdapter() {
        // The plans list is drawn without dividers.
        getListView().getListView().setDivider(null);
       final PlansAdapter adapter = new PlansAdapter(getActivity(), getImageBinder());
       // Every mode except the user's own feed merges old groups in the adapter.
       if (getMode() != StreamMode.USER_PLANS_FEED) {
           adapter.setMergeOldGroups(true);
       }
       return adapter;
    }

    @Override
    public boolean isCreatePanelOpened() {
        return createPanelView != null && createPanelView.isOpened();
    }

    @Override
    public void closeCreatePanel() {
        if (createPanelView != null) {
            createPanelView.close();
        }
    }

    /**
     * mode must be a valid FilterMode ordinal or values()[mode] throws; only the label is updated,
     * so the caller must reload content and counts itself.
     */
    public void setFilter(int mode, HashSet<Integer> kinds) {
        this.kinds.clear();
        if (kinds != null) {
            this.kinds.addAll(kinds);
        }
        
        this.filterMode = FilterMode.values()[mode];
        updateFilterText();
    }
    
    private boolean isKindsEmpty() {
        // A full set is treated like an empty one, so choosing every kind adds no kind clause.
        return kinds.isEmpty() || kinds.size() == allKindsSize;
    }

    private void updateFilterText() {
        // The label reads as the kinds part, a slash, then the audience part, e.g.
        // everything/public.
        final StringBuilder builder = new StringBuilder();
        if (isKindsEmpty()) {
            builder.append(getString(R.string.filter_everything));
        } else {
            builder.append(getString(R.string.filter_chosen));
        }
        
        builder.append("/");
        
        switch (filterMode) {
            case ALL:
            default:
                builder.append(getString(R.string.filter_public));
                break;
            case FRIENDS:
                builder.append(getString(R.string.filter_friends));
                break;
            case NEARBY:
                builder.append(getString(R.string.filter_nearby));
                break;
        }
        
        eventsFilterTitle.setText(builder.toString());
    }
    
    @Override
    public View[] getScrollabelsAres() {
        // Includes the map view only while the map is shown, matching the areas set in showMap and
        // showList.
        return isMapShown() ? new View[] {dateStrip, createPanelView.getKindsPanel(), getMapView()}
                    : new View[] {dateStrip, createPanelView.getKindsPanel()};
    }
}
