/*
 * Shows a stream of posts either as a pull-to-refresh list or as markers on a map, loading it
 * through a query handler and a stream manager supplied by the hosting activity. onActivityCreated
 * reads the fragment arguments and builds the adapter, footers and map overlay. onStart runs a
 * local content query whose SQL selection depends on the filters, stream id and StreamMode, and
 * onResume registers a ContentObserver on a notify URI and may ask the manager for a network
 * refresh. Query and manager callbacks then move a small state machine between UNKNOWN, READY,
 * LOADING_NEW and LOADING_OLD; that state gates infinite scrolling and decides when the empty
 * message, the footers and two reference-counted progress indicators appear. Subclasses supply the
 * layout and adapter and may override the selection, order, footer and scroll hooks.
 */
package com.quanolor.event.ui.activities.streams;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.MapFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.R;
import com.quanolor.event.network.commands.AsyncRatingCommand;
import com.quanolor.event.network.commands.RatingCommand;
import com.quanolor.event.network.commands.tabs.GetAllEventsCommand;
import com.quanolor.event.network.commands.tabs.GetEventFeedCommand;
import com.quanolor.event.network.commands.tabs.GetSubscriptionCommand;
import com.quanolor.event.network.commands.tabs.GetUserFeedCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.map.BaseMapActivity;
import com.quanolor.event.ui.activities.map.MarketItemOverlay;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.format.DateToDescription;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.markupartist.android.widget.PullToRefreshListView;

/**
 * Base class for list of streams fragments.
 */
public abstract class AbsAutoRefreshListMapFragment extends MapFragment implements IAutoRefreshList {

    /**
     * Package name used as a prefix for the argument keys below, so they are unlikely to collide
     * with other extras in the same Bundle.
     */
    private static final String PACKAGE = AbsAutoRefreshListMapFragment.class.getPackage().getName();

    protected static final GlomperLogger log = GlomperLogger.getLogger();
    /**
     * Key for the stream id; init reads it with getLong, so a missing key yields 0, which
     * loadContent treats as having no stream id.
     */
    protected static final String ARG_STREAM_ID_LONG = PACKAGE + ".ARG_STREAM_LOADER";
    protected static final String ARG_PAGER_POSITION_INT = PACKAGE + ".ARG_PAGER_POSITION_INT";
    protected static final String ARG_USER_IDS_STRING = PACKAGE + ".ARG_USER_IDS_STRING";
    protected static final String ARG_IS_GROUP_BOOL = PACKAGE + ".ARG_IS_GROUP_BOOL";
    protected static final String ARG_FILTERS_STRING = PACKAGE + ".ARG_FILTERS_STRING";
    /**
     * Holds the name of a StreamMode constant; init passes it to StreamMode.valueOf, so it must
     * always be present and must match a constant exactly.
     */
    protected static final String ARG_FEED_MODE_ENUM = PACKAGE + ".ARG_FEED_MODE_ENUM";
    protected static final String ARG_IS_FAVORITE = PACKAGE + ".ARG_IS_FAVORITE";


    /**
     * Load phase of the list. UNKNOWN lasts until the first query or metadata result arrives,
     * LOADING_NEW covers a pull or automatic refresh, LOADING_OLD covers a page of older posts,
     * and READY is the only state in which scrolling may request older posts.
     */
    private static enum State {
        UNKNOWN,
        READY,
        LOADING_NEW,
        LOADING_OLD
    }

    private boolean group;
    private String userIds;
    private long streamId;
    private StreamAsyncQueryHandler loader;
    private PullToRefreshListView listView;

    private TextView noItems;
    private View progress;
    /**
     * Reference count for the small loading view of the pull-to-refresh list; setProgress raises
     * and lowers it, and the view hides only when it falls back to 0.
     */
    private int smallProgressCounter;
    /**
     * Reference count for the full-list progress view; see setListProgress.
     */
    private int progressCounter;

    /**
     * Time of the last known update in milliseconds, with -1 meaning none is known yet. onResume
     * compares it with the clock to decide on an automatic refresh.
     */
    private long updatedAt = -1;
    private int position;

    private State state = State.UNKNOWN;

    private LazyImageBinderAsync2 imageBinder;
    private ScrollableAdapter adapter;

    private View footer;
    private View footerEndOfStream;

    /**
     * Set once the manager reports no older posts. The scroll listener also sets it while an
     * older-page request is in flight, so a single request is made at a time.
     */
    private boolean endOfStream;
    private StreamManager manager;
    private DateToDescription dateFormat;
    private StreamMode mode = StreamMode.NORMAL;

    /**
     * Tracks whether either footer is attached, so the loading footer is never added twice and is
     * not added while the end-of-stream footer is shown.
     */
    private boolean footerAdded = false;
    /**
     * Raised by showMap; volatile so the flag is read consistently from any thread that checks it.
     */
    protected volatile boolean needMapUpdate;

    private View mapViewContainer;
    private MapView mapView;
    private MarketItemOverlay markerItemizedOverlay;
    private ProgressDialog progressDlg;

    private View listViewContainer;

    protected final Handler handler = new Handler();

    public PullToRefreshListView getListView() {
        return listView;
    }

    public long getStreamId() {
        return streamId;
    }

    public boolean isGroup() {
        return group;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Parses userIds as a single number and returns -1 when that fails. For example "42" gives 42,
     * while "1,2" or a null value both give -1, because Long.parseLong throws
     * NumberFormatException in both cases.
     */
    public long getLocalPostId() {
        long userId = -1;
        try {
            userId = Long.parseLong(userIds);
        } catch (NumberFormatException ignored) { }
        return userId;
    }

    public long getRemotePostId() {
        return 0;
    }

    /**
     * Copies the loader, the manager and every argument into fields before any query can run. Call
     * it only from onActivityCreated, which supplies the loader and manager from the hosting
     * activity. The metadata URI is built here because startMetadataQuery depends on it.
     */
    private void init(StreamAsyncQueryHandler loader, StreamManager manager, Bundle args) {
        this.loader = loader;
        this.manager = manager;

        streamId = args.getLong(ARG_STREAM_ID_LONG);
        position = args.getInt(ARG_PAGER_POSITION_INT);
        group = args.getBoolean(ARG_IS_GROUP_BOOL);
        userIds = args.getString(ARG_USER_IDS_STRING);
        prepareFilters(args.getString(ARG_FILTERS_STRING));
        // Throws if the mode argument is absent or is not a valid constant name, so callers must
        // always set ARG_FEED_MODE_ENUM.
        mode = StreamMode.valueOf(args.getString(ARG_FEED_MODE_ENUM));
        isFavorite = args.getBoolean(ARG_IS_FAVORITE);
        uriMetadataPosts = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "metadata/info/posts_0");

        // Hook called after the base arguments are read, so subclasses can read their own keys
        // from the same Bundle.
        initSubArguments(args);
    }

    protected StreamAsyncQueryHandler getStreamLoader() {
        return loader;
    }

    protected StreamFilters.Filter[] filters;

    /**
     * Turns the serialized filter string into Filter objects. When the result is non-empty,
     * loadContent and getSelection take the filter path and ignore the stream id.
     */
    protected void prepareFilters(String filtersStr) {
        filters = StreamFilters.build(filtersStr);
    }

    protected void initSubArguments(Bundle args){

    }

    protected StreamManager getManager() {
        return manager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayout(), container, false);
        progress = v.findViewById(R.id.list_progress);
        noItems = (TextView) v.findViewById(R.id.message_empty);
        listViewContainer = v.findViewById(R.id.list_block);
        listView = (PullToRefreshListView) v.findViewById(android.R.id.list);
        listView.getListView().setCacheColorHint(0);
        listView.getListView().setSelector(new ColorDrawable(0));
        listView.getListView().setSmoothScrollbarEnabled(false);

        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The state is set before calling refresh because the observer's LOADING_NEW
                // branch ends the refresh when new data arrives. If the manager declines, the pull
                // is completed at once and the state goes back to READY.
                state = State.LOADING_NEW;
                if (!manager.refresh(AbsAutoRefreshListMapFragment.this)) {
                    listView.onRefreshComplete();
                    checkProgress();
                    state = State.READY;
                }
            }
        });

        listView.setOnItemClickListener(onClickListener);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must implement StreamFragmentownerDelegate, because init takes the stream
        // loader and stream manager from it; any other activity fails fast here.
        if (!(getActivity() instanceof StreamFragmentownerDelegate)) {
            throw new IllegalArgumentException("onAttach(" + getActivity().getClass().getName() + "), expected instance of" + StreamFragmentownerDelegate.class.getName());
        }
        StreamFragmentownerDelegate parent = (StreamFragmentownerDelegate) getActivity();

        init(parent.getStreamLoader(), parent.getStreamManager(), getArguments());
        dateFormat = new DateToDescription(getActivity());

        // Both footers are inflated once and reused; removeLoadingFooter detaches and re-attaches
        // these same instances.
        footer = LayoutInflater.from(getActivity()).inflate(getFooterLoadingLayout(), null);
        footerEndOfStream = LayoutInflater.from(getActivity()).inflate(getFooterEndOfStreamLayout(), null);

        // initMap must run after onCreateView because it looks up the map views in getView().
        initMap();

        ((TextView) footerEndOfStream.findViewById(R.id.no_more_posts)).setText(getNoMoreText());
        // Infinite scrolling is only wired for group streams, and only when the subclass allows it
        // through isListenScroll.
        if (group && isListenScroll()) {
            listView.setOnScrollListener(scrollListener);
        }
        if (isFavorite) {
            listView.setCanPullDownToRefresh(false);
        }
        // The state is reset to UNKNOWN so the first query result is handled as an initial load,
        // which may start manager.load or the metadata query.
        state = State.UNKNOWN;

        imageBinder = new LazyImageBinderAsync2(getActivity());
        adapter = creaetAdapter();
        adapter.setOnChangedListener(new ScrollableAdapter.ContentChangedListener() {

            @Override
            public void onContentChanged() {
                AbsAutoRefreshListMapFragment.this.onContentChanged();
            }
        });
        // The loading footer is attached before setAdapter and detached right after, so the
        // adapter is set while a footer is present. The trailing removeLoadingFooter(false) calls
        // setupNoItemsMessage, which does nothing yet because the state is still UNKNOWN.
        addLoadingFooter();
        listView.setAdapter(adapter);
        removeLoadingFooter(false);
        log.d("Setup completed for stream %d", streamId);
    }

    private void initMap(){
        // Looks up the map container and map view in the fragment's root view, attaches one marker
        // overlay to the map, and removes the overlay popup when the overlay reports no focused
        // item.
        mapViewContainer = getView().findViewById(R.id.map_view_container);
        mapView = (MapView) getView().findViewById(R.id.map_view);

        markerItemizedOverlay = new MarketItemOverlay(mapView);
        markerItemizedOverlay.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener() {

            @Override
            public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
                if (newFocus == null) {
                    markerItemizedOverlay.removePopup(newFocus);
                }

            }
        });

        mapView.getOverlays().add(markerItemizedOverlay);
    }

    /**
     * isShown is true only when the map container and all of its ancestors are visible and the
     * container is attached to a window.
     */
    public boolean isMapShown(){
        return mapViewContainer.isShown();
    }

    protected void showMap(){
        // The city filter is used only when both a positive city id and a city name are stored.
        // Even then the map is recentred only if both stored coordinates are non-zero; otherwise
        // the activity's own map setup runs.
        needMapUpdate = true;
        int cityId = Storage.loadEventsFilterCityId(getActivity());
        String cityName = Storage.loadEventsFilterCityName(getActivity());

        if( cityId > 0  && cityName != null ){

            long latitude = Storage.loadEventsFilterLatitude(getActivity());
            long longitude = Storage.loadEventsFilterLongitude(getActivity());

            if( 0 != latitude && 0 != longitude ){
                // Stored coordinates are read as long and cast to int because the GeoPoint
                // constructor takes int coordinates.
                GeoPoint point = new GeoPoint((int)latitude, (int)longitude);

                mapView.getController().setZoom(14);
                mapView.getController().setCenter(point);
            }

        }else{
            getBaseActivity().initMap();
        }

        // The containers swap visibility and the map view is registered as a scrollable area. The
        // menu bubble position is updated, and then any subclass scrollable views are registered;
        // the base getScrollabelsAres returns null.
        listViewContainer.setVisibility(View.GONE);
        mapViewContainer.setVisibility(View.VISIBLE);
        getBaseActivity().setScrollableArea(mapView);
        getBaseActivity().getMenuFragment().updateBublePostition();
        getBaseActivity().setScrollableArea(getScrollabelsAres());

    }

    protected void showList(){
        listViewContainer.setVisibility(View.VISIBLE);
        mapViewContainer.setVisibility(View.GONE);
        // Reverses showMap: the map view is unregistered as a scrollable area before the subclass
        // areas are registered again.
        getBaseActivity().removeScrollableArea(mapView);
        getBaseActivity().getMenuFragment().updateBublePostition();
        getBaseActivity().setScrollableArea(getScrollabelsAres());
    }

    protected void resetMarkerOverlay(){
        if( markerItemizedOverlay.size() > 0) {
            markerItemizedOverlay.clear();
        }
    }

    /**
     * Default marker columns: the title comes from posts.event_name, the subtitle and alternate
     * subtitle both come from users_table.full_name, and the subtitle format is an empty string.
     */
    protected void publishCursor2Map(Cursor cursor){
        publishCursor2Map(
                cursor,
                "posts",
                "event_name",
                "users_table",
                "full_name",
                "users_table",
                "full_name",
                ""
        );
    }

    /**
     * Clears the existing markers, then rebuilds them from every row the overlay reads from the
     * cursor. Table-qualified columns are resolved through MultiTableColumnMap, while latitude and
     * longitude are looked up by bare name on the cursor, so the query must expose them
     * unqualified.
     */
    protected void publishCursor2Map(Cursor cursor, String titleTable, String titleColumn, String subTitleTable, String subTitleColumn, String altSubTitleTable, String altSubTitleColumn, String subTitleFormat) {
        resetMarkerOverlay();

        MultiTableColumnMap map = new MultiTableColumnMap(cursor);

        markerItemizedOverlay.addAll(
                cursor,
                map.getColumnIndex("posts", "_id"),
                map.getColumnIndex("posts", "post_id"),
                map.getColumnIndex("posts", "kind"),
                map.getColumnIndex(titleTable, titleColumn),
                map.getColumnIndex(subTitleTable, subTitleColumn),
                map.getColumnIndex(altSubTitleTable, altSubTitleColumn),
                cursor.getColumnIndex("latitude"),
                cursor.getColumnIndex("longitude"),
                map.getColumnIndex("posts", "is_story"),
                map.getColumnIndex("posts", "is_plan"),
                map.getColumnIndex("posts", "start_date"),
                map.getColumnIndex("posts", "end_date"),
                subTitleFormat
        );

        // postInvalidate schedules a redraw on the UI thread, so the new markers appear even when
        // this runs off the main thread.
        mapView.postInvalidate();
    }

    protected void animateMapTo(GeoPoint point){
        mapView.getController().animateTo(point);
    }

    public BaseMapActivity getBaseActivity(){
        return (BaseMapActivity) super.getActivity();
    }

    /**
     * Called through the adapter's ContentChangedListener. Once the adapter holds at least one
     * row, one full-list progress count is released and the empty message is hidden.
     */
    protected void onContentChanged() {
        if (getAdapter() != null && getAdapter().getCount() != 0) {
            setListProgress(false);
            hideNoPostMsg();
        }
    }

    protected int getNoMoreText() {
        return R.string.no_more_posts;
    }

    protected boolean isListenScroll() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        imageBinder.onStart();
        loadContent();
    }

    @Override
    public void onStop() {
        super.onStop();
        imageBinder.onStop();
    }

    /**
     * Builds and starts the local query for this stream; every stream query uses the same token,
     * 16, and this fragment as the cookie. A positive result from cancelOperation means a pending
     * query was dropped, so the loading count it raised is released first. Non-empty filters take
     * priority. Otherwise a positive stream id picks the group user query or the feed URI, and for
     * id 0 the mode picks the selection. The user, place and event selections splice userIds
     * directly into an IN (...) list, so it must be a comma-separated list of ids.
     */
    protected void loadContent() {
        log.d("EventsListFragment: loadContent()");
        if (loader.cancelOperation(16) > 0) {
            setProgress(false, false);
        }
        if (filters != null && filters.length > 0) {
            loader.startQuery(
                    16, this,
                    GlomperStore.contentUri("stream/view"), null,
                    getSelection(),
                    getSelectionArgs(),
                    "posts.last_id DESC");
        } else {
            // For a group stream, userIds selects the posts. Otherwise streamId is appended to the
            // _feeds URI and the query keeps only posts with no original_id.
            if (streamId > 0) {
                if (group) {
                    loader.startQuery(
                            16, this,
                            GlomperStore.contentUri("stream/view"), null,
                            "posts.original_id is null and posts.user_id in (" + userIds + ")", null,
                            "posts.last_id DESC");
                } else {
                    loader.startQuery(
                            16, this,
                            ContentUris.withAppendedId(GlomperStore.contentUri("_feeds"), streamId), null,
                            "posts.original_id is null",
                            null, "posts.last_id DESC");
                }
            } else if ( mode == StreamMode.PLANS_SUBS) {
                loader.startQuery(
                        16, this,
                        GlomperStore.contentUri("stream/view"), null,
                        "posts._is_subscription = 1 and posts.is_plan = 1 " + getEventAdditionalSelection(), null, getOrder());
            } else if ( mode == StreamMode.FAV_PLANS) {
                loader.startQuery(
                        16, this,
                        GlomperStore.contentUri("stream/view"), null,
                        "posts.is_plan = 1" + getEventAdditionalSelection(), null, getOrder());
            } else if ( mode == StreamMode.NEARBY_PLANS) {
                loader.startQuery(
                        16, this,
                        GlomperStore.contentUri("stream/view"), null,
                        "posts._is_subscription = 0 and posts.is_plan = 1" + getEventAdditionalSelection(), null, getOrder());
            } else if (mode == StreamMode.STORIES) {
                loader.startQuery(
                        16, this,
                        GlomperStore.contentUri("stream/view"), null,
                        "posts.is_story = 1 " + getEventAdditionalSelection(), null, getOrder());
            } else if (mode == StreamMode.USER_STORIES) {
                loader.startQuery(
                        16, this,
                        GlomperStore.contentUri("stream/view"), null,
                        "posts.is_story = 1 and users_table._id = " + userIds, null, getOrder());
            } else if (mode == StreamMode.FAV_STORIES) {
                loader.startQuery(
                        16, this,
                        GlomperStore.contentUri("stream/view"), null,
                        "posts._is_subscription = 1 and posts.is_story = 1 and posts.event_my_status <> 2",
                        null, getOrder());
            } else if (mode == StreamMode.FRIENDS_STORIES) {
                loader.startQuery(
                        16, this,
                        GlomperStore.contentUri("stream/view"), null,
                        "posts.is_story = 1 and users_table.is_friend = 1",
                        null, getOrder());
            } else if (mode == StreamMode.POPULAR_NEARBY) {
                loader.startQuery(
                        16, this,
                        GlomperStore.contentUri("stream/view"), null,
                        "posts.is_story = 1 and posts.rate > 0 " + getEventAdditionalSelection(), null,
                        "posts.rate desc");
            } else if (mode == StreamMode.USER_EVENTS_FEED) {
                loader.startQuery(
                        16, this,
                        GlomperStore.contentUri("stream/view"), null,
                        "posts.original_id is null and posts.user_id in (" + userIds + ") and posts.is_event = 1", null,
                        getOrder());
            } else if (mode == StreamMode.USER_PLANS_FEED) {
                loader.startQuery(
                        16, this,
                        GlomperStore.contentUri("stream/view"), null,
                        "posts.original_id is null and posts.user_id in (" + userIds + ") and posts.is_plan = 1", null,
                        getOrder());
            } else if (mode == StreamMode.EVENT_FEED) {
                loader.startQuery(
                        16, this,
                        GlomperStore.contentUri("stream/view"), null,
                        "posts.original_id is null and posts.event_id in (" + userIds + ")", null,
                        "posts.last_id DESC");
            } else if (mode == StreamMode.PLACES_FEED || mode == StreamMode.USER_POSTS_FEED) {
                loader.startQuery(
                        16, this,
                        GlomperStore.contentUri("stream/view"), null,
                        "posts.original_id is null and posts." + (mode == StreamMode.PLACES_FEED ? "place_id" : "user_id") + " in (" + userIds + ")", null,
                        "posts.last_id DESC");

            } else if (mode == StreamMode.EVENTS) {
                // EVENTS mode attaches an optional URI fragment from getEventQueryFragment and
                // uses the overridable selection, arguments and order, unlike the other modes,
                // which build their selection inline.
                loader.startQuery(
                        16, this,
                        GlomperStore.contentUriWithFragment("stream/view", getEventQueryFragment()), null,
                        getSelection(), getSelectionArgs(), getOrder()
                );
            } else {
                loader.startQuery(
                        16, this,
                        GlomperStore.contentUri("stream/view"), null,
                        "posts.original_id is null", null,
                        "posts.last_id DESC");
            }
            // Raises the small progress count only on the non-filter path; onStreamsQueryComplete
            // releases a count when the result arrives.
            setProgress(true);
        }
    }


    protected String getOrder() {
        return "posts.last_id DESC";
    }

    /**
     * With filters, the filter selection is used, plus the additional event selection in EVENTS
     * mode. Without filters, EVENTS mode gives "posts.is_event = 1 " followed by the additional
     * selection, and every other mode gives an empty string.
     */
    protected String getSelection() {
        return filters != null && filters.length > 0 ? StreamFilters.getSelection(filters)
                + (mode == StreamMode.EVENTS ? getEventAdditionalSelection() : "") : mode == StreamMode.EVENTS ? "posts.is_event = 1 " + getEventAdditionalSelection() : "";
    }

    protected String[] getSelectionArgs() {
        return null;
    }

    protected String getEventQueryFragment(){
        return null;
    }

    protected String getEventAdditionalSelection() {
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer URI must match the one the matching network command notifies. Otherwise
        // onChange never fires and the refresh spinner never stops. NORMAL group streams use id 0
        // instead of streamId; the plan streams load through the subscription and events commands.
        Uri notifyUri;//building appropriate notify URI based on Stream mode and IDs we get from arguments
        if (mode == StreamMode.NORMAL || mode == StreamMode.PLANS_SUBS || mode == StreamMode.FAV_PLANS) {
            notifyUri = Uri.withAppendedPath(GetSubscriptionCommand.URI_NOTIFY, Long.toString(group ? 0 : streamId));
        } else if (mode == StreamMode.EVENTS || mode == StreamMode.NEARBY_PLANS){
            notifyUri = Uri.withAppendedPath(GetAllEventsCommand.URI_NOTIFY, Long.toString( 0 ));
        } else if (mode == StreamMode.EVENT_FEED) {
            notifyUri = Uri.withAppendedPath(GetEventFeedCommand.URI_NOTIFY, userIds);
        } else {
            notifyUri = Uri.withAppendedPath(GetUserFeedCommand.URI_NOTIFY, userIds);
        }

        getActivity().getContentResolver().registerContentObserver(notifyUri, false, observer);
        if (listState != null) {
            listView.onRestoreInstanceState(listState);
        }
        manager.onFragmentResume(this);
        // Automatic refresh happens only in NORMAL mode and outside favorites, when no update time
        // is known or the last one is more than 300000 ms (five minutes) old. For example,
        // updatedAt = 1,000,000 and a clock of 1,400,000 give 400,000 > 300,000, so a refresh
        // starts. If the manager declines, the previous state is restored, so a LOADING_NEW state
        // is never left with no refresh to end it.
        if (mode == StreamMode.NORMAL && !isFavorite && (updatedAt == -1 || (updatedAt != -1 && System.currentTimeMillis() - updatedAt > 300000L))) {
            log.d("StreamListFragment: time to refresh data");
            final State previousState = state;
            state = State.LOADING_NEW;
            if (!manager.refresh(this)) {
                state = previousState;
            }
        }
        // Reads the stored stream update time into updatedAt and the pull-to-refresh label; a
        // stored value of 0 leaves both unchanged.
        if (mode == StreamMode.NORMAL && !isFavorite) {
            updateLastUpdateTime();
        }
    }

    /**
     * List scroll state saved in onPause and restored in onResume, so returning to the fragment
     * keeps the scroll position.
     */
    private Parcelable listState = null;

    @Override
    public void onPause() {
        // Both counters are zeroed before the hide calls, so any loads still outstanding cannot
        // leave either spinner visible after the fragment resumes. The observer is unregistered
        // here to match its registration in onResume.
        manager.onFragmentPause(this);

        getActivity().getContentResolver().unregisterContentObserver(observer);
        listState = listView.onSaveInstanceState();
        smallProgressCounter = 0;
        progressCounter = 0;
        setListProgress(false);
        setProgress(false, false);

        if(this instanceof CreatePanelView.CreatePanelSupportedFragment){
            ((CreatePanelView.CreatePanelSupportedFragment)this).closeCreatePanel();
        }

        super.onPause();
    }

    private void updateLastUpdateTime() {
        long lastTime = Storage.getLastStreamUdpateTime(getActivity());
        if (lastTime != 0) {
            this.updatedAt = lastTime;
            listView.setLastUpdated(dateFormat.dateFormatFmt(updatedAt));
        }
    }

    private void addLoadingFooter() {
        log.d("STREAM: addLoadingFooter try");
        if (!footerAdded) {
            log.d("STREAM: addLoadingFooter added");
            listView.addFooterView(footer);
            footerAdded = true;
        }
    }

    /**
     * Detaches both footers if one is attached, then either attaches the end-of-stream footer or
     * refreshes the empty message. Setting footerAdded for the end footer stops addLoadingFooter
     * from stacking a loading footer under it, and the next call removes both.
     */
    private void removeLoadingFooter(boolean endOfStream) {
        log.d("STREAM: removeLoadingFooter try");
        if (footerAdded) {
            log.d("STREAM: removeLoadingFooter removed");
            listView.removeFooterView(footer);
            listView.removeFooterView(footerEndOfStream);
            footerAdded = false;
        }
        if (endOfStream) {
            log.d("STREAM: removeLoadingFooter add end");
            listView.addFooterView(footerEndOfStream);
            footerAdded = true;
        } else {
            setupNoItemsMessage();
        }
    }

    @Override
    public void onFirstLoaded(boolean endOfStream) {
        log.d("STREAM: onFirstLoaded: " + state);
        setProgress(false);
        if (state == State.LOADING_NEW || state == State.UNKNOWN) {
            state = State.READY;
        }

        removeLoadingFooter(endOfStream);
    }

    @Override
    public void onOlderLoaded(boolean endOfStream) {
        log.d("STREAM: onOlderLoaded: state=%s, endOfStream=%s", state, endOfStream);
        this.endOfStream = endOfStream;
        setProgress(false);
        if (state == State.LOADING_OLD) {
            state = State.READY;
        }
        removeLoadingFooter(endOfStream);
    }

    /**
     * Releases one small progress count and takes another for the metadata query. The query uses
     * token 32, so cancelling it never touches the stream query's token 16.
     */
    private void startMetadataQuery() {
        setProgress(false, false);
        loader.cancelOperation(32);
        setProgress(true);
        loader.startQuery(32, this,
                uriMetadataPosts, null, null, null, null);

    }

    @Override
    public void onStreamsQueryComplete(Cursor cursor) {
        if (getActivity() == null) {
            // activity was detached while query process
            cursor.close();
            return;
        }
        log.d("STREAM: onStreamsQueryComplete: " + state);
        CursorAdapter adapter = listView.getCursorAdapter();
        if (adapter != null && adapter.getCursor() != null) {
            getActivity().stopManagingCursor(adapter.getCursor());
        }
        getActivity().startManagingCursor(cursor);
        listView.changeCursor(cursor);
        State oldState = state;
        switch (state) {
            case UNKNOWN:
            case READY:
                // An empty result in NORMAL mode queries the stored metadata to decide between the
                // empty message and a network load, and the state stays UNKNOWN until that result
                // arrives. In other modes the empty message is shown only when the state is
                // already READY.
                if (cursor.getCount() == 0) {
                    if (mode == StreamMode.NORMAL) {
                        startMetadataQuery();
                    } else if (state == State.READY) {
                        setListProgress(false);
                        setupNoItemsMessage();
                    }

                } else {
                    listView.onRefreshComplete();
                    checkProgress();
                    state = State.READY;
                }
                // Only the first result triggers a network load, and only in modes other than
                // NORMAL and EVENTS; favorites load only in FAV_PLANS mode.
                if (oldState == State.UNKNOWN && !isGeneralMode() && (!isFavorite || mode == StreamMode.FAV_PLANS)) {
                    manager.load(this);
                }
                break;
            default:
                break;
        }
        if( cursor.getCount() != 0){
            setListProgress(false);
            hideNoPostMsg();
        }

        // Releases the small progress count raised when this query started.
        setProgress(false, false);
    }

    private Uri uriMetadataPosts;

    @Override
    public void onMetadataQueryComplete(Cursor cursor) {
        if (cursor.moveToFirst()) {
            updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
            switch (state) {
                case UNKNOWN:
                    setupNoItemsMessage();
                    state = State.READY;
                    break;
                case LOADING_OLD:
                    state = State.READY;
                    break;
                default:
                    log.w(new IllegalStateException("Unexpected state in onMetadataQueryComplete: " + state), "unexpcted state");
                    break;
            }
        } else if (!isFavorite){
            manager.load(this);
        }
        setListProgress(false);
        setProgress(false, false);
        cursor.close();
    }

    private void setupNoItemsMessage() {
        // Does nothing while the state is UNKNOWN, so the empty text cannot flash before any load
        // has finished. Otherwise the message shows exactly when the list count is 0, and in that
        // case one full-list progress count is released.
        if (state != State.UNKNOWN) {
            noItems.setVisibility(listView.getCount() > 0 ? View.GONE : View.VISIBLE);
            onEmptyMessageShow(listView.getCount() == 0 );
            if (listView.getCount() == 0) {
                setListProgress(false);
            }
        }
    }

    protected void onEmptyMessageShow(boolean isEmpty) {}

    @Override
    public void setProgress(boolean isProgress) {
        setProgress(isProgress, true);
    }

    @Override
    public void setProgress(boolean isProgress, boolean wasProgressIndicator) {
        if (getActivity() != null) {
            View v = listView.getLoadingView();
            if (v != null) {
                if (isProgress) {
                    smallProgressCounter++;
                    v.setVisibility(View.VISIBLE);
                } else {
                    if (smallProgressCounter > 0) {
                        smallProgressCounter--;
                    }
                    if (smallProgressCounter == 0) {
                        v.setVisibility(View.GONE);
                    }
                }
            }
            if (!isProgress && wasProgressIndicator && isGeneralMode() && !isFavorite) {
                updateLastUpdateTime();
            }
        }

    }

    /**
     * Shows the loading view again after a refresh completes, as long as another load still holds
     * a count.
     */
    private void checkProgress() {
        if (smallProgressCounter > 0) {
            listView.getLoadingView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the fragment's handler when the notify URI registered in onResume changes, which
     * marks new server data. It records the current time as the update time and ends whatever load
     * the state shows as active.
     */
    private final ContentObserver observer = new ContentObserver(handler) {

        @Override
        public void onChange(boolean selfChange) {
            log.d("STREAM: ContentObserver.onChange %s ; " + state , streamId );
            updatedAt = System.currentTimeMillis();
            setupNoItemsMessage();
            switch (state) {
                case UNKNOWN:
                    setListProgress(false);
                    break;
                case LOADING_NEW:
                    listView.onRefreshComplete();
                    checkProgress();
                    listView.setLastUpdated(dateFormat.dateFormatFmt(updatedAt));
                    state = State.READY;
                    break;
                case LOADING_OLD:
                    state = State.READY;
                    // Passing false removes the loading footer without adding the end footer and
                    // refreshes the empty message.
                    removeLoadingFooter(false);
                    break;
                default:
                    break;
            }
        }
    };

    public final PostStreamAdapter.OnStreamItemButtonsClickListener likeListener = new PostStreamAdapter.OnStreamItemButtonsClickListener() {

        @Override
        public void onItemClick(View v, long id) {
        }

        @Override
        public void onLikeClick(View v, long id, boolean liked) {
            likePost((int) id, liked);
        }

        @Override
        public void onCommentslick(View v, long id) {
        }

    };

    private void likePost(int postId, boolean isLiked) {
        // Starts a like or an unlike rating command for the post id, depending on the flag. It is
        // reached through likeListener's onLikeClick, which narrows the long id to int.
        new AsyncRatingCommand(RatingCommand.ObjectType.POST, postId, -1, isLiked ? RatingCommand.Action.LIKE : RatingCommand.Action.UNLIKE, null).start(getActivity());
    }

    public void scrollToUp() {
        listView.setSelectionAfterHeaderView();
    }

    private final AdapterView.OnItemClickListener onClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

    protected boolean isFavorite;

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        private int lastKnownTotalCount = -1;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            adapter.onScrollStateChanged(scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int totalListItemsCount = 0;
            if (listView.getCursorAdapter() != null) {
                totalListItemsCount = listView.getCursorAdapter().getCount();
            }
            if (totalItemCount == firstVisibleItem + visibleItemCount){
                log.d("AbsAutoRefreshListMapFragment.scrollListener.onScroll(): state=%s totalItemCount=%d totalListItemsCount=%d visibleItemCount=%d endOfStream=%s", state, totalItemCount, totalListItemsCount, visibleItemCount, endOfStream);
            }

            if (-1 == lastKnownTotalCount) {
                lastKnownTotalCount = totalListItemsCount;
            }

            if (State.READY == state
                    && totalListItemsCount > 0
                    && totalItemCount == firstVisibleItem + visibleItemCount
                    && visibleItemCount < totalItemCount) {
                if (!endOfStream) {
                    if (manager.loadOlder(AbsAutoRefreshListMapFragment.this)) {
                        endOfStream = true;
                        lastKnownTotalCount = totalListItemsCount;
                        log.d("AbsAutoRefreshListMapFragment.scrollListener.onScroll.loadOlder()");
                        state = State.LOADING_OLD;
                        addLoadingFooter();
                    }
                }
            }
        }
    };

    @Override
    public void hideNoPostMsg() {
        noItems.setVisibility(View.GONE);
        onEmptyMessageShow(false);
    }

    public StreamMode getMode() {
        return mode;
    }


    public LazyImageBinderAsync2 getImageBinder() {
        return imageBinder;
    }

    private boolean isGeneralMode() {
        // NORMAL and EVENTS skip the initial manager.load in onStreamsQueryComplete and refresh
        // the last-update label when loading ends.
        return mode == StreamMode.NORMAL || mode == StreamMode.EVENTS;
    }

    public ScrollableAdapter getAdapter() {
        return adapter;
    }


    // Full-list progress indicator, reference counted
    protected void setListProgress(boolean isProgress) {
        // For example, one true call followed by two false calls ends with the count at 0 and the
        // view hidden, because the count is kept from going below 0.
        if (isProgress) {
            progressCounter++;
            progress.setVisibility(View.VISIBLE);
        } else {
            if (progressCounter > 0) {
                progressCounter--;
            }
            if (progressCounter == 0) {
                progress.setVisibility(View.GONE);
            }
        }
    }

    protected int getFooterLoadingLayout() {
        return R.layout.loading_row;
    }

    protected int getFooterEndOfStreamLayout() {
        return R.layout.end_of_stream_row;
    }

    /**
     * Lets callers mark the stream as complete or reopen it; while it is true the scroll listener
     * requests no older posts.
     */
    public void setEndOfStream(boolean endOfStream) {
        this.endOfStream = endOfStream;
    }

    public void setNoItemsText(int label) {
        noItems.setText(label);
    }

    public MapView getMapView() {
        return mapView;
    }

    /**
     * Base version returns null; subclasses return the views that showMap and showList register as
     * scrollable areas.
     */
    public View[] getScrollabelsAres(){return null;};

    /**
     * Called once from onActivityCreated; the adapter it returns is set on the list and also gets
     * the scroll-state events.
     */
    protected abstract ScrollableAdapter creaetAdapter();

    /**
     * Layout resource inflated in onCreateView. It must contain the list, progress, empty message
     * and list block ids, as well as the map container and map view ids.
     */
    protected abstract int getLayout();

}
