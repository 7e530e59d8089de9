/*
 * Lists one user's events, newest start date first, and mirrors the same rows on a map, with list
 * and map buttons switching between the two. create packs the user, city, radius, location and
 * friend flag into arguments, and initSubArguments reads them back once the view exists.
 * onActivityCreated wires the loading view, the row click that opens EventDetailsListActivity, the
 * count views and the buttons. Each finished stream query is published to the map and keeps the
 * shown event count in step with the adapter.
 */
package com.quanolor.event.ui.activities.events;

import android.app.ActivityManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.network.PostType;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.events.adapter.EventsAdapter;
import com.quanolor.event.ui.activities.events.adapter.EventsByTypeAdapter;
import com.quanolor.event.ui.activities.streams.AbsAutoRefreshListMapFragment;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.utils.TaskUtils;

public class UserEventsListFragment extends AbsAutoRefreshListMapFragment implements OnClickListener {
    private TextView eventsCount;
    private TextView eventsFilterCriteriaTitle;
    private ImageView btnOnlyFriends;
    private ImageView btnAllPeople;

    /**
     * Starts at ALL; changePeopleMode replaces it and reloads, and getEventQueryFragment reads it
     * on each load.
     */
    private ProviderHelper.PeopleFilter peopleFilter = ProviderHelper.PeopleFilter.ALL;
    private ImageView btnMap;
    private ImageView btnList;
    private String cityName;
    private int radius;
    private Location location;
    private boolean isFriend = false;
    private final Handler handler = new Handler();
    protected static final String ARG_CITY_NAME_STRING = "EventsListFragment.ARG_CITY_NAME_STRING";
    protected static final String ARG_RADIUS_INT = "EventsListFragment.ARG_RADIUS_INT";
    protected static final String ARG_LOCATION = "EventsListFragment.ARG_LOCAITON";
    protected static final String ARG_USER_NAME= "EventsListFragment.ARG_USER_NAME";
    protected static final String ARG_IS_FRIEND = "EventsListFragment.ARG_IS_FRIEND";
    private ActivityManager activityManager;

    private final ContentObserver eventsCountObserver = new ContentObserver(handler) {
        @Override
        public void onChange(final boolean selfChange) {
            getAdapter();
        }
    };

    public static UserEventsListFragment create(long userId, String userName, boolean isFriend, String cityName, int radius, Location location) {
        UserEventsListFragment eventFragment = new UserEventsListFragment();
        Bundle args = new Bundle();
        // Fixed arguments select the user events feed in group mode; the user id travels as a
        // string in the user-ids argument and the stream id is set to -2.
        args.putString(ARG_FEED_MODE_ENUM,  StreamMode.USER_EVENTS_FEED.name());
        args.putBoolean(ARG_IS_GROUP_BOOL, true);
        args.putString(ARG_CITY_NAME_STRING, cityName);
        args.putInt(ARG_RADIUS_INT, radius);
        args.putParcelable(ARG_LOCATION, location);
        args.putString(ARG_USER_IDS_STRING, String.valueOf(userId));
        args.putLong(ARG_STREAM_ID_LONG, -2L);
        args.putString(ARG_USER_NAME, userName);
        args.putBoolean(ARG_IS_FRIEND, isFriend);

        eventFragment.setArguments(args);
        return eventFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reloads at once, so the next query picks up the new filter through getEventQueryFragment.
     */
    public void changePeopleMode(ProviderHelper.PeopleFilter mode) {
        peopleFilter = mode;
        loadContent();
    }

    @Override
    protected String getOrder() {
        return "posts.start_date DESC";
    }

    @Override
    protected String getEventQueryFragment() {
        // ALL adds no extra query part; any other filter adds the fixed fragment "frineds".
        return peopleFilter == ProviderHelper.PeopleFilter.ALL ? null : "frineds";
    }

    @Override
    protected boolean isListenScroll() {
        return true;
    }

    @Override
    public UserEventsListActivity getBaseActivity() {
        return (UserEventsListActivity)getActivity();
    }

    @Override
    protected void initSubArguments(Bundle args) {
        super.initSubArguments(args);
        cityName = args.getString(ARG_CITY_NAME_STRING);
        radius = args.getInt(ARG_RADIUS_INT);
        location = (Location) args.getParcelable(ARG_LOCATION);
        isFriend = args.getBoolean(ARG_IS_FRIEND);
        // getView() must be non-null here, so this has to run after the layout is inflated; the
        // user name fills the user_events_title format string.
        TextView userNameTextView = (TextView) getView().findViewById(R.id.user_name);
        String userName = String.format(getString(R.string.user_events_title), args.getString(ARG_USER_NAME));
        userNameTextView.setText(userName);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept for the row click below, which opens details only while TaskUtils reports this
        // activity as the current one.
        activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        getBaseActivity().initMap();
        View indicator = getView().findViewById(R.id.screen_progress_block);
        getListView().setLoadingView(indicator);
        ((EventsAdapter) getAdapter()).setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TaskUtils.isThisActivityCurrent(activityManager ,getActivity().getComponentName())){
                    // Each row view carries a PostIdHolder as its tag; a post id of 0 or below
                    // opens nothing, the same guard EventDetailsListActivity.start applies.
                    EventsAdapter.PostIdHolder holder = (EventsAdapter.PostIdHolder) v.getTag();
                    long eventPostId = holder.getPostId();
                    if (eventPostId > 0) {
                        EventDetailsListActivity.start(getActivity(), eventPostId, holder.getRemoteId(),   PostType.EVENT);
                    }
                }
            }
        });
        eventsCount = (TextView) getView().findViewById(R.id.events_count);
        eventsFilterCriteriaTitle = (TextView) getView().findViewById(R.id.events_filter_criteria_title);
        initButtons();
        updateSearchCriteriaText(cityName);
    }

    @Override
    protected int getNoMoreText() {
        return R.string.no_more_events;
    }

    private void updateSearchCriteriaText(String cityName) {
    }


    private void initButtons() {
        btnOnlyFriends = (ImageView) getView().findViewById(R.id.bt_event_list_friends_mode);
        btnAllPeople = (ImageView) getView().findViewById(R.id.bt_event_list_all_people_mode);
        // Image level 1 draws a button as selected and 0 as unselected, so isFriend picks which
        // people button starts selected.
        if(isFriend){
            btnAllPeople.setImageLevel(0);
            btnOnlyFriends.setImageLevel(1);
        }else{
            btnOnlyFriends.setImageLevel(0);
            btnAllPeople.setImageLevel(1);
        }

        btnMap = (ImageView) getView().findViewById(R.id.bt_event_list_map_mode);
        btnList = (ImageView) getView().findViewById(R.id.bt_event_list_list_mode);
        // The list starts selected; each mode button sets both levels before switching, so exactly
        // one of the two stays selected.
        btnList.setImageLevel(1);
        btnMap.setImageLevel(0);

        btnMap.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                btnList.setImageLevel(0);
                btnMap.setImageLevel(1);

                showMap();
            }
        });

        btnList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                btnList.setImageLevel(1);
                btnMap.setImageLevel(0);
                showList();
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected int getLayout() {
        return  R.layout.user_events_list;
    }

    @Override
    protected ScrollableAdapter creaetAdapter() {
        // Clears the divider on the inner list before the adapter is built.
        getListView().getListView().setDivider(null);
        return new EventsByTypeAdapter(getActivity(), getImageBinder());
    }

    protected StreamFragmentownerDelegate getDelegate() {
        return (StreamFragmentownerDelegate) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // notifyForDescendants is false, so only changes notified on exactly the stream/view URI
        // reach eventsCountObserver; onPause removes it again.
        getActivity().getContentResolver().registerContentObserver(
                Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/view"), false,
                eventsCountObserver);
    }

    @Override
    public void onPause() {
        getActivity().getContentResolver().unregisterContentObserver(eventsCountObserver);
        super.onPause();
    }

    @Override
    public void onStreamsQueryComplete(Cursor result) {
        super.onStreamsQueryComplete(result);
        // A null cursor skips the map and the observer, but the count still updates below.
        if (result != null) {
            publishCursor2Map(result);

            // Each query result gets its own observer, which refreshes the count and the menu
            // whenever that cursor's data changes; getBaseActivity() is checked because the
            // fragment may already be detached.
            result.registerContentObserver(new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    UserEventsListFragment.this.updateEventsCount();
                    if (getBaseActivity() != null) {
                        getBaseActivity().runMenuUpdater();
                    }
                }
            });
        }
        updateEventsCount();
    }

    private void updateEventsCount() {
        Adapter adapter = getAdapter();
        // With no adapter both the count and the title are hidden; otherwise the count shows
        // adapter.getCount(), so 12 rows show "12".
        if (adapter == null) {
            eventsCount.setVisibility(View.GONE);
            eventsFilterCriteriaTitle.setVisibility(View.GONE);
        } else {
            eventsFilterCriteriaTitle.setVisibility(View.VISIBLE);
            eventsCount.setVisibility(View.VISIBLE);
            eventsCount.setText(String.valueOf(adapter.getCount()));
        }
    }

    public void updateLocation(Location location) {

    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    protected int getFooterLoadingLayout() {
        return R.layout.loading_row_normal;
    }

    @Override
    protected int getFooterEndOfStreamLayout() {
        return R.layout.end_of_stream_row_normal;
    }
}
