/*
 * Lists users from the "users/user" provider table as followers or followings, and has a search
 * mode that matches local names and also asks the server for users. FriendsLoader runs the main
 * query asynchronously, and the cursor filter runs the same query again as the text changes. Both
 * build their projection, selection and order from shared state: flagFollowers, searchText, me and
 * lastVisitTime. WrapFriendsCursroWrapper wraps FriendsAdapter and puts a leading search row
 * before it while remote searches are pending; SearchReciver counts those searches. Follow buttons
 * send FollowUserCommand and show a per-row spinner, tracked in idProgressMap, until
 * followResultReciver clears it.
 */
package com.quanolor.event.ui.activities.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolor.event.R;
import com.quanolor.event.network.commands.user.FollowUserCommand;
import com.quanolor.event.network.commands.user.GetFollows;
import com.quanolor.event.network.commands.users.FindGlomperUsersCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.InvitePeopleActivity;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.user.UserProfileActivity;
import com.quanolor.event.ui.util.FbLinkHelper;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.view.RemoteImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Friends list.
 * 
 */
public class FriendsListFragment extends Fragment implements View.OnClickListener {
    private EditText searchBox;
    private ImageView btnAllFollowers;
    private ImageView btnAllFollowings;
    private TextView textFollowers;
    private TextView textFollowings;
    private FriendsLoader loader;
    private ListView listView;
    /**
     * Raw, untrimmed box text; when it is non-empty it replaces the tab filter in getSelection and
     * switches the sort order to search order.
     */
    private String searchText;
    /**
     * True on the followers tab, false on the followings tab; it selects the filter, the sort
     * order and the new-follower highlighting.
     */
    private volatile boolean flagFollowers = false;

    private WrapFriendsCursroWrapper friendsAdapter;
    private LazyImageBinderAsync2 imageBinder;

    private ProgressBar progressBar;
    /** Counter for serial numbers of avatar holders. */
    private long avatarCounter = 0;

    /**
     * The current user's id, which getSelection always excludes from the results.
     */
    private long me;

    /** Time of last "friends list" screen visit. */
    private long lastVisitTime;

    private View emptyView;

    private final Handler handler = new Handler();

    /**
     * Alias of the computed 0/1 column built in getProjection and read in bindView and getOrder.
     */
    private static final String COLUMN_IS_UPDATED_FRIEND_ME = "IS_UPDATED_FRIEND_ME";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.friends_list_activity, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // lastVisitTime is read here, while the activity saves a fresh time only when the user
        // leaves, so highlighting marks followers who arrived since the previous visit.
        me = Storage.getUserLongId(getActivity());
        lastVisitTime = Storage.getFriendsListVisitTime(getActivity());
        imageBinder = new LazyImageBinderAsync2(getActivity());
        // Starts GetFollows twice, once with false and once with true, for the current user; no
        // receiver is passed.
        new GetFollows(Storage.getUserLongId(getActivity()), false, null).start(getActivity());
        new GetFollows(Storage.getUserLongId(getActivity()), true, null).start(getActivity());
        init();
        getView().findViewById(R.id.invite_more_friends_block).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // With no stored Facebook token, the user is asked to link an account
                        // before the invite list can open.
                        if (TextUtils.isEmpty(Storage.getFBAccessToken(getActivity()))) {
                            FbLinkHelper.showLinkDialog(getActivity());
                        } else {
                            InvitePeopleActivity.startInviteList(getActivity());
                        }
                    }
                });

        // The loader must exist, and init must already have run, before tapFollowers, because it
        // touches the views and calls loadData, which needs both the loader and friendsAdapter.
        loader = new FriendsLoader();
        tapFollowers();
    }

    private WrapFriendsCursroWrapper getAdapter() {
        return friendsAdapter;
    }

    @Override
    public void onStart() {
        super.onStart();
        imageBinder.onStart();
        // onActivityCreated runs before onStart, so on first display the query is started both by
        // tapFollowers and here; later starts reload the current tab.
        loadData();
    }

    @Override
    public void onStop() {
        imageBinder.onStop();
        super.onStop();
    }

    private void init() {
        emptyView = getView().findViewById(android.R.id.empty);
        ((BaseActivity) getActivity()).initMenuButton();
        btnAllFollowers = (ImageView) getView().findViewById(R.id.btn_followers);
        btnAllFollowers.setOnClickListener(this);
        btnAllFollowings = (ImageView) getView().findViewById(R.id.btn_following);
        btnAllFollowings.setOnClickListener(this);
        searchBox = (EditText) getView().findViewById(R.id.search_box_friends);
        listView = (ListView) getView().findViewById(R.id.listFriendsView);
        textFollowers = (TextView) getView().findViewById(R.id.textFollowers);
        textFollowings = (TextView) getView().findViewById(R.id.textFollowing);
        searchBox.addTextChangedListener(searchWather);
        progressBar = (ProgressBar) getView().findViewById(R.id.progressLoader);
        listView.setAdapter(friendsAdapter = new WrapFriendsCursroWrapper());
    }

    /**
     * Counts FindGlomperUsersCommand requests in flight: up before each start, down on each reply,
     * never below zero. Only when the count reaches zero is the search row removed. For example,
     * typing "abc" then "abcd" raises the count to 2; the first reply drops it to 1 and the row
     * stays, and the second drops it to 0 and the row goes.
     */
    private class SearchReciver extends ResultReceiver {

        public SearchReciver(Handler handler) {
            super(handler);
        }

        private volatile int processes;

        public synchronized void up() {
            processes++;
        }

        public synchronized void down() {
            if (processes != 0)
                processes--;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            down();
            if (processes == 0) {
                getAdapter().searching = false;
                getAdapter().notifyDataSetChanged();
                // getAdapter().getAdapter() is the inner cursor adapter, so this tests for actual
                // user rows, not the search row.
                if (getAdapter().getAdapter().isEmpty()) {
                    setupEmptyMessage();
                }
            }
        }
    };

    /**
     * Replies are posted through this Handler, on the thread that constructed the fragment.
     */
    private SearchReciver searchReceiver = new SearchReciver(new Handler());

    /**
     * Always hides the empty message; true swaps the list for the spinner and false does the
     * reverse.
     */
    private void setProgress(boolean flagProgress) {
        emptyView.setVisibility(View.GONE);
        if (flagProgress) {
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private TextWatcher searchWather = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            searchText = s.toString();
            if (friendsAdapter != null) {
                // FriendsAdapter's filter ignores the passed text and rebuilds the query from the
                // searchText field set just above.
                friendsAdapter.getFilter().filter(s);
            }
            // A trimmed local copy that shadows the field; the field itself stays untrimmed for
            // the local query.
            String searchText = s.toString().trim();
            if (searchText.length() > 2) {
                getAdapter().searching = true;
                getAdapter().notifyDataSetChanged();
                searchReceiver.up();
                new FindGlomperUsersCommand(searchText, searchReceiver).start(getActivity().getApplicationContext());
                hideEmptyMessage();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void tapFollowing() {
        // The tab flag is set before the box is cleared, so both the filter triggered by the text
        // change and loadData query the new tab.
        flagFollowers = false;
        btnAllFollowings.setImageLevel(1);
        textFollowings.setTextColor(getResources().getColor(R.color.white));
        btnAllFollowers.setImageLevel(0);
        textFollowers.setTextColor(getResources().getColor(R.color.filter_item_default));
        // Clearing the box empties searchText, so the reload lists the tab's users instead of name
        // matches.
        searchBox.setText("");
        setProgress(true);

        loadData();
    }

    private void tapFollowers() {
        flagFollowers = true;
        btnAllFollowers.setImageLevel(1);
        textFollowers.setTextColor(getResources().getColor(R.color.white));
        btnAllFollowings.setImageLevel(0);
        textFollowings.setTextColor(getResources().getColor(R.color.filter_item_default));
        searchBox.setText("");
        setProgress(true);
        loadData();
    }

    @Override
    public void onClick(View v) {
        // A tap on the tab that is already active does nothing.
        if (v.getId() == R.id.btn_following && flagFollowers) {
            tapFollowing();
        } else if (v.getId() == R.id.btn_followers && !flagFollowers) {
            tapFollowers();
        }
    }

    /**
     * Per-row view holder. id is rewritten on every bind and read only at tap time, so a recycled
     * row opens the profile of the user it shows now.
     */
    private class HolderFriend {
        RemoteImageView avatar;
        TextView name;
        Button btn;
        View progress;
        long id;
        long serialAvatar;

        public HolderFriend() {
            serialAvatar = avatarCounter++;
        }

        /**
         * Bind user with tap action.
         */
        public void bind() {
            name.setOnClickListener(listener);
            avatar.setOnClickListener(listener);
        }

        private View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserProfileActivity.start(getActivity(), id);
            }
        };
    };

    /**
     * When lastVisitTime is 0 no row is marked new. Otherwise, with lastVisitTime 1000, a row
     * whose update_friend_me is 1500 gets 1 and one with 900 gets 0.
     */
    private String[] getProjection() {
        return new String[] {
                "_id",
                "avatar",
                "full_name",
                "is_friend",
                "is_friend_me", // Is followed by this user.
                "update_friend", // Last friendship update.
                "update_friend_me", // Last "followed by" update.
                // Marks users who followed after the last visit.
                lastVisitTime == 0 ? "0 as " + COLUMN_IS_UPDATED_FRIEND_ME
                        : "(case when update_friend_me > " + lastVisitTime + " then 1 else 0 end) as "
                                + COLUMN_IS_UPDATED_FRIEND_ME
        };
    }

    /**
     * Always excludes me and requires register = 1. Non-empty search text replaces the tab filter
     * with a name substring match across all users. For example, with me 42 on the followers tab
     * and no search, it starts "_id != 42 and is_friend_me = 1"; with search "ann" the name
     * condition becomes full_name LIKE '%ann%', quoted by sqlEscapeString.
     */
    private String getSelection() {
        StringBuilder builder = new StringBuilder();
        builder.append("_id").append(" != ").append(me);
        if (!TextUtils.isEmpty(searchText)) {
            ProviderHelper.add(builder, "full_name LIKE " + DatabaseUtils.sqlEscapeString("%" + searchText + "%"));
        } else if (flagFollowers) {
            builder.append(" and ").append("is_friend_me = 1");
        } else {
            builder.append(" and ").append("is_friend = 1");
        }
        ProviderHelper.add(builder, "register = 1");
        return builder.toString();
    }

    /**
     * Search results sort by last name. The followers tab puts new followers first, then users not
     * followed back, then sorts by last name. The followings tab puts users who follow back first.
     */
    private String getOrder() {
        return isSearchResult() ? "last_name" : (flagFollowers ? COLUMN_IS_UPDATED_FRIEND_ME
                + " desc, is_friend ASC, last_name asc" : "is_friend_me desc, last_name");
    }

    /** Is result of search contacts. */
    private boolean isSearchResult() {
        return !TextUtils.isEmpty(searchText);
    }

    private void loadData() {
        // Clears all follow spinners so the reloaded rows show their buttons; a reply that arrives
        // later finds its id gone and does not refresh the list.
        friendsAdapter.getAdapter().idProgressMap.clear();
        loader.startQuery(0, null, GlomperStore.contentUri("users/user"), getProjection(), getSelection(), null,
                getOrder());
    }

    private class FriendsLoader extends QuickAsyncQueryHandler {

        public FriendsLoader() {
            super(getActivity().getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Hides the spinner, swaps in the new cursor, then decides whether the empty message
            // shows.
            setProgress(false);
            friendsAdapter.changeCursor(cursor);
            setupEmptyMessage();
        }
    };

    /**
     * Cursor adapter for user rows and also its own filter query provider, so filtering re-runs
     * the full query from the fragment state. The third super argument enables auto-requery, which
     * delivers onContentChanged when the data changes. Calls to getAdapter() inside this class
     * resolve to the fragment's method and return the wrapper.
     */
    private class FriendsAdapter extends CursorAdapter implements FilterQueryProvider {
        /** Users whose follow request is in progress. */
        private Map<Long, Boolean> idProgressMap = new HashMap<>();

        public FriendsAdapter() {
            super(getActivity(), null, true);
            setFilterQueryProvider(this);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View v = View.inflate(context, R.layout.friend_item, null);
            HolderFriend holder = new HolderFriend();
            holder.avatar = (RemoteImageView) v.findViewById(R.id.post_avatar);
            holder.name = (TextView) v.findViewById(R.id.text_friend_name);
            holder.btn = (Button) v.findViewById(R.id.btn_follow_unfollow);
            holder.btn.setOnClickListener(new OnFollowButtonClickListener());
            holder.progress = v.findViewById(R.id.item_progress);
            holder.bind();
            v.setTag(holder);
            return v;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // The empty message is not shown while a remote search is pending, because the search
            // row fills the list.
            super.changeCursor(cursor);
            if (cursor.getCount() > 0) {
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else if (!getAdapter().searching) {
                setupEmptyMessage();
            }
            getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onContentChanged() {
            super.onContentChanged();
            getAdapter().notifyDataSetChanged();
            if (getCursor() != null) {
                if (getCursor().getCount() > 0) {
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // rows brought by the requery end an empty message shown before them
                    emptyView.setVisibility(View.GONE);
                } else if (!getAdapter().searching) {
                    setupEmptyMessage();
                }
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            final HolderFriend holder = (HolderFriend) view.getTag();
            // A user counts as mutual only when both flags are set; only mutual users get the blue
            // name colour.
            final boolean isFriend = cursor.getInt(cursor.getColumnIndex("is_friend")) > 0;
            final boolean isFriendMe = isFriend && cursor.getInt(cursor.getColumnIndex("is_friend_me")) > 0;
            final long id = cursor.getLong(cursor.getColumnIndex("_id"));
            // The tag is a snapshot of this row's id and follow state, which the click listener
            // reads to choose follow or unfollow.
            holder.btn.setTag(new FollowHolder(id, isFriend));
            holder.btn.setText(getString(isFriend ? R.string.btn_unfollow : R.string.btn_follow));
            holder.btn.setBackgroundDrawable(getResources().getDrawable(
                    isFriend ? R.drawable.btn_follow_gray : R.drawable.btn_follow_blue));
            holder.btn.setTextColor(getResources().getColor(isFriend ? R.color.btn_unfollow_color : R.color.btn_follow_color));

            // A missing entry or false shows the button; only true replaces it with the spinner.
            final Boolean inProgress = idProgressMap.get(id);
            if (inProgress != null && inProgress) {
                holder.btn.setVisibility(View.GONE);
                holder.progress.setVisibility(View.VISIBLE);
            } else {
                holder.btn.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
            }
            final boolean isShowUpdateColor = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_UPDATED_FRIEND_ME)) == 1;
            // New followers are highlighted white only on the followers tab outside search.
            // Backgrounds depend on position: the first row gets the top drawable, the last row
            // the bottom drawable, and rows between get a plain colour.
            if (isShowUpdateColor && flagFollowers && !isSearchResult()) {

                if (cursor.getCount() == 0) {
                    view.setBackgroundResource(R.drawable.list_item_white);
                } else if (cursor.getPosition() == 0) {
                    view.setBackgroundResource(R.drawable.list_item_white_top);
                } else if (cursor.getPosition() == cursor.getCount() - 1) {
                    view.setBackgroundResource(R.drawable.list_item_white_bottom);
                } else {
                    view.setBackgroundColor(0xFFFFFFFF);
                }
            } else {
                if (cursor.getCount() == 0) {
                    view.setBackgroundResource(R.drawable.list_item_gray);
                } else if (cursor.getPosition() == 0) {
                    view.setBackgroundResource(R.drawable.list_item_gray_top);
                } else if (cursor.getPosition() == cursor.getCount() - 1) {
                    view.setBackgroundResource(R.drawable.list_item_gray_bottom);
                } else {
                    view.setBackgroundColor(getResources().getColor(R.color.gray_list_color));
                }
            }

            holder.name.setText(cursor.getString(cursor.getColumnIndex("full_name")));
            holder.id = id;
            holder.name.setTextColor(getResources().getColor(
                    isFriendMe ? R.color.blue_text_follow : R.color.grey_text_follow));
            bindAvatar(cursor, holder);

        }

        private void bindAvatar(Cursor cursor, HolderFriend holder) {
            // Tags the avatar view with the row's user id before the lazy binder loads the image
            // into it.
            holder.avatar.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
            imageBinder.bindAvatarX1_5(cursor.getString(cursor.getColumnIndex("avatar")), holder.avatar);
        }

        @Override
        public Cursor runQuery(CharSequence constraint) {
            return getActivity()
                    .getContentResolver()
                    .query(GlomperStore.contentUri("users/user"), getProjection(), getSelection(), null, getOrder());
        }
    };

    /**
     * Button tag pairing a user id with whether the user is already followed.
     */
    private class FollowHolder {
        public FollowHolder(long id, boolean isFollowed) {
            this.id = id;
            this.isFollowed = isFollowed;
        }

        private long id;
        private boolean isFollowed;

    }

    /**
     * For a reply carrying user_id, ends that row's spinner only if the id is still tracked. It
     * also shows a connection toast when the offline flag is set and the fragment is still
     * attached.
     */
    private ResultReceiver followResultReciver = new ResultReceiver(handler) {

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultData != null) {
                long userId = resultData.getLong("user_id");

                if (friendsAdapter.getAdapter().idProgressMap.containsKey(userId)) {
                    friendsAdapter.getAdapter().idProgressMap.put(userId, false);
                    friendsAdapter.notifyDataSetChanged();
                }
                if (resultData.getBoolean("offline")) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.follow_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    private class OnFollowButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                final FollowHolder followHolder = (FollowHolder) v.getTag();
                final long id = followHolder.id;
                boolean isFollow = followHolder.isFollowed;
                // The row is marked in progress before the command starts, so the spinner shows at
                // once. The command asks for the opposite state: a followed user is unfollowed.
                friendsAdapter.getAdapter().idProgressMap.put(id, true);
                friendsAdapter.notifyDataSetChanged();
                new FollowUserCommand(id, !isFollow, followResultReciver).start(getActivity().getApplicationContext());
            }
        }
    }

    /**
     * Shifts cursor positions by one while searching, to make room for the search row at position
     * 0. For example, searching with 3 users gives a count of 4, and wrapper position 2 maps to
     * cursor row 1.
     */
    private class WrapFriendsCursroWrapper extends BaseAdapter {
        private boolean searching = false;

        private FriendsAdapter adapter;

        public WrapFriendsCursroWrapper() {
            adapter = new FriendsAdapter();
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
            // Two view types keep the list from recycling the search row into a user row or the
            // reverse.
            return 2;
        }

        public Cursor getCursor() {
            return adapter.getCursor();
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0 && searching) ? 0 : 1;
        }

        @Override
        public int getCount() {
            return searching == false ? adapter.getCount() : 1 + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return (position == 0 && searching) ? null : adapter.getItem(getPos(position));
        }

        @Override
        public long getItemId(int position) {

            return (position == 0 && searching) ? 0 : adapter.getItemId(getPos(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return (position == 0 && searching) ? (convertView == null ? createRow(getActivity()) : convertView)
                    : adapter.getView(getPos(position), convertView, parent);
        }

        private int getPos(int position) {
            return searching ? position - 1 : position;
        }

        @Override
        public void notifyDataSetChanged() {
            // Notifies the inner cursor adapter as well, so its observers refresh together with
            // the wrapper's.
            super.notifyDataSetChanged();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        private View createRow(Context context) {
            return LayoutInflater.from(context).inflate(R.layout.search_list_row, null, false);
        }

        public FriendsAdapter getAdapter() {
            return adapter;
        }

    }

    protected void hideEmptyMessage() {
        emptyView.setVisibility(View.GONE);
    }

    private void setupEmptyMessage() {
        // Counts through the wrapper, so the search row alone keeps the empty message hidden.
        if (getAdapter().getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}
