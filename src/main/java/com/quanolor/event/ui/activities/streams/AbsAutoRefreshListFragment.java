/*
 * Shows a list of posts for one stream, picks a local content query from the stream id, group flag
 * and mode in its arguments, and keeps that list fresh. The hosting activity must implement
 * StreamFragmentownerDelegate. onActivityCreated takes the query handler and stream manager from
 * it, reads the arguments, and builds the footers and the subclass adapter. onStart runs the local
 * query, onResume registers a content observer on a mode-specific notify URI and may ask the
 * manager for a refresh, and onPause undoes this. Query results, the IAutoRefreshList callbacks
 * and the observer move a small State machine that drives the pull-to-refresh header, the footers,
 * the progress views and the empty message. In group streams, scrolling to the bottom asks the
 * manager for older posts.
 */
package com.quanolor.event.ui.activities.streams;

import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.R;
import com.quanolor.event.UpdatePostresService;
import com.quanolor.event.network.commands.AsyncRatingCommand;
import com.quanolor.event.network.commands.RatingCommand;
import com.quanolor.event.network.commands.tabs.GetAllEventsCommand;
import com.quanolor.event.network.commands.tabs.GetEventFeedCommand;
import com.quanolor.event.network.commands.tabs.GetSubscriptionCommand;
import com.quanolor.event.network.commands.tabs.GetUserFeedCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.format.DateToDescription;
import com.markupartist.android.widget.PullToRefreshListView;

public abstract class AbsAutoRefreshListFragment extends Fragment implements IAutoRefreshList {

    /**
     * The package name prefixes every argument key below, so these keys cannot collide with plain
     * keys in the same Bundle.
     */
    private static final String PACKAGE = AbsAutoRefreshListFragment.class.getPackage().getName();

    protected static final GlomperLogger log = GlomperLogger.getLogger();

    protected static final String ARG_STREAM_ID_LONG = PACKAGE + ".ARG_STREAM_LOADER";

    protected static final String ARG_PAGER_POSITION_INT = PACKAGE + ".ARG_PAGER_POSITION_INT";

    protected static final String ARG_USER_IDS_STRING = PACKAGE + ".ARG_USER_IDS_STRING";

    protected static final String ARG_IS_GROUP_BOOL = PACKAGE + ".ARG_IS_GROUP_BOOL";

    protected static final String ARG_FILTERS_STRING = PACKAGE + ".ARG_FILTERS_STRING";

    /**
     * init passes this value to StreamMode.valueOf, so it must be the exact name of a StreamMode
     * constant; a missing or unknown name makes valueOf throw.
     */
    protected static final String ARG_FEED_MODE_ENUM = PACKAGE + ".ARG_FEED_MODE_ENUM";

    /**
     * A positive id with group set uses stream/view selections; a positive id without group uses
     * the _feeds/<id> URI; zero or less falls through to the mode-based queries in loadContent.
     */
    private long streamId;

    private int position;

    /**
     * Time in milliseconds of the last known data update; -1 means none yet, and onResume treats
     * that as due for a refresh.
     */
    private long updatedAt = -1;

    private StreamAsyncQueryHandler loader;

    private StreamManager manager;

    private PullToRefreshListView listView;

    private TextView noItems;

    private Uri uriMetadataPosts;

    private StreamFilters.Filter[] filters;

    private DateToDescription dateFormat;

    /**
     * Spliced as-is into SQL selections and notify URIs, either as a list inside "in (...)" or as
     * a single id; getLocalPostId parses it as one number.
     */
    private String userIds;

    private boolean group;

    private State state = State.UNKNOWN;

    private StreamMode mode = StreamMode.NORMAL;

    private ScrollableAdapter adapter;

    private View footer;

    private View footerEndOfStream;

    /**
     * Counts outstanding setProgress(true) calls; the small loading view hides only when this
     * falls back to zero.
     */
    private int smallProgressCounter;

    /**
     * True while either the loading footer or the end-of-stream footer is attached, so
     * addLoadingFooter never adds twice.
     */
    private boolean footerAdded = false;

    private LazyImageBinderAsync2 imageBinder;

    /**
     * The Handler is bound to the thread that creates the fragment, and the content observer
     * delivers onChange through it.
     */
    protected final Handler handler = new Handler();

    /**
     * While true, the scroll listener stops asking the manager for older posts.
     */
    private boolean endOfStream;

    /**
     * Saved in onPause and restored in onResume to keep the scroll position.
     */
    private Parcelable listState = null;

    private View progress;

    @Override
    public long getStreamId() {
        return streamId;
    }

    @Override
    public boolean isGroup() {
        return group;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public long getLocalPostId() {
        // For example, userIds "42" gives 42, while "1,2" or null makes parseLong throw
        // NumberFormatException and leaves -1.
        long id = -1;
        try {
            id = Long.parseLong(userIds);
        } catch (NumberFormatException e) {
            // no loging
        }
        return id;
    }

    @Override
    public long getRemotePostId() {
        // Because this returns 0, the EVENT_FEED selection in loadContent leaves out its extra "or
        // posts.place_id" clause unless a subclass overrides this.
        return 0;
    }

    private final ContentObserver observer = new ContentObserver(this.handler) {
        @Override
        public void onChange(final boolean selfChange) {
            // Runs when the URI registered in onResume changes. It stamps updatedAt with the
            // current time and then closes whichever loading phase is active.
            onContentChanged();
            log.d("STREAM: ContentObserver.onChange %s ; " + state, streamId);
            updatedAt = System.currentTimeMillis();

            setupNoItemsMessage();

            switch (state) {
                case UNKNOWN:
                    setListProgress(false);
                    break;

                case LOADING_NEW:
                    // Ends the pull header animation. checkProgress keeps the small loading view
                    // visible while other counted work is still pending.
                    listView.onRefreshComplete();
                    checkProgress();
                    listView.setLastUpdated(dateFormat.dateFormatFmt(updatedAt));
                    state = State.READY;
                    break;

                case LOADING_OLD:
                    state = State.READY;
                    // Drops the loading footer after an older page arrives, without adding the
                    // end-of-stream footer.
                    removeLoadingFooter(false);
                    break;
                default:
                    break;
            }
        }
    };

    public final PostStreamAdapter.OnStreamItemButtonsClickListener likeListener = new PostStreamAdapter.OnStreamItemButtonsClickListener() {
        @Override
        public void onItemClick(final View view, final long itemId) {
        }

        @Override
        public void onLikeClick(final View view, final long itemId, final boolean checked) {
            // Forwards the toggle to likePost, with checked choosing like or unlike.
            likePost((int) itemId, checked);
        }

        @Override
        public void onCommentslick(final View view, final long itemId) {
        }

    };

    private final AdapterView.OnItemClickListener onClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> listView, final View view, final int position,
                final long itemId) {
        }
    };

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        private int lastKnownTotalCount = -1;

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            adapter.onScrollStateChanged(scrollState);
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem,
                final int visibleItemCount, final int totalItemCount) {

            // Counts only cursor rows, while totalItemCount also includes header and footer views.
            int totalListItemsCount = 0;

            if (listView.getCursorAdapter() != null) {
                totalListItemsCount = listView.getCursorAdapter().getCount();
            }

            // True when the last visible row is the last item, for example first 10 + visible 5 ==
            // total 15.
            if (totalItemCount == firstVisibleItem + visibleItemCount) {
                log.d("AbsAutoRefreshListMapFragment.scrollListener.onScroll(): state=%s totalItemCount=%d totalListItemsCount=%d visibleItemCount=%d endOfStream=%s",
                        state, totalItemCount, totalListItemsCount, visibleItemCount, endOfStream);
            }
            if (-1 == lastKnownTotalCount) {
                lastKnownTotalCount = totalListItemsCount;
            }
            // Pages only when READY, with rows present, scrolled to the bottom, on a list longer
            // than the screen, and not at the end.
            if (State.READY == state && totalListItemsCount > 0 && totalItemCount == firstVisibleItem + visibleItemCount
                    && visibleItemCount < totalItemCount && !endOfStream) {

                // While the older load runs, endOfStream is set true to block repeat requests;
                // onOlderLoaded later replaces it with the real value.
                if (manager.loadOlder(AbsAutoRefreshListFragment.this)) {
                    log.d("AbsAutoRefreshListFragment.scrollListener.onScroll(): loadOlder()");
                    endOfStream = true;
                    lastKnownTotalCount = totalListItemsCount;
                    state = State.LOADING_OLD;
                    addLoadingFooter();
                }
            }
        }
    };

    public StreamAsyncQueryHandler getLoader() {
        return loader;
    }

    /**
     * Called once from onActivityCreated. With null args, the fields keep their defaults (mode
     * NORMAL, streamId 0, uriMetadataPosts null), but initSubArguments still runs.
     */
    private void init(final StreamAsyncQueryHandler loader, final StreamManager manager, final Bundle args) {
        this.loader = loader;
        this.manager = manager;
        if (args != null) {
            this.streamId = args.getLong(ARG_STREAM_ID_LONG);
            this.position = args.getInt(ARG_PAGER_POSITION_INT);
            this.group = args.getBoolean(ARG_IS_GROUP_BOOL);
            this.userIds = args.getString(ARG_USER_IDS_STRING);
            this.filters = StreamFilters.build(args.getString(ARG_FILTERS_STRING));
            this.mode = StreamMode.valueOf(args.getString(ARG_FEED_MODE_ENUM));
            this.uriMetadataPosts = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "metadata/info/posts_0");
        }
        initSubArguments(args);
    }

    /**
     * Subclass hook that receives the same Bundle as init, which may be null.
     */
    protected void initSubArguments(final Bundle args) {
        // default - do nothing
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // The subclass layout must contain list_progress, message_empty, and a
        // PullToRefreshListView with id android.R.id.list.
        final View view = inflater.inflate(getLayout(), container, false);

        progress = view.findViewById(R.id.list_progress);

        noItems = (TextView) view.findViewById(R.id.message_empty);
        listView = (PullToRefreshListView) view.findViewById(android.R.id.list);
        // A zero cache hint and a transparent selector keep rows from painting a solid background
        // while scrolling or pressed.
        listView.getListView().setCacheColorHint(0);
        listView.getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.getListView().setSmoothScrollbarEnabled(false);
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The state is set before refresh is called, so callbacks during the refresh see
                // LOADING_NEW. If the manager refuses, the header closes at once and the state
                // returns to READY.
                state = State.LOADING_NEW;
                if (!manager.refresh(AbsAutoRefreshListFragment.this)) {
                    listView.onRefreshComplete();
                    checkProgress();
                    state = State.READY;
                } else {
                    AbsAutoRefreshListFragment.this.onRefresh();
                }
            }
        });
        listView.setOnItemClickListener(onClickListener);
        return view;
    }

    /**
     * Subclass hook, run only after the manager has accepted a pull refresh.
     */
    protected void onRefresh() {
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any other host fails at once with IllegalArgumentException, because the loader and
        // manager come from this interface.
        if (!(getActivity() instanceof StreamFragmentownerDelegate)) {
            throw new IllegalArgumentException("onAttach(" + getActivity().getClass().getName()
                    + "), expected instance of" + StreamFragmentownerDelegate.class.getName());
        }

        final StreamFragmentownerDelegate parent = (StreamFragmentownerDelegate) getActivity();
        init(parent.getStreamLoader(), parent.getStreamManager(), getArguments());

        dateFormat = new DateToDescription(getActivity());

        // Both footers are inflated without a parent, so they can be attached and detached as list
        // footers.
        footer = LayoutInflater.from(getActivity()).inflate(getFooterLoadingLayout(), null);
        footerEndOfStream = LayoutInflater.from(getActivity()).inflate(getFooterEndOfStreamLayout(), null);
        ((TextView) footerEndOfStream.findViewById(R.id.no_more_posts)).setText(getNoMoreText());

        // Scroll paging is only wired for group streams, and only while the subclass keeps
        // isListenScroll true.
        if (group && isListenScroll()) {
            listView.setOnScrollListener(scrollListener);
        }

        state = State.UNKNOWN;
        imageBinder = new LazyImageBinderAsync2(getActivity());
        adapter = creaetAdapter();
        adapter.setOnChangedListener(new ScrollableAdapter.ContentChangedListener() {
            @Override
            public void onContentChanged() {
                AbsAutoRefreshListFragment.this.onContentChanged();
            }
        });
        // Adding a footer before setAdapter makes ListView wrap the adapter for header and footer
        // support, which older platform versions need before footers can be added later. Removing
        // it right after leaves the list with no footer shown.
        addLoadingFooter();
        listView.setAdapter(adapter);
        removeLoadingFooter(false);
        log.d("Setup completed for stream %d", streamId);
    }

    public void disablePullToReshresh() {
        listView.setCanPullDownToRefresh(false);
    }

    public StreamAsyncQueryHandler getStreamAsyncLoader() {
        return loader;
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

    protected void loadContent() {
        // Every stream query uses token 16, so this drops a pending one. If one was cancelled, its
        // progress count is released without updating the time.
        if (loader.cancelOperation(16) > 0) {
            setProgress(false, false);
        }

        // Group streams with a positive id query stream/view with a mode-specific selection.
        // Non-group positive ids query their feed URI, and everything else is chosen by mode
        // alone.
        if (streamId > 0 & group) {
            if (mode == StreamMode.POPULAR_NEARBY) {
                loader.startQuery(16, this,
                        GlomperStore.contentUri("stream/view"), null, "posts.rate > 0", null, "posts.rate desc");
            } else if (mode == StreamMode.FAV_STORIES) {
                loader.startQuery(16, this,
                        GlomperStore.contentUri("stream/view"), null,
                        "posts._is_subscription = 1 and posts.is_story = 1", null, getOrder());
            } else if (mode == StreamMode.FRIENDS_STORIES) {
                loader.startQuery(16, this,
                        GlomperStore.contentUri("stream/view"), null,
                        "posts.is_story = 1 and users_table.is_friend = 1", null, getOrder());
            } else if (TextUtils.isEmpty(userIds)) {
                // With no userIds, a group stream lists subscribed posts that have no original_id
                // and are not at event places.
                loader.startQuery(
                        16,
                        this,
                        GlomperStore.contentUri("stream/view"),
                        null,
                        "posts.original_id is null and posts._is_subscription = 1 and (places_table.is_event is null or places_table.is_event = 0)",
                        null, getOrder());
            } else {
                loader.startQuery(16, this,
                        GlomperStore.contentUri("stream/view"), null, "posts.original_id is null and "
                                + "posts.user_id in (" + userIds + ")", null, getOrder());
            }

        } else if (streamId > 0) {
            loader.startQuery(16, this,
                    ContentUris.withAppendedId(GlomperStore.contentUri("_feeds"), streamId), null,
                    "posts.original_id is null", null, getOrder());
        } else {
            if (mode == StreamMode.USER_EVENTS_FEED) {
                loader.startQuery(16, this,
                        GlomperStore.contentUri("stream/view"),
                        null,
                        "posts.original_id is null and posts.user_id in (" + userIds + ") and posts.is_event = 1",
                        null, getOrder());
            } else if (mode == StreamMode.USER_PLANS_FEED) {
                loader.startQuery(16, this,
                        GlomperStore.contentUri("stream/view"), null, "posts.is_plan = 1 and posts.user_id = "
                                + userIds, null, getOrder());
            } else if (mode == StreamMode.EVENT_FEED) {
                // With userIds "42", the selection reads "posts.original_id is null and
                // (posts.place_id = 42 or posts.event_id = 42 or posts._id = 42)".
                loader.startQuery(16, this,
                        GlomperStore.contentUri("stream/view"),
                        null,
                        "posts.original_id is null" + " and ("
                                + "posts.place_id = " + getLocalPostId()
                                + (getRemotePostId() == 0 ? "" : " or posts.place_id = "
                                        + getRemotePostId())
                                + " or " + "posts.event_id = " + getLocalPostId()
                                + " or " + "posts._id = " + getLocalPostId()
                                + ")", null, getOrder());
            } else if (mode == StreamMode.PLACES_FEED || mode == StreamMode.USER_POSTS_FEED) {
                // PLACES_FEED filters on place_id and USER_POSTS_FEED on user_id, both against the
                // userIds list.
                loader.startQuery(16, this,
                        GlomperStore.contentUri("stream/view"), null, "posts.original_id is null and posts."
                                + (mode == StreamMode.PLACES_FEED ? "place_id" : "user_id") + " in (" + userIds + ")",
                        null, getOrder());
            } else if (mode == StreamMode.EVENTS) {
                // The subclass fragment is added to the URI. Its extra selection is appended with
                // no separator, so it must begin with its own " and ...".
                loader.startQuery(16, this,
                        GlomperStore.contentUriWithFragment("stream/view", getEventQueryFragment()), null,
                        "posts.original_id is null and posts.is_event = 1" + getEventAdditionalSelection(), null, getOrder());
            } else if (mode == StreamMode.PLANS_SUBS) {
                loader.startQuery(16, this,
                        GlomperStore.contentUri("stream/view"), null, "posts._is_subscription = 1 and posts.is_plan = 1 " + getEventAdditionalSelection(), null, getOrder());
            } else if (mode == StreamMode.FAV_PLANS) {
                loader.startQuery(16, this,
                        GlomperStore.contentUri("stream/view"), null, "posts.is_plan = 1" + getEventAdditionalSelection(), null, getOrder());
            } else {
                loader.startQuery(16, this,
                        GlomperStore.contentUri("stream/view"), null, "posts.original_id is null", null, getOrder());
            }
        }
        // Each query takes one progress count; onStreamsQueryComplete releases it with
        // setProgress(false, false).
        setProgress(true);
    }


    /**
     * Newest first by last_id, with _id breaking ties.
     */
    protected String getOrder() {
        return "posts.last_id DESC, posts._id DESC";
    }

    protected String getEventQueryFragment() {
        return null;
    }
    
    protected String getEventAdditionalSelection() {
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Group fragments listen on the subscription URI for stream 0 rather than their own id.
        final long streamId = group ? 0 : this.streamId;
        Uri url;
        if (mode == StreamMode.NORMAL) {
            url = Uri.withAppendedPath(GetSubscriptionCommand.URI_NOTIFY, Long.toString(streamId));
        } else if (mode == StreamMode.EVENTS) {
            url = Uri.withAppendedPath(GetAllEventsCommand.URI_NOTIFY, Long.toString(0));
        } else if (mode == StreamMode.EVENT_FEED) {
            url = Uri.withAppendedPath(GetEventFeedCommand.URI_NOTIFY, userIds);
        } else if (mode == StreamMode.POSTER_STREAM) {
            url = UpdatePostresService.URI_NOTIFY;
        } else {
            url = Uri.withAppendedPath(GetUserFeedCommand.URI_NOTIFY, userIds);
        }
        // Registered with notifyForDescendants false, so the observer hears only changes notified
        // on this URI or its ancestors, not on its children.
        getActivity().getContentResolver().registerContentObserver(url, false, observer);
        // Restores the scroll position saved by onPause.
        if (listState != null) {
            listView.onRestoreInstanceState(listState);
        }
        manager.onFragmentResume(this);

        // General modes refresh when never updated or when more than 300000 ms (5 minutes) have
        // passed. For example, updatedAt 1000000 and now 1400000 differ by 400000, so a refresh
        // starts. If the manager refuses, the previous state is restored.
        if (isGeneralMode() &&
                (updatedAt == -1 || (-1) != updatedAt && System.currentTimeMillis() - updatedAt > 5 * 60 * 1000)) {
            log.d("StreamListFragment: time to refresh data");
            final State previousState = state;
            state = State.LOADING_NEW;
            if (!manager.refresh(this)) {
                state = previousState;
            }
        }

        // This runs after the staleness check, so the check uses the in-memory time, not the
        // stored one.
        if (isGeneralMode()) {
            updateLastUpdateTime();
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume. Resetting smallProgressCounter to zero lets the next
        // setProgress(false, false) hide the loading view even if operations are still pending.
        manager.onFragmentPause(this);
        getActivity().getContentResolver().unregisterContentObserver(observer);
        listState = listView.onSaveInstanceState();
        smallProgressCounter = 0;
        setListProgress(false);
        setProgress(false, false);
        if (this instanceof CreatePanelView.CreatePanelSupportedFragment) {
            ((CreatePanelView.CreatePanelSupportedFragment) this).closeCreatePanel();
        }
        super.onPause();
    }

    private void updateLastUpdateTime() {
        // A stored time of 0 means none was saved, so updatedAt and the header label are left as
        // they are.
        long time = Storage.getLastStreamUdpateTime(getActivity());
        if (time != 0) {
            updatedAt = time;
            listView.setLastUpdated(dateFormat.dateFormatFmt(updatedAt));
        }
    }

    /**
     * Only adds the footer when none is attached, so an attached end-of-stream footer also blocks
     * the loading footer.
     */
    private void addLoadingFooter() {
        log.d("STREAM: addLoadingFooter try");
        if (!footerAdded) {
            log.d("STREAM: addLoadingFooter added");
            listView.addFooterView(footer);
            footerAdded = true;
        }
    }

    /**
     * Removes both footers whenever one is attached. With endOfStream true it then attaches the
     * end footer and keeps footerAdded true; otherwise it refreshes the empty message.
     */
    private void removeLoadingFooter(final boolean endOfStream) {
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
    public void onFirstLoaded(final boolean endOfStream) {
        log.d("STREAM: onFirstLoaded: " + state);
        setProgress(false);
        if (state == State.LOADING_NEW || state == State.UNKNOWN) {
            state = State.READY;
        }
        removeLoadingFooter(endOfStream);
    }

    @Override
    public void onOlderLoaded(final boolean endOfStream) {
        log.d("STREAM: onOlderLoaded: state=%s, endOfStream=%s", state, endOfStream);
        // Stores the real end flag, replacing the guard value set by the scroll listener.
        this.endOfStream = endOfStream;
        setProgress(false);
        if (state == State.LOADING_OLD) {
            state = State.READY;
        }
        removeLoadingFooter(endOfStream);
    }

    /**
     * The metadata query uses token 32. Releasing one count and then adding one leaves the counter
     * unchanged here, and onMetadataQueryComplete releases it at the end.
     */
    private void startMetadataQuery() {
        setProgress(false, false);
        loader.cancelOperation(32);
        setProgress(true);
        loader.startQuery(32, this, uriMetadataPosts, null, null, null, null);
    }

    /**
     * READY means idle and able to start a refresh or an older-page load; the observer and the
     * callbacks move the fragment between these phases.
     */
    private enum State {
        UNKNOWN, // not started loading
        READY,
        LOADING_NEW, // loading new posts
        LOADING_OLD,
    }

    @Override
    public void onStreamsQueryComplete(final Cursor cursor) {
        // A detached fragment only closes the cursor. Otherwise the old cursor is handed back from
        // the activity's management before the new one is managed and shown.
        if (getActivity() == null) {
            cursor.close();
        } else {
            log.d("STREAM: onStreamsQueryComplete: " + state);
            final CursorAdapter adapter = listView.getCursorAdapter();
            if (adapter != null && adapter.getCursor() != null) {
                getActivity().stopManagingCursor(adapter.getCursor());
            }
            getActivity().startManagingCursor(cursor);
            listView.changeCursor(cursor);

            final State oldState = this.state;
            switch (state) {
                case UNKNOWN:
                case READY:
                    // An empty result in NORMAL mode runs the metadata query to see if data was
                    // ever fetched. Other modes show the empty message only from READY; UNKNOWN
                    // keeps waiting.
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
                    // On the first result, non-general modes always ask the manager for a network
                    // load, whether rows came back or not.
                    if (oldState == State.UNKNOWN && !isGeneralMode()) {
                        manager.load(AbsAutoRefreshListFragment.this);
                    }
                    break;
                default:
                    // nothing
            }

            if (cursor.getCount() != 0) {
                setListProgress(false);
                hideNoPostMsg();
            }
            // Releases the count taken by loadContent without touching the last-update time.
            setProgress(false, false);
        }
    }

    @Override
    public void onMetadataQueryComplete(final Cursor cursor) {
        // A metadata row supplies updated_at. No row means nothing was synced yet, so the manager
        // is asked to load. The cursor is closed here on every path because it is never managed.
        if (cursor.moveToFirst()) {
            updatedAt = cursor
                    .getLong(cursor.getColumnIndex("updated_at"));
            switch (state) {
                case UNKNOWN:
                    setupNoItemsMessage();
                    state = State.READY;
                    break;
                case LOADING_OLD:
                    state = State.READY;
                    break;
                default:
                    log.w(new IllegalStateException("Unexpected state in onMetadataQueryComplete: " + state),
                            "unexpcted state");
            }
        } else {
            manager.load(this);
        }
        setListProgress(false);
        setProgress(false, false);
        cursor.close();
    }

    private void setupNoItemsMessage() {
        // Nothing is shown while UNKNOWN. After that, an empty list shows the message and hides
        // the full-list progress.
        if (state != State.UNKNOWN) {
            noItems.setVisibility(listView.getCount() > 0 ? View.GONE : View.VISIBLE);
            if (listView.getCount() == 0) {
                setListProgress(false);
            }
        }
    }

    @Override
    public void setProgress(final boolean inProgress) {
        setProgress(inProgress, true);
    }

    @Override
    public void setProgress(final boolean inProgress, final boolean updateTime) {
        if (getActivity() != null) {
            final View progressBar = listView.getLoadingView();
            if (progressBar != null) {
                if (inProgress) {
                    smallProgressCounter++;
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    if (smallProgressCounter > 0) {
                        smallProgressCounter--;
                    }
                    if (smallProgressCounter == 0) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
            if (!inProgress &&
                    updateTime &&
                    isGeneralMode()) {
                updateLastUpdateTime();
            }
        }
    }

    /**
     * Re-shows the small loading view while counted operations remain.
     */
    private void checkProgress() {
        if (smallProgressCounter > 0) {
            listView.getLoadingView().setVisibility(View.VISIBLE);
        }
    }

    private void likePost(final int postId, final boolean actionLike) {
        // The object id is the post id, with -1L as the second id, and only the action differs
        // between like and unlike.
        final AsyncRatingCommand likeCommand = new AsyncRatingCommand(
                RatingCommand.ObjectType.POST, postId, -1L,
                actionLike ? RatingCommand.Action.LIKE : RatingCommand.Action.UNLIKE, null);
        likeCommand.start(getActivity());
    }

    /**
     * Reached from both the content observer and the adapter's change listener. It clears the
     * progress and the empty message once the adapter has rows.
     */
    protected void onContentChanged() {
        if (getAdapter() != null && getAdapter().getCount() != 0) {
            setListProgress(false);
            hideNoPostMsg();
        }
    }

    abstract protected int getLayout();

    /**
     * Called once in onActivityCreated; the result also receives scroll state changes from the
     * scroll listener.
     */
    abstract protected ScrollableAdapter creaetAdapter();

    public void scrollToUp() {
        listView.setSelectionAfterHeaderView();
    }

    @Override
    public void hideNoPostMsg() {
        noItems.setVisibility(View.GONE);
    }

    @Override
    public StreamMode getMode() {
        return mode;
    }

    public LazyImageBinderAsync2 getImageBinder() {
        return imageBinder;
    }

    /**
     * NORMAL and EVENTS get the timed refresh and the last-updated label, and they skip the
     * manager load on their first results.
     */
    private boolean isGeneralMode() {
        return mode == StreamMode.NORMAL || mode == StreamMode.EVENTS;
    }

    public ScrollableAdapter getAdapter() {
        return adapter;
    }

    public PullToRefreshListView getListView() {
        return listView;
    }

    /**
     * Controls the full-list progress view, which is separate from the counted small loading view.
     */
    protected void setListProgress(final boolean isProgress) {
        if (isProgress) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    protected int getFooterLoadingLayout() {
        return R.layout.loading_row;
    }

    protected int getFooterEndOfStreamLayout() {
        return R.layout.end_of_stream_row;
    }

    public void setNoItemsText(final int resId) {
        noItems.setText(resId);
    }

    /**
     * Stops scroll paging until onOlderLoaded stores a new value.
     */
    public void setEndOfStream() {
        endOfStream = true;
    }
}
