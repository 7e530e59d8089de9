/*
 * Shows a list of users read asynchronously from a content provider, in a mode chosen by the
 * launching intent. With an owner user id it lists that user's registered friends; with a
 * comma-separated id string it lists those users, and the two header buttons switch between all of
 * them and friends only; with neither it lists the signed-in user's friends. init wires the views
 * and calls tapOnFriends or tapOnPeople, each of which installs a fresh adapter, shows the
 * progress view and calls loadData. UserLoader's onQueryComplete then hands the cursor to
 * usersAdapter and hides the progress. Tapping a row opens a profile for the id stored in that
 * row's Holder.
 */
package com.quanolor.event.ui.activities.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.InvitePeopleActivity;
import com.quanolor.event.ui.activities.TaskManagerActivity;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.user.UserProfileActivity;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.view.RemoteImageView;

public class UsersListActivity extends TaskManagerActivity implements View.OnClickListener {

    // ***********************************************************************************************
    //
    // Constants
    //
    // ***********************************************************************************************

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_IDS = "ids";

    // ***********************************************************************************************
    //
    // Useful classes
    //
    // ***********************************************************************************************

    private class UserListAdapter extends CursorAdapter {

        /**
         * Starts with no cursor and no auto-requery; rows appear only when UserLoader calls
         * changeCursor.
         */
        public UserListAdapter() {
            super(UsersListActivity.this, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // A Holder caches the row's views so recycled rows are rebound without repeated
            // findViewById calls.
            View view = View.inflate(context, R.layout.user_list_row, null);
            Holder holder = new Holder();
            holder.avatar = ((RemoteImageView) view.findViewById(R.id.post_avatar));
            holder.avatarMe = view.findViewById(R.id.post_avatar_me);
            holder.name = ((TextView) view.findViewById(R.id.text_user_name));
            holder.avatarShadow = view.findViewById(R.id.avatar_shadow);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The name is coloured blue only when both is_friend and is_friend_me are above zero,
            // and grey otherwise.
            boolean isFriend = cursor.getInt(cursor.getColumnIndex("is_friend")) > 0 && cursor.getInt(cursor.getColumnIndex("is_friend_me")) > 0 ? true : false;

            Holder holder = (Holder) view.getTag();
            // Must be set before bindAvatar, which compares it with myId; the item click handler
            // also reads it.
            holder.id = cursor.getLong(cursor.getColumnIndex("_id"));
            holder.name.setText(cursor.getString(cursor.getColumnIndex("full_name")));
            holder.name.setTextColor(getResources().getColor(isFriend ? R.color.blue_text_follow : R.color.grey_text_follow));
            bindAvatar(cursor, holder);
        }

        private void bindAvatar(Cursor cursor, Holder holder) {
            holder.avatar.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
            imageBinder.bindAvatarX1_5(cursor.getString(cursor.getColumnIndex("avatar")), holder.avatar);
            // Exactly one of the two views is visible: the own-user marker on the signed-in user's
            // row, the shadow on every other row.
            holder.avatarMe.setVisibility(holder.id == myId ? View.VISIBLE : View.GONE);
            holder.avatarShadow.setVisibility(holder.id != myId ? View.VISIBLE : View.GONE);
        }
    }

    private class Holder {
        public long id;
        TextView name;
        RemoteImageView avatar;
        View avatarMe;
        View avatarShadow;
        /**
         * Copied from the activity's avatarCounter, so holders get 0, 1, 2 and so on in creation
         * order.
         */
        private long serialAvatar;

        public Holder() {
            this.serialAvatar = avatarCounter++;
        }
    }

    private class UserLoader extends QuickAsyncQueryHandler {
        public UserLoader() {
            super(getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // changeCursor also closes the adapter's previous cursor; the progress view stays up
            // until this point.
            super.onQueryComplete(token, cookie, cursor);
            usersAdapter.changeCursor(cursor);
            setProgress(false);
        }
    }

    // ***********************************************************************************************
    //
    // Public static method
    //
    // ***********************************************************************************************

    public static void runActivity(Context fromActivity, long userId) {
        // Owner mode: loadData queries this user's friends whatever filter is selected.
        final Intent intent = new Intent(fromActivity, UsersListActivity.class);
        intent.putExtra(KEY_USER_ID, userId);
        fromActivity.startActivity(intent);
    }

    /**
     * The string is expected to be comma-separated ids, which numericIdList parses.
     */
    public static void runActivity(Context fromActivity, String listOfIds) {
        final Intent intent = new Intent(fromActivity, UsersListActivity.class);
        intent.putExtra(KEY_IDS, listOfIds);
        fromActivity.startActivity(intent);
    }

    public static void startForFriendsOnly(Activity fromActivity) {
        // No extras, so onCreate sees no id list and an owner id of 0 and shows the signed-in
        // user's friends.
        final Intent intent = new Intent(fromActivity, UsersListActivity.class);
        fromActivity.startActivity(intent);
    }

    // ***********************************************************************************************
    //
    // Avatar management
    //
    // ***********************************************************************************************

    private long avatarCounter;

    // ***********************************************************************************************
    //
    // fields
    //
    // ***********************************************************************************************

    private long userOwnerId;
    /**
     * Overwritten by tapOnFriends or tapOnPeople before every load; only the id-list query reads
     * it.
     */
    private ProviderHelper.PeopleFilter peopleFilter = ProviderHelper.PeopleFilter.FRIENDS;

    private ListView listView;
    private CursorAdapter usersAdapter;

    private ImageView allFriendsBtn;
    private ImageView allPeopleBtn;

    // true when no id list was passed, i.e. the current user's friends are shown
    private boolean loadMyFriends;
    /**
     * Cached once in onCreate and compared with each row's id while binding.
     */
    private long myId;

    private UserLoader loader;
    private String usersId;
    private View progress;

    private LazyImageBinderAsync2 imageBinder;

    // ***********************************************************************************************
    //
    // Activity methods
    //
    // ***********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageBinder = new LazyImageBinderAsync2(getApplicationContext());

        setContentView(R.layout.user_list_main_activity);

        usersId = getIntent().getStringExtra(KEY_IDS);
        // Defaults to 0 when absent; loadData treats only values above zero as owner mode.
        userOwnerId = getIntent().getLongExtra(KEY_USER_ID, 0);
        // TextUtils.isEmpty covers both a missing extra and an empty string.
        loadMyFriends = TextUtils.isEmpty(usersId);

        imageBinder = new LazyImageBinderAsync2(this);
        // Must exist before init(), which starts the first query through it.
        loader = new UserLoader();

        myId = Storage.getUserLongId(this);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the visible rows from the current cursor without running a new query.
        usersAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        // The image binder is started and stopped together with the activity's visibility.
        imageBinder.onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        imageBinder.onStop();
        super.onStop();
    }


    // ***********************************************************************************************
    //
    // Data loading
    //
    // ***********************************************************************************************

    private void loadData() {
        // The owner check comes first because loadMyFriends is also true when only a user id was
        // passed. For example, userOwnerId 5 queries friends/friend for user 5 with register bound
        // to "1". Every branch uses token 0, no cookie, and sorts rows with is_friend_me first and
        // then by last name.
        if (userOwnerId > 0)
            loader.startQuery(0, null, GlomperStore.contentUri("friends/friend", userOwnerId),
                    new String[]{"users_table._id", "full_name", "avatar", "is_friend_me", "is_friend"},
                    "users_table.register = ?", new String[]{"1"}, "is_friend_me desc, last_name asc");
        else if (loadMyFriends)
            loader.startQuery(0, null, GlomperStore.contentUri("users/user"),
                    new String[]{"_id", "full_name", "avatar", "is_friend_me", "is_friend"},
                    "is_friend = 1 and register = 1 ", null, "is_friend_me desc, last_name asc");
        else if (peopleFilter == ProviderHelper.PeopleFilter.ALL)
            loader.startQuery(0, null, GlomperStore.contentUri("users/user"),
                    new String[]{"_id", "full_name", "avatar", "is_friend_me", "is_friend"},
                    "_id in (" + numericIdList(usersId) + ")", null, "is_friend_me desc, last_name asc");
        else loader.startQuery(0, null, GlomperStore.contentUri("users/user"),
                new String[]{"_id", "full_name", "avatar", "is_friend_me", "is_friend"},
                "is_friend = 1 and register = 1  and _id in (" + numericIdList(usersId) + ")", null, "is_friend_me desc, last_name asc");
    }

    /**
     * Keeps only the parts that parse as longs and joins them with commas, e.g. " 12, x,,-3" gives
     * "12,-3". The result is concatenated into the selection text, so only parsed numbers reach
     * it; if no part parses, it returns an empty string.
     */
    private static String numericIdList(String ids) {
        StringBuilder result = new StringBuilder();
        for (String part : ids.split(",")) {
            String value = part.trim();
            if (value.isEmpty())
                continue;
            try {
                long id = Long.parseLong(value);
                if (result.length() > 0)
                    result.append(',');
                result.append(id);
            } catch (NumberFormatException ignored) {
            }
        }
        return result.toString();
    }

    // ***********************************************************************************************
    //
    // UI initialization
    //
    // ***********************************************************************************************

    private void init() {
        allFriendsBtn = (ImageView) findViewById(R.id.btn_list_friends_mode);
        allPeopleBtn = (ImageView) findViewById(R.id.btn_list_all_people);
        progress = findViewById(R.id.progress);

        View view = findViewById(R.id.invite_more_friends_block);
        // The invite block appears only when an owner id was passed and it is the signed-in user's
        // own id.
        if (userOwnerId == 0 || userOwnerId != Storage.getUserLongId(this))
            view.setVisibility(View.GONE);
        else view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InvitePeopleActivity.startInviteList(UsersListActivity.this);
            }
        });

        listView = (ListView) findViewById(R.id.users_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adpView, View view, int position, long id) {
                // The row's Holder was tagged in newView and its id filled in bindView.
                Holder holder = (Holder) view.getTag();
                UserProfileActivity.start(UsersListActivity.this, holder.id);

            }
        });


        // The friends/all toggle exists only in id-list mode; in every other mode both buttons are
        // hidden.
        if (!loadMyFriends) {
            allFriendsBtn.setOnClickListener(this);
            allPeopleBtn.setOnClickListener(this);
        } else {
            ((TextView) findViewById(R.id.title_user_list)).setText(R.string.my_friends_title);
            allFriendsBtn.setVisibility(View.GONE);
            allPeopleBtn.setVisibility(View.GONE);
        }

        // Id-list mode starts on the unfiltered list.
        if (loadMyFriends)
            tapOnFriends();
        else
            tapOnPeople();
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener and are told apart by view id.
        if (v.getId() == R.id.btn_list_all_people) {
            tapOnPeople();
        } else if (v.getId() == R.id.btn_list_friends_mode) {
            tapOnFriends();
        }
    }

    private void tapOnPeople() {
        // Image level 1 marks the selected button and level 0 the other.
        allPeopleBtn.setImageLevel(1);
        allFriendsBtn.setImageLevel(0);

        peopleFilter = ProviderHelper.PeopleFilter.ALL;
        // A fresh adapter with no cursor clears the old rows until the new query returns.
        listView.setAdapter(usersAdapter = new UserListAdapter());
        // Hides the list until UserLoader's onQueryComplete calls setProgress(false).
        setProgress(true);
        loadData();
    }

    private void tapOnFriends() {
        allFriendsBtn.setImageLevel(1);
        allPeopleBtn.setImageLevel(0);

        peopleFilter = ProviderHelper.PeopleFilter.FRIENDS;
        listView.setAdapter(usersAdapter = new UserListAdapter());
        setProgress(true);
        loadData();
    }

    /**
     * Keeps the list and the progress view mutually exclusive.
     */
    private void setProgress(boolean isLoading) {
        if (isLoading) {
            listView.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }
}
