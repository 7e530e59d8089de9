/*
 * Shows story posts as a list and a map for one of several stream modes: friends, favorites, a
 * single user, popular nearby, or the default. The static factory packs the mode, city, radius,
 * location and user into fragment arguments. initSubArguments reads them back and sets the title,
 * and onActivityCreated wires the item clicks, the list/map toggle, the filter button and the
 * lifestream button. The chosen kinds and filterMode are shared state: setFilter replaces them,
 * updateFilterText displays them, and getEventAdditionalSelection turns them into extra SQL
 * conditions. Location updates go through updateSearchCriteriaLocation, which reloads content and
 * moves the map only when the location or radius changes.
 */
package com.quanolor.event.ui.activities.story;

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
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.network.PostType;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.MyStreamActivity;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.quanolor.event.ui.activities.events.adapter.EventsAdapter;
import com.quanolor.event.ui.activities.events.adapter.EventsAdapter.PostIdHolder;
import com.quanolor.event.ui.activities.events.adapter.EventsByTypeAdapter;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.story.StoryFilterActivity.FilterMode;
import com.quanolor.event.ui.activities.streams.AbsAutoRefreshListMapFragment;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.ui.activities.streams.StreamFilterUtils;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.ui.controls.CreatePanelView.CreatePanelSupportedFragment;
import com.quanolor.event.utils.TaskUtils;
import com.google.android.maps.GeoPoint;

import java.util.HashSet;

public class StoriesListFragment extends AbsAutoRefreshListMapFragment implements OnClickListener,
        CreatePanelSupportedFragment {
    
    /**
     * Argument keys written by create and read back in initSubArguments; because fragment
     * arguments survive recreation, the key strings must stay the same on both sides.
     */
    protected static final String ARG_CITY_NAME_STRING = "EventsListFragment.ARG_CITY_NAME_STRING";
    
    protected static final String ARG_RADIUS_INT = "EventsListFragment.ARG_RADIUS_INT";
    
    protected static final String ARG_LOCATION = "EventsListFragment.ARG_LOCAITON";
    
    protected static final String ARG_IS_FRIEND = "EventsListFragment.ARG_IS_FRIEND";
    
    protected static final String ARG_USER_NAME = "EventsListFragment.ARG_USER_NAME";
    
    private ImageView btnList;
    
    private ImageView btnMap;
    
    private String cityName;
    
    private int radius;
    
    private Location location;
    
    private boolean isFriend = false;
    
    /**
     * Post kind codes picked in the filter screen; an empty set means no kind restriction, both in
     * the query and in the filter title.
     */
    private HashSet<Integer> kinds = new HashSet<Integer>();
    
    /**
     * Starts as ALL, is forced to FRIENDS for FRIENDS_STORIES in onActivityCreated, and is later
     * replaced by setFilter.
     */
    private FilterMode filterMode = FilterMode.ALL;
    
    private TextView eventsFilterTitle;
    
    private final Handler handler = new Handler();
    
    /**
     * Delivers onChange through the fragment's handler, so on the looper of the thread that built
     * the fragment; it is registered only between onResume and onPause.
     */
    private final ContentObserver eventsCountObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            updateEventsCount();
        }
    };
    
    private CreatePanelView createPanelView;
    
    private ActivityManager activityManager;
    
    /**
     * The stream id is fixed at -2 and the group flag at true; the friend and favorite flags
     * follow from the mode, e.g. FAV_STORIES stores isFriend false and isFavorite true. userId is
     * stored as its decimal string in the user-ids argument.
     */
    public static StoriesListFragment create(StreamMode mode, String cityName, int radius, Location loc,
            long userId, String userName) {
        StoriesListFragment fragment = new StoriesListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FEED_MODE_ENUM, mode.name());
        args.putBoolean(ARG_IS_GROUP_BOOL, true);
        args.putString(ARG_CITY_NAME_STRING, cityName);
        args.putInt(ARG_RADIUS_INT, radius);
        args.putParcelable(ARG_LOCATION, loc);
        args.putLong(ARG_STREAM_ID_LONG, -2L);
        args.putBoolean(ARG_IS_FRIEND, mode == StreamMode.FRIENDS_STORIES);
        args.putBoolean(ARG_IS_FAVORITE, mode == StreamMode.FAV_STORIES);
        args.putString(ARG_USER_IDS_STRING, String.valueOf(userId));
        args.putString(ARG_USER_NAME, userName);
        fragment.setArguments(args);
        return fragment;
    }
    
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected String getOrder() {
        // Newest start date first.
        return "posts.start_date DESC";
    };
    
    @Override
    protected String getEventQueryFragment() {
        return null;
    }
    
    @Override
    protected boolean isListenScroll() {
        return true;
    };
    
    @Override
    public StoriesCatalogActivity getBaseActivity() {
        return (StoriesCatalogActivity)getActivity();
    }
    
    /**
     * Looks up the title view, so getView() must already exist when this runs. Any mode not listed
     * falls back to the generic stories title.
     */
    protected void initSubArguments(Bundle args) {
        super.initSubArguments(args);
        
        cityName = args.getString(ARG_CITY_NAME_STRING);
        radius = args.getInt(ARG_RADIUS_INT);
        location = args.getParcelable(ARG_LOCATION);
        isFriend = args.getBoolean(ARG_IS_FRIEND);
        String userName = args.getString(ARG_USER_NAME);
        TextView title = (TextView)getView().findViewById(R.id.user_name);
        switch (getMode()) {
            case FRIENDS_STORIES:
                title.setText(R.string.menu_friends_events);
                break;
            case FAV_STORIES:
                title.setText(R.string.menu_fav_events);
                break;
            case USER_STORIES:
                title.setText(String.format(getString(R.string.user_stories_title), userName));
                break;
            case POPULAR_NEARBY:
                title.setText(R.string.menu_popular_nearby);
                break;
            default:
                title.setText(R.string.title_stories);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // These three modes are marked as ended from the start, unlike USER_STORIES and the
        // default mode.
        setNoItemsText(R.string.stream_no_stories);
        if (getMode() == StreamMode.FAV_STORIES || getMode() == StreamMode.FRIENDS_STORIES
                || getMode() == StreamMode.POPULAR_NEARBY) {
            setEndOfStream(true);
        }
        
        if (getMode() == StreamMode.FRIENDS_STORIES) {
            filterMode = FilterMode.FRIENDS;
        }
        
        createPanelView = (CreatePanelView)getView().findViewById(R.id.create_panel_view);
        activityManager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        
        getBaseActivity().initMap();
        
        View v = getView().findViewById(R.id.screen_progress_block);
        getListView().setLoadingView(v);
        ((EventsAdapter)getAdapter()).setOnItemClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Clicks are ignored unless TaskUtils reports this activity as current; the row
                // tag must be the adapter's PostIdHolder, and ids of zero or less open nothing.
                if (TaskUtils.isThisActivityCurrent(activityManager, getActivity().getComponentName())) {
                    final PostIdHolder holder = (PostIdHolder)v.getTag();
                    long id = holder.getPostId();
                    if (id > 0) {
                        EventDetailsListActivity.start(getActivity(), id, holder.getRemoteId(),
                                PostType.STORY);
                    }
                }
            }
        });
        eventsFilterTitle = (TextView)getView().findViewById(R.id.events_filter_title);
        initButtons();
        
        // Must come after eventsFilterTitle is looked up, because updateFilterText writes into it.
        updateFilterText();
        updateSearchCriteriaText(cityName);
        // A single user's stories hide the lifestream button; every other mode uses it to open the
        // activity feed.
        if (getMode() == StreamMode.USER_STORIES) {
            getView().findViewById(R.id.btn_lifestream).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.btn_lifestream).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyStreamActivity.start(getActivity(), MenuEnum.ACTIVITY_FEED, false, false);
                }
            });
        }
        getView().findViewById(R.id.btn_filter).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // The filter mode is passed by ordinal, and setFilter maps it back through
                // FilterMode.values(), so the two sides rely on the same enum order.
                StoryFilterActivity.start(getActivity(), filterMode.ordinal(), kinds,
                        2,
                        getMode() == StreamMode.FRIENDS_STORIES);
            }
            
        });
    }
    
    @Override
    protected int getNoMoreText() {
        return R.string.no_more_events;
    }
    
    private void updateSearchCriteriaText(String cityName) {
    }
    
    private void initButtons() {
        btnMap = (ImageView)getView().findViewById(R.id.bt_event_list_map_mode);
        btnList = (ImageView)getView().findViewById(R.id.bt_event_list_list_mode);
        // Image level 1 marks the active button and 0 the other; the screen starts in list mode.
        btnList.setImageLevel(1);
        btnMap.setImageLevel(0);
        
        btnMap.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                btnList.setImageLevel(0);
                btnMap.setImageLevel(1);
                showMap();
            }
        });
        
        btnList.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                btnList.setImageLevel(1);
                btnMap.setImageLevel(0);
                showList();
            }
        });
    }
    
    protected StreamFragmentownerDelegate getDelegate() {
        return (StreamFragmentownerDelegate)getActivity();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Watches only the exact stream/view URI, not its descendants; it is paired with the
        // unregister in onPause so no count updates arrive while paused.
        getActivity().getContentResolver().registerContentObserver(
                Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/view"), false, eventsCountObserver);
    }
    
    @Override
    public void onPause() {
        getActivity().getContentResolver().unregisterContentObserver(eventsCountObserver);
        super.onPause();
    }
    
    @Override
    public void onStreamsQueryComplete(Cursor cursor) {
        super.onStreamsQueryComplete(cursor);
        // Each non-null cursor is pushed to the map and gets its own observer that refreshes the
        // count and the activity menu. The null check on getBaseActivity guards against a
        // notification arriving after the fragment is detached.
        if (cursor != null) {
            publishCursor2Map(cursor);
            cursor.registerContentObserver(new ContentObserver(new Handler()) {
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
        getAdapter();
    }
    
    public void onClick(View v) {
    }
    
    @Override
    protected int getLayout() {
        return R.layout.stories_list;
    }
    
    @Override
    protected ScrollableAdapter creaetAdapter() {
        // Removes list dividers before the adapter is built.
        getListView().getListView().setDivider(null);
        return new EventsByTypeAdapter(getActivity(), getImageBinder());
    }
    
    public void updateLocation(Location loc) {
        // Keeps the current radius and city name; only the location is replaced.
        updateSearchCriteriaLocation(radius, loc, cityName);
    }
    
    /**
     * No location, or one at exactly 0,0, falls back to the unfiltered events filter. For example,
     * a null location leaves lat and lon at 0, so getEventsFilter() is returned; otherwise the
     * filter is built around lat/lon within radius.
     */
    public String getFilter() {
        double lat = 0;
        double lon = 0;
        if (getSearchLocation() != null) {
            lat = getSearchLocation().getLatitude();
            lon = getSearchLocation().getLongitude();
        }
        return (lat == 0 && lon == 0) ? StreamFilterUtils.getEventsFilter()
                : StreamFilterUtils.getEventsFilter(lat, lon, radius);
    }
    
    @Override
    protected int getFooterLoadingLayout() {
        return R.layout.loading_row_normal;
    }
    
    @Override
    protected int getFooterEndOfStreamLayout() {
        return R.layout.end_of_stream_row_normal;
    }
    
    private Location getSearchLocation() {
        return location;
    }
    
    public void updateSearchCriteriaLocation(int radius, Location loc, String cityName) {
        // Favorite streams ignore location updates entirely, including the city name.
        if (isFavorite) {
            return;
        }
        this.cityName = cityName;
        // The shared filters are updated on every call, even when the check below finds no change.
        StreamFilterUtils.updateFilterLocation(filters, loc, radius);
        // && binds tighter than ||, so a radius change alone counts as a change. For example, loc
        // null with radius 5 then 10 gives true, and location is then set to null.
        boolean changed = (loc != null) && !Utils.isLocationsEqual(this.location, loc) || this.radius != radius;
        if (changed && getActivity() != null) {
            resetMarkerOverlay();
            this.location = loc;
            this.radius = radius;
            loadContent();
            if (loc != null) {
                // Converts degrees to the integer microdegrees that GeoPoint expects, e.g. 52.5
                // becomes 52500000; the cast truncates toward zero.
                int lat = (int)(loc.getLatitude() * 1e6);
                int lng = (int)(loc.getLongitude() * 1e6);
                GeoPoint point = new GeoPoint(lat, lng);
                animateMapTo(point);
            }
            getManager().load(this);
        }
        // The city name is updated even when nothing reloads.
        updateSearchCriteriaText(cityName);
    }
    
    /**
     * Returns either an empty string or text starting with " and ", so it can be appended to an
     * existing where clause. Favorite and friends streams apply only the kinds condition and
     * ignore filterMode. Other modes combine up to three conditions through ProviderHelper.add.
     * For example, FRIENDS with a non-empty kinds set gives the friend/registered condition plus
     * the posts.kind condition.
     */
    @Override
    protected String getEventAdditionalSelection() {
        String result = "";
        if (getMode() == StreamMode.FAV_STORIES || getMode() == StreamMode.FRIENDS_STORIES) {
            if (!kinds.isEmpty()) {
                result += " and posts.kind in (" + ProviderHelper.setToString(kinds) + ")";
            }
            
        } else {
            String friendsOnlySelection = null;
            String nearbySelection = null;
            String kindsSelection = null;
            if (filterMode == FilterMode.FRIENDS) {
                friendsOnlySelection = "users_table.is_friend = 1 and users_table.register = 1 ";
            }
            if (filterMode == FilterMode.NEARBY) {
                // The nearby condition is built from the current location and radius, so it
                // follows the last accepted location update.
                nearbySelection = ProviderHelper.getNearbyPointSelectionWithNull(location, radius);
            }
            if (!kinds.isEmpty()) {
                kindsSelection = "posts.kind in (" + ProviderHelper.setToString(kinds) + ")";
            }
            StringBuilder builder = new StringBuilder();
            ProviderHelper.add(builder, friendsOnlySelection);
            ProviderHelper.add(builder, nearbySelection);
            ProviderHelper.add(builder, kindsSelection);
            if (builder.length() > 0) {
                result += " and " + builder.toString();
            }
        }
        return result;
    }
    
    /**
     * Copies the caller's kinds into this fragment's own set, and null leaves the set empty. mode
     * must be a valid FilterMode ordinal, or the array lookup throws. This method only updates the
     * title; it does not reload content.
     */
    public void setFilter(int mode, HashSet<Integer> kinds) {
        this.kinds.clear();
        if (kinds != null) {
            this.kinds.addAll(kinds);
        }
        filterMode = FilterMode.values()[mode];
        updateFilterText();
    }
    
    /**
     * Builds text such as everything/public from string resources. The first part shows whether
     * any kinds are chosen, and the second shows filterMode, with ALL and any unlisted mode shown
     * as public.
     */
    private void updateFilterText() {
        StringBuilder eventFilterText = new StringBuilder();
        if (kinds.isEmpty()) {
            eventFilterText.append(getString(R.string.filter_everything));
        } else {
            eventFilterText.append(getString(R.string.filter_chosen));
        }
        eventFilterText.append("/");
        switch (filterMode) {
            case FRIENDS:
                eventFilterText.append(getString(R.string.filter_friends));
                break;
            case NEARBY:
                eventFilterText.append(getString(R.string.filter_nearby));
                break;
            default:
                eventFilterText.append(getString(R.string.filter_public));
                break;
        }
        eventsFilterTitle.setText(eventFilterText.toString());
    }
    
    @Override
    public boolean isCreatePanelOpened() {
        // Reports closed when the panel view was never found.
        if (createPanelView != null && createPanelView.isOpened()) {
            return true;
        }
        return false;
    }
    
    @Override
    public void closeCreatePanel() {
        // Does nothing when the panel view is missing.
        if (createPanelView != null) {
            createPanelView.close();
        }
        
    }
    
}
