/*
 * Builds a user's profile screen: a list of that user's plans with a header holding a cover
 * gallery, avatar, name, last-visit line and follow button. onActivityCreated wires the header,
 * reads the profile from the local content provider through UserDetailsLoader and starts a
 * GetUserInfoCommand whose reply triggers another read. A ContentObserver registered in onResume
 * and removed in onPause re-reads the profile whenever the user row changes, and each read ends in
 * updateUi. The cover gallery starts with bundled covers, is refilled by GalleryImageLoader on
 * every resume, and saves a newly selected cover only after profile data has arrived. Following is
 * toggled optimistically and corrected by the command's reply.
 */
package com.quanolor.freetime.plans;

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

import com.quanolor.event.ImageUtils;
import com.quanolor.event.Utils;
import com.quanolor.event.network.commands.user.FollowUserCommand;
import com.quanolor.event.network.commands.users.GetUserInfoCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.events.UsersListActivity;
import com.quanolor.event.ui.activities.streams.AbsAutoRefreshListFragment;
import com.quanolor.event.ui.activities.streams.PostStreamAdapter;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.user.UserCoverActivity;
import com.quanolor.event.ui.controls.CounterControl;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.view.RemoteImageView;
import com.quanolor.freetime.PlansAdapter;
import com.quanolor.freetime.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Plans feed for one user, built by create(); the host activity must be a BaseActivity and a
 * StreamFragmentownerDelegate, because both casts below are unchecked.
 */
public class UserPlansListFragment extends AbsAutoRefreshListFragment implements CreatePanelView.CreatePanelSupportedFragment {
    private TextView textLastVisit;

    private DateToDescription dateFormat;
    private TextView userName;
    /**
     * Mirrors the base list's empty-message state, set in onEmptyMessageShow.
     */
    public boolean isEmpty;
    private static final int REQ_CODE_COVER = 1;
    private static final String ARG_USER_ID = "userId";
    private float lat;
    private float lon;
    private String name;
    private String avatar;
    private String cover;
    private long userId;
    private RemoteImageView avatarImage;
    private Button followButton;
    /**
     * Follow state shown by the button; flipped on click and overwritten by each profile read and
     * each follow reply.
     */
    private boolean isFollow;
    private Drawable placeHodlerDrawable;
    /**
     * True while a FollowUserCommand is pending, so extra taps are ignored until the reply comes.
     */
    private boolean isFollowInProgress;
    private Gallery photoBgs;
    /**
     * Stays false until the first updateUi, so gallery selection events fired while the adapter is
     * first filled do not save a cover.
     */
    private boolean coverLoaded;
    private UserDetailsLoader userLoader;
    /**
     * True until GetUserInfoCommand replies; while true, updateCounters leaves a zero counter as
     * it is instead of hiding it.
     */
    private boolean loading = true;
    /**
     * Backing list of CoverAdapter, replaced in place by updateGalleryAdapter; access is
     * synchronized on the list itself.
     */
    private List<String> coversCollection = new ArrayList<String>();


    /**
     * Bundled cover names in "drawable/<name>" form, resolved to resource ids by CoverAdapter;
     * used as the initial gallery contents and for the random fallback cover.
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
            "drawable/user_profile_gallery_1"


    );
    private static Random random = new Random();

    static {
        random.nextInt(COVERS_ONLY.size());
    }

    /**
     * The user id goes in twice: as a string under ARG_USER_IDS_STRING for the stream base class,
     * and as a long under ARG_USER_ID, which onActivityCreated reads back.
     */
    public static UserPlansListFragment create(long userId){
        UserPlansListFragment fragment = new UserPlansListFragment();

        Bundle args = new Bundle();
        args.putString(ARG_FEED_MODE_ENUM, StreamMode.USER_PLANS_FEED.name());
        args.putLong(ARG_STREAM_ID_LONG, -2);
        args.putBoolean(ARG_IS_GROUP_BOOL, true);
        args.putString(ARG_USER_IDS_STRING, Long.toString(userId));
        args.putLong(ARG_USER_ID,userId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setNoItemsText(R.string.empty_space);

        // Assigned here, so isCreatePanelOpened and closeCreatePanel check for null in case they
        // are called before this point.
        createPanelView = (CreatePanelView) getView().findViewById(R.id.create_panel_view);

        dateFormat = new DateToDescription(getActivity());

        // The profile header must be added before the adapter fills the list so it sits above the
        // plans.
        getListView().addHeader(View.inflate(getActivity(), R.layout.main_profile_photoblock, null));
        getListView().setLoadingView(getView().findViewById(R.id.screen_progress_block));
        // Must exist before the loadUserInfo call below and before onResume registers the observer
        // that also calls loadUserInfo.
        userLoader = new UserDetailsLoader(getActivity().getContentResolver());


        // Runs before userId is read, which is fine because the gallery listeners read the field
        // only when they fire.
        initCoverGallery();
        userId = getArguments().getLong(ARG_USER_ID);

        placeHodlerDrawable = getResources().getDrawable(R.drawable.event_details_photo_place_holder);
        // Must run before the own-profile branch, which hides textLastVisit and userName that this
        // call looks up.
        initHeaderButtons();

        // On the signed-in user's own profile the title shows the stored name, the last-visit and
        // name views are hidden, and the menu button is shown; the follow button is never shown,
        // since updateFollowButton skips this user.
        if (userId == Storage.getUserLongId(getActivity())) {
            TextView myProfileTitle = (TextView) getView().findViewById(R.id.my_profile_title);
            myProfileTitle.setText(Storage.getUserName(getActivity()));
            myProfileTitle.setVisibility(View.VISIBLE);
            textLastVisit.setVisibility(View.GONE);
            userName.setVisibility(View.GONE);
            getBaseActivity().initMenuButton();
            getBaseActivity().getMenuBtn().setVisibility(View.VISIBLE);
        } else {
            textLastVisit.setVisibility(View.VISIBLE);
        }

        // Shows whatever is already stored at once, then refreshes from the network; the reply
        // clears loading and reads the store again.
        loadUserInfo();
        new GetUserInfoCommand(userId, true, new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                loading = false;
                loadUserInfo();
            }
        }).start(getActivity());
    }

    @Override
    protected int getNoMoreText() {
        return R.string.no_more_plans;
    }

    @Override
    protected String getOrder() {
        return "posts.created_at desc";
    }

    /**
     * Wires the cover gallery: it registers as the delegate's scrollable area, long-press opens
     * UserCoverActivity for a result, and selection saves the picked cover.
     */
    protected void initCoverGallery() {
        photoBgs = (Gallery) getView().findViewById(R.id.user_profile_photo_bg);
        getDelegate().setScrollableArea(photoBgs);
        coversCollection.addAll(COVERS_ONLY);
        photoBgs.setAdapter(coverAdapter = new CoverAdapter(getActivity(), coversCollection));
        photoBgs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                UserCoverActivity.startActivity(getActivity(), userId, REQ_CODE_COVER);
                return true;
            }
        });
        photoBgs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Without this gate the first selection events would save the default first cover
                // before the user's stored cover is known.
                if (coverLoaded) {
                    String cover = coverAdapter.getItem(parent.getSelectedItemPosition());
                    log.d("CoverGallery: OnItemSelected(): cover=%s", cover);
                    new GalleryImageLoader().save(userId, cover);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    public void onResume() {
        // The observer is registered before the avatar and gallery are refreshed, so changes
        // written during the refresh still trigger a reload.
        registerObserver();

        updateAvatar();

        new GalleryImageLoader().loadImages();

        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Records the cover chosen in UserCoverActivity; onActivityResult runs before onResume,
        // whose gallery reload ends in selectCurrentCover, so the new cover gets selected then.
        if (requestCode == REQ_CODE_COVER && resultCode == Activity.RESULT_OK) {
            cover = data.getStringExtra("cover");
        }
    }

    private void initHeaderButtons() {
        avatarImage = (RemoteImageView) getView().findViewById(R.id.user_post_avatar);
        userName = (TextView) getView().findViewById(R.id.user_name_text);
        followButton = (Button) getView().findViewById(R.id.btnFollow);
        textLastVisit = (TextView) getView().findViewById(R.id.textLastVisit);

        View.OnClickListener onFollow = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The state is flipped before the request and the button updated at once; the
                // reply then sets the final value from "follow", or keeps the flipped one if that
                // key is absent.
                if (!isFollowInProgress) {
                    isFollow = !isFollow;
                    isFollowInProgress = true;
                    // This Handler is created on the UI thread during the click, so the reply
                    // callback runs there.
                    new FollowUserCommand(userId, isFollow, new ResultReceiver(new Handler()) {

                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            isFollowInProgress = false;
                            if (resultData != null) {
                                isFollow = resultData.getBoolean("follow", isFollow);
                                updateFollowButton();

                                if (resultData.getBoolean("offline", false)) {
                                    // The reply can arrive after the fragment is detached, when
                                    // there is no context for the toast.
                                    if (getActivity()!=null) {
                                        Toast.makeText(getActivity(), R.string.follow_connection_error, Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }

                        }
                    }).start(getActivity());

                    updateFollowButton();
                }
            }
        };
        followButton.setOnClickListener(onFollow);
    }

    private void startUserList() {
        UsersListActivity.runActivity(getActivity(), userId);
    }

    @Override
    public void onPause() {
        unregisterObserver();
        super.onPause();
    }

    private void registerObserver() {
        if (getActivity() != null) {
            // Passing false means only the exact users/user/<id> URI is observed, not URIs below
            // it.
            getActivity().getContentResolver().registerContentObserver(GlomperStore.contentUri("users/user", userId), false, userDetailsObserver);
        }
    }

    private void unregisterObserver() {
        if (getActivity() != null) {
            getActivity().getContentResolver().unregisterContentObserver(userDetailsObserver);
        }
    }

    /**
     * Delivered on the fragment's handler, so loadUserInfo starts its query from that thread.
     */
    private ContentObserver userDetailsObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            loadUserInfo();
        }
    };
    private PostStreamAdapter.OnStreamItemButtonsClickListener innerListener = new PostStreamAdapter.OnStreamItemButtonsClickListener() {


        @Override
        public void onLikeClick(View view, long postId, boolean like) {

        }

        @Override
        public void onCommentslick(View btnComments, long postId) {

        }

        @Override
        public void onItemClick(View v, long postId) {

        }
    };

    /**
     * Applies one profile row to the header; does nothing once detached, since several
     * asynchronous paths call it.
     */
    private void updateUi(String avatar, String cover, String name, long lastUpdateTime, boolean isFollow) {
        if (getActivity() != null) {
            this.avatar = avatar;

            log.d("CoverGallery: updateUi(): cover=%s", cover);
            coverLoaded = true;
            // The cached cover is replaced only when a non-null stored value differs. A null stored cover
            // falls back to a randomly chosen bundled cover. The gallery is moved only when the
            // cover actually changes, so repeated observer callbacks with the same data do not
            // reselect it.
            if (this.cover == null || (cover != null && !this.cover.equals(cover))) {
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
            // Zero means no timestamp. Otherwise Utils.isFullDateFormat picks either the
            // date-and-time or the date-only description, which fills the last_visit_time format
            // string.
            if (lastUpdateTime != 0) {
                textLastVisit.setText(String.format(getString(R.string.last_visit_time), Utils.isFullDateFormat(lastUpdateTime) ?
                        dateFormat.dateFormatMyDateTime(lastUpdateTime) : dateFormat.dateFormatMyDateOnly(lastUpdateTime)));
            } else {
                textLastVisit.setText(R.string.profile_last_visit_on);
            }

            updateFollowButton();
        }
    }

    /**
     * Moves the gallery only when the cover is in the current list and not already selected; a
     * cover that is not listed, such as one not yet loaded, leaves the selection unchanged.
     */
    protected void selectCurrentCover() {
        if (cover != null) {
            synchronized (coversCollection) {
                int index = coversCollection.indexOf(cover);
                if (index != -1 && photoBgs.getSelectedItemPosition() != index) {
                    photoBgs.setSelection(index);
                }
            }
        }
    }

    /**
     * Does nothing when no avatar is known or the fragment is detached; when bindImageNotAsync
     * returns true, the big placeholder drawable is set on the view.
     */
    private void updateAvatar() {
        if (!TextUtils.isEmpty(avatar) && getActivity() != null) {
            if (getImageBinder().bindImageNotAsync(ImageUtils
                    .getAvatarX2Url(avatar),

                    avatarImage))
            {
                avatarImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.avatar_place_holder_big));
            }
        }
    }

    protected void onEmptyMessageShow(boolean visible) {
        isEmpty = visible;
    }

    /**
     * Only touches the button for other users, picking the unfollow or follow background, text and
     * color from isFollow and then making it visible.
     */
    protected void updateFollowButton() {
        if (getActivity() != null) {
            if (userId != Storage.getUserLongId(getActivity())) {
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
    }

    /**
     * Example: a counter of 5 shows "5" and becomes visible; a counter of 0 is hidden only after
     * loading is false, and otherwise keeps its current visibility.
     */
    private void updateCounters(CounterControl view, int counter) {
        if (counter != 0) {
            view.setCount(String.valueOf(counter));
            view.setVisibility(View.VISIBLE);
        } else {
            if (!loading) {
                view.setVisibility(View.GONE);
            }
        }
    }

    private void loadUserInfo() {
        if (getActivity() != null) {
            userLoader.loadUser(userId);
        }
    }

    /**
     * Unchecked cast: the host activity must implement StreamFragmentownerDelegate or this throws
     * ClassCastException.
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

        getListView().getListView().setDivider(null);
        PlansAdapter adapter = new PlansAdapter(getActivity(), getImageBinder());
        adapter.setOrderByCreateTime(true);
        return adapter;
    }

    private void setupImageAdapter() {

    }

    /**
     * Runs the profile query asynchronously; columns are looked up by table and column name
     * through MultiTableColumnMap because the result mixes users_table and posts columns.
     */
    private class UserDetailsLoader extends QuickAsyncQueryHandler {

        public UserDetailsLoader(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (cursor != null) {

                MultiTableColumnMap map = new MultiTableColumnMap(cursor);
                int nameIndex = map.getColumnIndex("users_table", "full_name");
                int userIndex = map.getColumnIndex("users_table", "avatar");
                int coverIndex = map.getColumnIndex("users_table", "cover");
                map.getColumnIndex("users_table", "images");
                int updateIndex = map.getColumnIndex("posts", "updated_at");
                int followIndex = map.getColumnIndex("users_table", "is_friend");

                // Only the first row is used; the cursor is closed whether or not a row was found.
                if (cursor.moveToFirst()) {
                    // is_friend equal to 1 means the signed-in user follows this profile; any
                    // other value shows Follow.
                    updateUi(cursor.getString(userIndex), cursor.getString(coverIndex), cursor.getString(nameIndex), cursor.getLong(updateIndex), cursor.getInt(followIndex) == 1);
                }
                cursor.close();

            }
        }

        public void loadUser(long userId) {
            // Token 0 and a null cookie, since onQueryComplete handles every result the same way.
            startQuery(0, null, GlomperStore.contentUri("profile", userId), null, null, null, null);
        }
    }

    @Override
    public String getFilter() {
        // No extra filter beyond the user id passed in the arguments.
        return null ;


    }

    private CoverAdapter coverAdapter;

    /**
     * Reuses convertView when given. Names starting with "drawable/" are looked up as bundled
     * resources by name; any other name is turned into a URL by ImageUtils.getProfileCoverUrl and
     * bound without async loading.
     */
    private class CoverAdapter extends ArrayAdapter<String> {

        public CoverAdapter(Context context, List<String> covers) {
            super(context, 0, covers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RemoteImageView imageView;
            if (convertView == null) {
                imageView = new RemoteImageView(getContext(), false);
            } else {
                imageView = (RemoteImageView) convertView;
            }
            String cover = getItem(position);
            if (cover.startsWith("drawable/")) {
                int coverId = getResources().getIdentifier(cover, null, getContext().getPackageName());
                imageView.setImageResource(coverId);
            } else {
                getImageBinder().bindLocalImageNotAsync(ImageUtils.getProfileCoverUrl(cover), imageView);
            }

            return imageView;
        }
    }

    /**
     * Supplies the "desc" order and the "user_profile_gallery_" prefix to the base loader and
     * sends the loaded names to updateGalleryAdapter; the constructor calls getActivity(), so the
     * fragment must be attached when it is built.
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
     * Replaces the contents of the same list the adapter holds, so notifyDataSetChanged is enough;
     * the current cover is then selected again because its position may have shifted.
     */
    private void updateGalleryAdapter(ArrayList<String> covers) {
        synchronized (coversCollection) {
            coversCollection.clear();
            coversCollection.addAll(covers);
        }
        coverAdapter.notifyDataSetChanged();

        selectCurrentCover();
    }

    private CreatePanelView createPanelView;

    @Override
    public boolean isCreatePanelOpened() {
        // False both before onActivityCreated has found the panel and while the panel is closed.
        return createPanelView!=null && createPanelView.isOpened();
    }

    @Override
    public void closeCreatePanel() {
        if (createPanelView!=null) {
            createPanelView.close();
        }
    }
}
