/*
 * Shows one user's profile: a header with avatar, name, last-visit text, counters, follow button
 * and a swipeable cover gallery, above that user's post stream. The header is filled from a local
 * content query in UserDetailsLoader, whose completion starts a photo-count query in
 * ImageAsyncQueryHandler. GetUserInfoCommand refreshes the data from the network; on reply it
 * clears the loading flag and reruns the local query. Content observers are registered in onResume
 * and removed in onPause, and they rerun these steps when the user's rows change. The loading flag
 * is shared by all these paths: while it is true, a counter with zero stays visible instead of
 * being hidden.
 */
package com.quanolor.event.ui.activities.user;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.network.commands.user.FollowUserCommand;
import com.quanolor.event.network.commands.users.GetUserInfoCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.ImageViewActivity;
import com.quanolor.event.ui.activities.events.UsersListActivity;
import com.quanolor.event.ui.activities.streams.AbsAutoRefreshListFragment;
import com.quanolor.event.ui.activities.streams.PostStreamAdapter;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.controls.CounterControl;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.view.RemoteImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The create panel contract is met through the panel view looked up in onActivityCreated.
 */
public class UserPostsListFragment extends AbsAutoRefreshListFragment implements CreatePanelView.CreatePanelSupportedFragment {

    /**
     * Argument key holding the profile's numeric user id, read back in onActivityCreated.
     */
    private final static String ARG_USER_ID = "userId";

    /**
     * Request code for UserCoverActivity; onActivityResult reacts only to this code together with
     * RESULT_OK.
     */
    private static final int REQ_CODE_COVER = 1;

    /**
     * Built-in cover drawables named as resource paths. CoverAdapter resolves any entry starting
     * with drawable/ through getIdentifier, and updateUi picks one at random when the profile has
     * no cover.
     */
    private static final List<String> COVERS_ONLY = Arrays.asList(
            "drawable/user_profile_gallery_3",
            "drawable/user_profile_gallery_4",
            "drawable/user_profile_gallery_5",
            "drawable/user_profile_gallery_6",
            "drawable/user_profile_gallery_7",
            "drawable/user_profile_gallery_8",
            "drawable/user_profile_gallery_9",
            "drawable/user_profile_gallery_10",
            "drawable/user_profile_gallery_11",
            "drawable/user_profile_gallery_12",
            "drawable/user_profile_gallery_13",
            "drawable/user_profile_gallery_14",
            "drawable/user_profile_gallery_15",
            "drawable/user_profile_gallery_16",
            "drawable/user_profile_gallery_17",
            "drawable/user_profile_gallery_18",
            "drawable/user_profile_gallery_19",
            "drawable/user_profile_gallery_2",
            "drawable/user_profile_gallery_20",
            "drawable/user_profile_gallery_21",
            "drawable/user_profile_gallery_1");
    /**
     * Shared by all instances; supplies the random fallback cover in updateUi.
     */
    private static Random random = new Random();
    private CreatePanelView createPanelView;
    /**
     * True while a GetUserInfoCommand is outstanding. It starts true so zero counters stay visible
     * until the first reply, and it keeps userEventsObserver from starting a second request.
     */
    private boolean loading = true;
    private RemoteImageView avatarImage;
    private TextView userName;
    private TextView textLastVisit;
    private CounterControl photoCounter;
    private CounterControl eventsCounter;
    private CounterControl peopleCounter;
    private ImageAsyncQueryHandler imageLoader;
    private long userId;
    private String avatar;
    private boolean isFollow;
    /**
     * Set while a FollowUserCommand is pending; follow clicks during that time are ignored.
     */
    private boolean isFollowInProgress;
    /**
     * Stays false until the first profile row reaches updateUi, so gallery selections made before
     * then are not saved as the user's cover.
     */
    private boolean coverLoaded;
    private String name;
    private UserDetailsLoader userLoader;
    private Drawable placeHodlerDrawable;
    private float lat;
    private float lon;
    private Gallery photoBgs;
    /**
     * Current cover name; updateUi compares against it so the gallery selection moves only when
     * the profile's cover differs.
     */
    private String cover;
    /**
     * Backing list of CoverAdapter, replaced wholesale by updateGalleryAdapter. Its own monitor
     * guards both that replacement and the index lookup in selectCurrentCover.
     */
    private List<String> coversCollection = new ArrayList<>();
    private CoverAdapter coverAdapter;
    private Button followButton;
    private DateToDescription dateFormat;

    /**
     * Sets the stream arguments the base list fragment reads: user-posts mode, stream id -2, the
     * group flag and the user id as a string. It also stores the numeric id for the header; for id
     * 42 the string argument is "42".
     */
    public static UserPostsListFragment create(long id) {
        UserPostsListFragment fragment = new UserPostsListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FEED_MODE_ENUM, StreamMode.USER_POSTS_FEED.name());
        args.putLong(ARG_STREAM_ID_LONG, -2);
        args.putBoolean(ARG_IS_GROUP_BOOL, true);
        args.putString(ARG_USER_IDS_STRING, Long.toString(id));
        args.putLong(ARG_USER_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    static {
        random.nextInt(UserPostsListFragment.COVERS_ONLY.size());
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected boolean isListenScroll() {
        return true;
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * Order matters here: views and query handlers are created before initHeaderButtons and
     * loadUserInfo use them. The cached profile is shown at once while a network fetch runs, and
     * its reply clears loading and re-queries so fresh data replaces cached data.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        createPanelView = (CreatePanelView) getView().findViewById(R.id.create_panel_view);
        dateFormat = new DateToDescription(getActivity());
        getListView().addHeader(View.inflate(getActivity(), R.layout.main_profile_photoblock, null));
        getListView().setLoadingView(getView().findViewById(R.id.screen_progress_block));
        imageLoader = new ImageAsyncQueryHandler(getActivity().getContentResolver());
        userLoader = new UserDetailsLoader(getActivity().getContentResolver());
        initCoverGallery();
        userId = getArguments().getLong(ARG_USER_ID);
        placeHodlerDrawable = getResources().getDrawable(R.drawable.event_details_photo_place_holder);
        initHeaderButtons();
        // On the signed-in user's own profile, the title replaces the name and last-visit text and
        // the activity's menu button is shown; updateFollowButton also leaves the follow button
        // untouched in this case.
        if (userId == Storage.getUserLongId(getActivity())) {
            getView().findViewById(R.id.my_profile_title).setVisibility(View.VISIBLE);
            textLastVisit.setVisibility(View.GONE);
            userName.setVisibility(View.GONE);
            getBaseActivity().initMenuButton();
            getBaseActivity().getMenuBtn().setVisibility(View.VISIBLE);
        } else {
            textLastVisit.setVisibility(View.VISIBLE);
        }
        loadUserInfo();
        // The second argument is true here and false for refresh and observer fetches. The reply
        // ignores resultCode, so a failed fetch also ends loading.
        new GetUserInfoCommand(userId, true, new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                loading = false;
                loadUserInfo();
            }
        }).start(getActivity());
    }

    /**
     * Pull-to-refresh puts the counters into their loading state and sets loading, so a zero count
     * read before the reply keeps its counter visible. The reply then stops the progress indicator
     * and re-reads the profile.
     */
    @Override
    protected void onRefresh() {
        setProgress(true);
        loading = true;
        showLoading(peopleCounter);
        showLoading(eventsCounter);
        showLoading(photoCounter);
        new GetUserInfoCommand(userId, false, new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                loading = false;
                loadUserInfo();
                setProgress(false);
            }
        }).start(getActivity());
    }

    @Override
    protected String getOrder() {
        // Newest event first, then newest post within that event, by descending row id.
        return "posts.event_last_id DESC, posts._id DESC";
    }

    /**
     * The gallery is handed to the host delegate as a scrollable area and starts with the built-in
     * covers until GalleryImageLoader replaces the list. A long press opens the cover picker, and
     * selecting an item saves that cover for the user once coverLoaded is set.
     */
    protected void initCoverGallery() {
        photoBgs = (Gallery) getView().findViewById(R.id.user_profile_photo_bg);
        getDelegate().setScrollableArea(photoBgs);
        coversCollection.addAll(COVERS_ONLY);
        photoBgs.setAdapter(coverAdapter = new CoverAdapter(getActivity(), coversCollection));
        photoBgs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                UserCoverActivity.startActivity(getActivity(), userId, REQ_CODE_COVER);
                return true;
            }
        });
        photoBgs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (coverLoaded) {
                    // setSelection from selectCurrentCover can also reach this listener after
                    // coverLoaded is set, so a programmatic selection is saved as well.
                    String cover = coverAdapter.getItem(arg0.getSelectedItemPosition());
                    log.d("CoverGallery: OnItemSelected(): cover=%s", cover);
                    new GalleryImageLoader().save(userId, cover);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Observers are registered before the avatar and cover list are refreshed. onPause removes
     * them, so no change notifications reach a paused fragment.
     */
    @Override
    public void onResume() {
        registerObserver();
        updateAvatar();
        new GalleryImageLoader().loadImages();
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_COVER && resultCode == Activity.RESULT_OK) {
            // Only the field changes here and the gallery does not move; updateUi later compares
            // the profile's cover against this value.
            cover = data.getStringExtra("cover");

        }
    }

    private void initHeaderButtons() {
        avatarImage = (RemoteImageView) getView().findViewById(R.id.user_post_avatar);
        userName = (TextView) getView().findViewById(R.id.user_name_text);
        followButton = (Button) getView().findViewById(R.id.btnFollow);
        textLastVisit = (TextView) getView().findViewById(R.id.textLastVisit);
        photoCounter = (CounterControl) getView().findViewById(R.id.photos_count);
        eventsCounter = (CounterControl) getView().findViewById(R.id.events_count);
        peopleCounter = (CounterControl) getView().findViewById(R.id.friends_count);
        peopleCounter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startUserList();
            }
        });
        photoCounter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImageViewActivity.runUserPhotos(getActivity(), userId);
            }
        });
        eventsCounter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((EventsApplication) getActivity().getApplication()).getActivityNavigator()
                        .startUserESPList(getActivity(), userId, Utils.cutName(name));
            }
        });
        followButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The toggle is optimistic: the flag flips and the button redraws at once. The
                // reply's follow value, which defaults to the flipped value, then overrides it,
                // and without a result bundle the flipped state stays.
                if (!isFollowInProgress) {
                    isFollow = !isFollow;
                    isFollowInProgress = true;
                    // The handler is created inside the click callback on the UI thread, so the
                    // reply runs there.
                    new FollowUserCommand(userId, isFollow, new ResultReceiver(new Handler()) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            isFollowInProgress = false;
                            if (resultData != null) {
                                isFollow = resultData.getBoolean("follow", isFollow);
                                updateFollowButton();
                                // An offline reply still updates the button, then shows a
                                // connection error only if the fragment is still attached.
                                if (resultData.getBoolean("offline") && getActivity() != null) {
                                    Toast.makeText(getActivity(), R.string.follow_connection_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }).start(getActivity());
                    updateFollowButton();
                }
            }
        });
    }

    private void startUserList() {
        UsersListActivity.runActivity(getActivity(), userId);
    }

    @Override
    public void onPause() {
        unregisterObserver();
        super.onPause();
    }

    /**
     * Three user-scoped URIs are watched: the profile row, new photos and new events. With
     * notifyForDescendants false, only notifications for these exact URIs arrive.
     */
    private void registerObserver() {
        if (getActivity() != null) {
            getActivity().getContentResolver().registerContentObserver(GlomperStore.contentUri("users/user", userId), false, userDetailsObserver);
            getActivity().getContentResolver().registerContentObserver(GlomperStore.contentUri("users_new_photo", userId), false, userPhotosObserver);
            getActivity().getContentResolver().registerContentObserver(GlomperStore.contentUri("users_new_event", userId), false, userEventsObserver);
        }
    }

    private void unregisterObserver() {
        if (getActivity() != null) {
            getActivity().getContentResolver().unregisterContentObserver(userDetailsObserver);
            getActivity().getContentResolver().unregisterContentObserver(userPhotosObserver);
            getActivity().getContentResolver().unregisterContentObserver(userEventsObserver);
        }
    }

    /**
     * A profile change reruns only the local query, without a network request.
     */
    private ContentObserver userDetailsObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            loadUserInfo();
        }
    };

    private ContentObserver userPhotosObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                imageLoader.loadImageCount();
            }
        }
    };

    private ContentObserver userEventsObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            // Skipped while a fetch is pending, so a burst of event notifications starts at most
            // one network request at a time.
            if (getActivity() != null && !loading) {
                loading = true;
                new GetUserInfoCommand(userId, false, new ResultReceiver(handler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        loading = false;
                        loadUserInfo();
                    }
                }).start(getActivity());
            }
        }
    };

    /**
     * Called only from UserDetailsLoader with the first profile row. A null cover falls back to a
     * random built-in one, and a lastUpdateTime of 0 shows a fixed text instead of a date.
     */
    private void updateUi(String avatar, String cover, String name, long lastUpdateTime, int friendCount, int eventCount,
                          boolean isFollow) {
        if (getActivity() != null) {
            this.avatar = avatar;
            log.d("CoverGallery: updateUi(): cover=%s", cover);
            coverLoaded = true;
            // When the profile has no cover, this.cover holds the random choice, which never
            // equals null. As a result, each profile reload picks a new random cover and reselects
            // it.
            if (this.cover == null || !this.cover.equals(cover)) {
                this.cover = cover;
                if (this.cover == null) {
                    this.cover = COVERS_ONLY.get(random.nextInt(COVERS_ONLY.size()));
                }
                selectCurrentCover();
            }
            this.isFollow = isFollow;
            updateAvatar();
            this.name = name;
            userName.setText(name);
            // Utils.isFullDateFormat decides whether the time of day is shown with the date.
            if (lastUpdateTime != 0) {
                textLastVisit.setText(
                        String.format(getString(R.string.last_visit_time),
                                Utils.isFullDateFormat(lastUpdateTime)
                                        ? dateFormat.dateFormatMyDateTime(lastUpdateTime)
                                        : dateFormat.dateFormatMyDateOnly(lastUpdateTime)));
            } else {
                textLastVisit.setText(R.string.profile_last_visit_on);
            }
            updateCounters(peopleCounter, friendCount);
            updateCounters(eventsCounter, eventCount);
            updateFollowButton();
        }
    }

    /**
     * Matches by exact string in the current list. A cover not yet in the list leaves the
     * selection unchanged until updateGalleryAdapter calls this again with the loaded covers.
     */
    protected void selectCurrentCover() {
        if (cover != null) {
            synchronized (coversCollection) {
                int index = coversCollection.indexOf(cover);
                if (index != -1 && photoBgs.getSelectedItemPosition() != index) photoBgs.setSelection(index);
            }
        }
    }


    private void updatePhotoCounter(int photosCount) {
        updateCounters(photoCounter, photosCount);
    }

    private void updateAvatar() {
        if (!TextUtils.isEmpty(avatar) && getActivity() != null) {
            // When bindImageNotAsync returns true, the big placeholder drawable is set on the
            // avatar. An empty avatar name or a detached fragment changes nothing.
            if (getImageBinder().bindImageNotAsync(ImageUtils.getAvatarX2Url(avatar), avatarImage)) {
                avatarImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.avatar_place_holder_big));
            }
        }
    }

    protected void updateFollowButton() {
        // Never shown for the signed-in user's own profile; otherwise the background, text and
        // colour follow isFollow.
        if (getActivity() != null && userId != Storage.getUserLongId(getActivity())) {
            if (isFollow) {
                followButton.setBackgroundResource(R.drawable.user_profile_unfollow);
                followButton.setText(R.string.btn_unfollow);
                followButton.setTextColor(getActivity().getResources().getColor(R.color.btn_unfollow_color));
            } else {
                followButton.setBackgroundResource(R.drawable.user_profile_follow);
                followButton.setText(R.string.btn_follow);
                followButton.setTextColor(getActivity().getResources().getColor(R.color.btn_follow_color));
            }
            followButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A zero count hides the control only once loading is false. For example, a refresh that reads
     * 0 friends from the cached row leaves the spinner until the network reply re-reads the
     * profile.
     */
    private void updateCounters(CounterControl control, int count) {
        if (count != 0) {
            control.setCount(String.valueOf(count));
            control.setVisibility(View.VISIBLE);
        } else if (!loading) {
            control.setVisibility(View.GONE);
        }
    }

    private void showLoading(CounterControl control) {
        control.setVisibility(View.VISIBLE);
        control.showLoading();
    }

    private void loadUserInfo() {
        if (getActivity() != null) {
            userLoader.loadUser(userId);
        }
    }

    /**
     * Counts the user's photo rows. Every request uses token 0, and cancelOperation(0) drops any
     * earlier pending count so only the latest reports.
     */
    private class ImageAsyncQueryHandler extends QuickAsyncQueryHandler {

        public ImageAsyncQueryHandler(
                ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (getActivity() != null) {
                // count(_id) yields one row whose first column is the count; for 7 photos the
                // photo counter shows 7.
                if (cursor.moveToFirst()) {
                    updatePhotoCounter(cursor.getInt(0));
                }
            }
            cursor.close();
        }


        public void loadImageCount() {
            cancelOperation(0);
            startQuery(0, null, GlomperStore.contentUri("items/images"),
                    new String[]{"count(_id)"},
                    "user_id = " + userId + " AND type='Entity::Photo'",
                    null, null);
        }

    }

    /**
     * Reads the profile through MultiTableColumnMap because the row mixes users_table and posts
     * columns, looked up by table and column name.
     */
    private class UserDetailsLoader extends QuickAsyncQueryHandler {

        public UserDetailsLoader(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (cursor != null) {
                MultiTableColumnMap columnMap = new MultiTableColumnMap(cursor);
                int nameIdx = columnMap.getColumnIndex("users_table", "full_name");
                int avatarIdx = columnMap.getColumnIndex("users_table", "avatar");
                int coverIdx = columnMap.getColumnIndex("users_table", "cover");
                int friendsCountIdx = columnMap.getColumnIndex("users_table", "friends");
                int eventsCountIdx = columnMap.getColumnIndex("users_table", "events");
                columnMap.getColumnIndex("users_table", "images");
                int lastUpdateTimeIdx = columnMap.getColumnIndex("posts", "updated_at");
                int isFollow = columnMap.getColumnIndex("users_table", "is_friend");
                // Only the first row is used. An empty result leaves the header as it was but
                // still refreshes the photo count.
                if (cursor.moveToFirst()) {
                    updateUi(
                            cursor.getString(avatarIdx),
                            cursor.getString(coverIdx),
                            cursor.getString(nameIdx),
                            cursor.getLong(lastUpdateTimeIdx),
                            cursor.getInt(friendsCountIdx),
                            cursor.getInt(eventsCountIdx),
                            cursor.getInt(isFollow) == 1);
                }
                cursor.close();
                if (getActivity() != null) {
                    // The photo count query is chained here so it runs after each profile load
                    // while the fragment is attached.
                    imageLoader.loadImageCount();
                }
            }
        }

        public void loadUser(long userId) {
            // Projection, selection and order are all null, so the profile URI alone picks the
            // user. No earlier query is cancelled, so overlapping loads each deliver.
            startQuery(0, null, GlomperStore.contentUri("profile", userId), null, null, null, null);
        }
    }

    /**
     * The host activity must implement StreamFragmentownerDelegate, or the cast fails when
     * initCoverGallery runs.
     */
    protected StreamFragmentownerDelegate getDelegate() {
        return (StreamFragmentownerDelegate) getActivity();
    }

    @Override
    protected int getLayout() {
        return R.layout.main_profile_activity;
    }

    @Override
    protected ScrollableAdapter creaetAdapter() {
        // Starts without a cursor for the base list fragment to fill. Its click listener ignores
        // item, comment and like clicks.
        UserPostsAdapter adapter = new UserPostsAdapter(getActivity(), null, true, getImageBinder());
        adapter.setOnStreamItemButtonsClickListener(innerListener);
        adapter.setImageBinder(getImageBinder());
        return adapter;
    }

    private class CoverAdapter extends ArrayAdapter<String> {

        public CoverAdapter(Context context, List<String> coversCollection) {
            super(context, 0, coversCollection);
        }

        /**
         * A recycled view is reused as a RemoteImageView. Built-in names resolve to drawables in
         * the app's package, and other names bind the profile cover URL without async loading.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RemoteImageView imageView = null;
            if (convertView == null) {
                imageView = new RemoteImageView(getContext(), false);
            } else {
                imageView = (RemoteImageView) convertView;
            }

            String cover = getItem(position);
            if (cover.startsWith("drawable/")) {
                int drawableId = getResources().getIdentifier(cover, null, getContext().getPackageName());
                imageView.setImageResource(drawableId);
            } else {
                getImageBinder().bindLocalImageNotAsync(ImageUtils.getProfileCoverUrl(cover), imageView);
            }
            return imageView;
        }
    }

    /**
     * Loads the selectable covers in descending order with the gallery name prefix, and hands the
     * result to updateGalleryAdapter.
     */
    private class GalleryImageLoader extends UserCoverActivity.AbsImageLoader {
        public GalleryImageLoader() {
            super(getActivity().getContentResolver());
        }

        @Override
        protected void onImageLoaded(ArrayList<String> covers) {
            updateGalleryAdapter(covers);
        }

        @Override
        protected String orderBy() {
            return "desc";
        }


        @Override
        public String getCoverPrefix() {
            return "user_profile_gallery_";
        }
    }

    /**
     * The list is swapped under its lock before the adapter is notified. The current cover is then
     * reselected because its position may have moved.
     */
    private void updateGalleryAdapter(ArrayList<String> covers) {
        synchronized (coversCollection) {
            coversCollection.clear();
            coversCollection.addAll(covers);
        }
        coverAdapter.notifyDataSetChanged();
        selectCurrentCover();
    }

    private PostStreamAdapter.OnStreamItemButtonsClickListener innerListener = new PostStreamAdapter.OnStreamItemButtonsClickListener() {

        public void onItemClick(View view, long postId) {
        }

        public void onCommentslick(View view, long postId) {
        }

        public void onLikeClick(View view, long postId, boolean isLiked) {
        }

    };

    private void setupImageAdapter() {
    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    public boolean isCreatePanelOpened() {
        // False before onActivityCreated looks up the panel, and when the layout has no panel.
        return createPanelView != null && createPanelView.isOpened();
    }

    @Override
    public void closeCreatePanel() {
        if (createPanelView != null) createPanelView.close();
    }

}
