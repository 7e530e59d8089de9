/*
 * Shows a searchable list of rows from the local users/user table so the current user can send
 * Facebook app requests to friends who are not registered and can follow registered users.
 * Registered users who are not linked to the user either way are added only while search text is
 * present. The activity only supplies a FragmentInvitePeople as its page. The fragment starts a
 * PrecreateFBUser command, loads rows asynchronously through FaceBookUsersLoader and hands the
 * cursor to InviteFriendsCursroWrapper, which wraps InvitePeopleAdapter and inserts a header row
 * while a server search runs. Row buttons either start FollowUserCommand or open the apprequests
 * dialog, after which AppRequestsListener marks the row invited and reloads the list.
 */
package com.quanolor.event.ui.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.quanolor.event.Glomper;
import com.quanolor.event.R;
import com.quanolor.event.network.commands.extra.GushCloud;
import com.quanolor.event.network.commands.user.FollowUserCommand;
import com.quanolor.event.network.commands.users.FindGlomperUsersCommand;
import com.quanolor.event.network.commands.users.PrecreateFBUser;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.view.RemoteImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Host screen for the invite list; all list logic lives in FragmentInvitePeople, which
 * BaseActivity obtains through createPageFragment.
 */
public class InvitePeopleActivity extends BaseActivity
{

    private FragmentInvitePeople inviteFragment;

    /**
     * Convenience entry point: any Context can open the screen, and no extras are passed.
     */
    public static void startInviteList(Context context)
    {
        Intent intent = new Intent(context, InvitePeopleActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public MenuEnum getCurrentMenuItem()
    {
        return MenuEnum.NONE;
    }

    @Override
    protected boolean isShowMenuButton()
    {
        return false;
    }

    /**
     * Keeps a reference to the fragment it creates; the fragment is built fresh on each call.
     */
    @Override
    protected Fragment createPageFragment()
    {
        inviteFragment = new FragmentInvitePeople();
        return inviteFragment;
    }

    /**
     * Owns the list, the search box and every network callback. The fields it uses are filled in
     * onActivityCreated, so code that reads them must run after that point.
     */
    public static class FragmentInvitePeople extends Fragment
    {
        /**
         * Shown when the list has no rows; setupEmptyMessage, resultReciver and changeCursor all
         * toggle it.
         */
        View emptyView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.invite_people_activity, null);
        }

        private long avatarCounter = 0;

        /**
         * Created in onActivityCreated and started and stopped with the fragment; onStart relies
         * on it already existing, which holds because onActivityCreated runs first.
         */
        private LazyImageBinderAsync2 imageLazyBinder;
        private FaceBookUsersLoader loader;
        /**
         * Local id of the signed-in user; getSelect uses it to keep this user out of the list.
         */
        private long me;
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
            me = Storage.getUserLongId(getActivity());
            imageLazyBinder = new LazyImageBinderAsync2(getActivity());
            loader = new FaceBookUsersLoader(getActivity().getContentResolver());
            // Runs in parallel with the first local query; its reply arrives on resultReciver,
            // which hides the progress bar and sets loadCommand.
            new PrecreateFBUser(resultReciver).start(getActivity().getApplicationContext());
            listView = (ListView)getView().findViewById(R.id.list_invite_people);
            progressBar = (ProgressBar)getView().findViewById(R.id.progress);
            emptyView = getView().findViewById(android.R.id.empty);
            searchBox = (EditText)getView().findViewById(R.id.search_box_invite);
            // The watcher is attached before the adapter exists, so onTextChanged checks
            // invitePeopleAdapter for null before filtering.
            searchBox.addTextChangedListener(searchWatcher);
            searchBox.setHint(Html.fromHtml("<small>" + getString(R.string.search_facebook_hint) + "</small>")); 
            invitePeopleAdapter = new InviteFriendsCursroWrapper();
            listView.setAdapter(invitePeopleAdapter);
            // The first asynchronous query; its cursor arrives in
            // FaceBookUsersLoader.onQueryComplete.
            loadData();
        }

        private EditText searchBox;
        /**
         * Becomes true once PrecreateFBUser has answered. Until then, changeCursor and
         * onContentChanged leave the empty message alone for an empty cursor, so "no data" is not
         * shown while the server load is still running.
         */
        AtomicBoolean loadCommand = new AtomicBoolean(false);
        
        /**
         * Returns "" before the search box is bound, so getSelect then builds the query without a
         * name filter.
         */
        private String getSearchText()
        {
            return searchBox == null ? "" : searchBox.getText().toString();
        }

        @Override
        public void onStop()
        {
            imageLazyBinder.onStop();
            super.onStop();
        }

        /**
         * Rebinds the visible rows when the fragment comes back, after the image binder restarts,
         * so avatars and button states are redrawn.
         */
        @Override
        public void onStart()
        {
            super.onStart();
            imageLazyBinder.onStart();
            if (invitePeopleAdapter != null)
            {
                invitePeopleAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Each text change re-filters the local cursor. Once the trimmed text has three or more
         * characters, it also asks the server for matching users, for example "ab" only filters
         * locally while "abc" also starts FindGlomperUsersCommand.
         */
        private TextWatcher searchWatcher = new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(invitePeopleAdapter != null)
                {
                    invitePeopleAdapter.getFilter().filter(s);
                }
                String text = s.toString().trim();
                if(text.length() > 2)
                {
                    // Setting searching shifts every row down by one to make room for the header
                    // row, until SearchReciver clears the flag.
                    invitePeopleAdapter.searching = true;
                    invitePeopleAdapter.notifyDataSetChanged();
                    new FindGlomperUsersCommand(text, searchReceiver).start(getActivity());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };

        private static final Uri USERS_NO_NOTIFY = GlomperStore.noNotifyUriTryToUpdate("users/user");

        /**
         * Handles the result of the apprequests dialog for one Facebook id (uid), given when
         * invite opens the dialog.
         */
        public class AppRequestsListener implements Facebook.DialogListener
        {
            private long uid;

            AppRequestsListener(long fbId)
            {
                uid = fbId;
            }

            /**
             * On success it records the invite toward the fifth-invite count, then sets is_invited
             * on the local row matching fb_id. When the update completes, loadData re-queries so
             * the button switches to its resend look.
             */
            @Override
            public void onComplete(final Bundle bundle)
            {
                // The dialog can return after the fragment has left its activity; nothing is done
                // in that case because every step needs a Context.
                if (getActivity() != null)
                {
                    checkUsersCount();
                    ContentValues cv = new ContentValues();
                    cv.put("is_invited", 1);
                    QuickAsyncQueryHandler async = new QuickAsyncQueryHandler(getActivity().getContentResolver())
                    {
                        @Override
                        protected void onUpdateComplete(int token, Object cookie, int rezult)
                        {
                            loadData();
                        }
                    };
                    async.startUpdate(0, null, USERS_NO_NOTIFY, cv, "fb_id = ?",
                            new String[] { String.valueOf(uid) });
                }
            }

            /**
             * Shows the Facebook error text; cancelling the dialog is silently ignored.
             */
            @Override
            public void onFacebookError(final FacebookError error)
            {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Facebook error: " + error.getMessage(),
                            Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel()
            {
            }

            @Override
            public void onError(DialogError e)
            {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), getString(R.string.invite_connection_error),
                            Toast.LENGTH_LONG).show();
            }

            /**
             * Stores the invited friend and starts GushCloud once the fifth friend is invited
             */
            private void checkUsersCount()
            {
                // Stored as one semicolon-separated string of Facebook ids, for example
                // "11;22;33".
                String users = Storage.getInvitePeople(getActivity());
                HashSet<String> ids = new HashSet<String>();

                // Ids go into a HashSet, so the limit below counts distinct ids and a repeated
                // invite is not stored twice.
                String[] usersIds = TextUtils.isEmpty(users) ? new String[] {} : users.split(";");
                if (Glomper.DEBUG)
                    Log.d("INVITES", users + "; ids.length = " + usersIds.length);
                for (String id : usersIds)
                {
                    ids.add(id);
                }
                String uid = String.valueOf(this.uid);
                // Only the first five distinct invited ids are kept; once five are stored, later
                // invites are not recorded.
                if (ids.size() <= 4 && !(ids.contains(uid)))
                {
                    // The separator is added only when something is already stored, so an empty
                    // string becomes just "55" and "11;22" becomes "11;22;55".
                    users = (usersIds.length == 0) ? users : (users + ";");
                    users += uid;
                    Storage.saveInvitedFriends(getActivity(), users);
                    // Four ids before this one means this invite is the fifth. For example, with
                    // "11;22;33;44" stored, inviting 55 saves "11;22;33;44;55" and starts
                    // GushCloud exactly once.
                    if (ids.size() == 4)
                    {
                        if (Glomper.DEBUG)
                            Log.d("INVITES", "start GushCloud");
                        new GushCloud(null).start(getActivity());
                    }
                }
            }
        }

        private ListView listView;

        ProgressBar progressBar;

        InviteFriendsCursroWrapper invitePeopleAdapter;

        /**
         * Runs the list query off the main thread and passes the result to the wrapper adapter,
         * which replaces the current cursor.
         */
        private class FaceBookUsersLoader extends QuickAsyncQueryHandler
        {
            public FaceBookUsersLoader(ContentResolver cr)
            {
                super(cr);
            }

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor)
            {
                super.onQueryComplete(token, cookie, cursor);
                invitePeopleAdapter.changeCursor(cursor);
                // Called after changeCursor so the empty view matches the new row count, including
                // the header row while searching.
                setupEmptyMessage();
            }
        }

        /**
         * Builds the WHERE clause with inline literals, so getSelectArgs can return null. For
         * search "an" and me = 7 it yields "_id != 7 and ((register != 1 and is_friend = 1) or
         * (register = 1 and is_friend != 1 and is_friend_me != 1)) and full_name LIKE '%an%'".
         */
        private String getSelect(String search)
        {
            StringBuilder selectBuilder = new StringBuilder();
            
            selectBuilder.append("_id").append(" != ")
            .append(me)
            .append(" and ");
            
            selectBuilder.append("(");
            // Without search text, only unregistered Facebook friends are listed.
            selectBuilder.append("(")
            .append("register").append(" != 1")
            .append(" and ").append("is_friend").append(" = 1)");
            
            // With search text, registered users who neither follow nor are followed by the user
            // are also included, so they can be found and followed.
            if(!TextUtils.isEmpty(search)) {
            selectBuilder.append(" or (")
            .append("register").append(" = 1")
            .append(" and ").append("is_friend").append(" != 1")
            .append(" and ").append("is_friend_me").append(" != 1)");
            }
            selectBuilder.append(")");
            if(!TextUtils.isEmpty(search)) {
                // sqlEscapeString wraps the pattern in single quotes and doubles any quote inside
                // it, so the typed text stays a single string literal.
                selectBuilder.append(" and ").append("full_name LIKE ")
                .append(DatabaseUtils.sqlEscapeString("%" + search + "%"));
            }

            return selectBuilder.toString();
        }
        
        private String[] getSelectArgs(String search){
            return null;
        }

        /**
         * Registered users sort first. bindView relies on this order to draw one divider where the
         * registered group ends and the Facebook group starts.
         */
        private String getOrder()
        {
            return "register desc, last_name";
        }

        /**
         * Reloads from the current search text, so a reload after an invite keeps the active
         * filter.
         */
        final void loadData()
        {
            String search = getSearchText();
            loader.startQuery(0, null, GlomperStore.contentUri("users/user"), 
                    null, getSelect(search),
                    getSelectArgs(search), getOrder());
        }

        /**
         * Obtain Facebook account and invite user
         * 
         * @param uid
         *            - selected user fb id
         */
        private void invite(final long uid)
        {
            // Does nothing once the fragment is detached, because the Facebook calls need the
            // activity.
            if (getActivity() != null)
            {
                final Facebook facebook = new Facebook(getString(R.string.app_id));
                // A stored token is applied only when the Facebook app is installed. Without the
                // app, the dialog opens straight away with a fresh Facebook object.
                if (facebook.isFacebookAppInstalled(getActivity()))
                {
                    facebook.setAccessToken(Storage.getFBAccessToken(getActivity().getApplicationContext()));

                    // With an invalid session, the user is first sent through authorize. The
                    // invite continues only from its onComplete, and the return below stops the
                    // direct call.
                    if (!facebook.isSessionValid())
                    {
                        facebook.authorize(getActivity(), FacebookHelper.PERMISSIONS, new Facebook.DialogListener()
                        {
                            @Override
                            public void onComplete(Bundle values)
                            {
                                if(getActivity() != null)
                                Storage.saveFb(getActivity().getApplicationContext(), facebook.getAccessToken(), facebook.getAccessExpires());
                                // Runs even when the token could not be saved; the overload checks
                                // the activity again before opening the dialog.
                                invite(facebook, uid);
                            }

                            @Override
                            public void onFacebookError(FacebookError e)
                            {
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), getString(R.string.invite_connection_error),
                                            Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onError(DialogError e)
                            {
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), getString(R.string.invite_connection_error),
                                            Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onCancel()
                            {
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), getString(R.string.facebook_relogin_error),
                                            Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                }
                invite(facebook, uid);
            }
        }

        /**
         * 
         * @param facebook
         *            Facebook configured to be authorized
         * @param uid
         *            - selected user fb id
         */
        final void invite(Facebook facebook, long uid)
        {
            // Opens the apprequests dialog addressed to one Facebook id ("to") with the invite
            // message. AppRequestsListener gets the outcome and updates the local row.
            if (getActivity() != null)
            {
                Bundle params = new Bundle();
                params.putString("message", getString(R.string.fb_invite_msg));
                params.putString("to", String.valueOf(uid));
                facebook.dialog(getActivity(), "apprequests", params, new AppRequestsListener(uid));
            }
        }

        /**
         * Created when the fragment object is built, so resultReciver callbacks are posted to that
         * thread's looper.
         */
        private final Handler handler = new Handler();

        /**
         * Reply to PrecreateFBUser. Whatever resultCode it carries, it marks the server load as
         * done, hides the spinner and shows the empty view if the list has no rows yet.
         */
        private ResultReceiver resultReciver = new ResultReceiver(handler)
        {
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                loadCommand.set(true);
                progressBar.setVisibility(View.GONE);
                if (invitePeopleAdapter == null || invitePeopleAdapter.getCount() == 0)
                {
                    emptyView.setVisibility(View.VISIBLE);
                }
            };
        };

        /**
         * Reply to FollowUserCommand; the result Bundle carries the user_id and an offline flag.
         */
        private ResultReceiver followResultReciver = new ResultReceiver(new Handler())
        {
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                if (resultData != null)
                {
                    final long userId = resultData.getLong("user_id");
                    // Only ids that were marked in progress by a click are reset. Entries are set
                    // to false rather than removed, so the map keeps every id that was ever
                    // clicked.
                    if (invitePeopleAdapter.getAdapter().idProgressMap.containsKey(userId))
                    {
                        Map<Long, Boolean> progress = invitePeopleAdapter.getAdapter().idProgressMap;
                        progress.put(userId, false);
                        invitePeopleAdapter.notifyDataSetChanged();
                    }

                    // An offline reply still clears the row's spinner above, so the button comes
                    // back for another try.
                    if (resultData.getBoolean("offline") && getActivity() != null)
                    {
                        Toast.makeText(getActivity(), R.string.follow_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
            };
        };

        /**
         * Class to wrap cursor adapter and binds it to the list list view
         */
        class InviteFriendsCursroWrapper extends BaseAdapter
        {
            /**
             * While true, position 0 is a search-progress header and every cursor row sits one
             * position lower.
             */
            boolean searching = false;
            /**
             * Holds the cursor and does the row binding; the wrapper only adds the header row and
             * forwards everything else to it.
             */
            private InvitePeopleAdapter adapter;

            public InviteFriendsCursroWrapper()
            {
                adapter = new InvitePeopleAdapter(getActivity());
            }

            /**
             * Called from FaceBookUsersLoader; the inner adapter's changeCursor also reads column
             * indexes and updates visibility.
             */
            public void changeCursor(Cursor cursor)
            {
                adapter.changeCursor(cursor);
                notifyDataSetChanged();
            }

            public android.widget.Filter getFilter()
            {
                return adapter.getFilter();
            }

            /**
             * Two view types keep the header row and the invite rows in separate recycling pools,
             * so getView never receives an invite row as convertView for the header or the
             * reverse.
             */
            @Override
            public int getViewTypeCount()
            {
                return 2;
            }

            public Cursor getCursor()
            {
                return adapter.getCursor();
            }

            @Override
            public int getItemViewType(int position)
            {
                return position == 0 && searching ? 0 : 1;
            }

            /**
             * With searching on and three rows in the cursor, this returns 4.
             */
            @Override
            public int getCount()
            {
                return !searching ? adapter.getCount() : adapter.getCount() + 1;
            }

            @Override
            public Object getItem(int position)
            {
                // The header has no item, so it returns null and an id of 0.
                return position == 0 && searching ? null : adapter.getItem(getPos(position));
            }

            @Override
            public long getItemId(int position)
            {
                return position == 0 && searching ? 0 : adapter.getItemId(getPos(position));
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // The header view is inflated once and reused. Its type is 0, so a non-null
                // convertView here is always a header.
                return position == 0 && searching ? convertView == null ? createRow(getActivity()) : convertView
                        : adapter.getView(getPos(position), convertView, parent);
            }

            /**
             * @param position
             * @return index in cursor
             */
            private int getPos(int position)
            {
                // Maps a list position to a cursor index; while searching, position 2 becomes
                // cursor index 1. Position 0 is never passed here in that state.
                return searching ? position - 1 : position;
            }

            /**
             * Also notifies the inner CursorAdapter so both stay in step when the cursor or
             * searching changes.
             */
            public void notifyDataSetChanged()
            {
                super.notifyDataSetChanged();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            };

            private View createRow(Context context)
            {
                return LayoutInflater.from(context).inflate(R.layout.search_list_row, null, false);
            }

            public InvitePeopleAdapter getAdapter()
            {
                return adapter;
            }
        }

        /**
         * Binds users/user rows to invite_item views and acts as its own FilterQueryProvider, so
         * getFilter().filter(...) runs runQuery and swaps the result in through changeCursor.
         */
        class InvitePeopleAdapter extends CursorAdapter implements FilterQueryProvider
        {

            private int columnIdIdx;
            private int columnIsFriendIdx;
            private int columnInvitedIdx;
            private int columnFbIdIdx;
            private int columnFullNameIdx;
            private int columnAvatarIdx;
            private int columnRegisteredIdx;

            /**
             * Keyed by the row _id. True shows a spinner in place of the row's button until
             * followResultReciver sets it back to false.
             */
            Map<Long, Boolean> idProgressMap = new HashMap<Long, Boolean>();

            /**
             * Colours and labels for unregistered rows, read once when the adapter is built and
             * reused on every bind.
             */
            private int resendColor = getResources().getColor(R.color.btn_unfollow_color);
            private int inviteColor = getResources().getColor(R.color.btn_follow_color);

            private String resend = getString(R.string.reinvite);;
            private String invite = getString(R.string.invite);

            public InvitePeopleAdapter(Context context)
            {
                // Starts with no cursor; the third argument turns on auto-requery, which is what
                // leads to onContentChanged below.
                super(context, null, true);
                setFilterQueryProvider(this);
            }

            public View newView(Context context, Cursor cursor, ViewGroup view)
            {
                HolderFBinvite holder;
                View v = View.inflate(context, R.layout.invite_item, null);
                holder = new HolderFBinvite();
                holder.avatar = (RemoteImageView)v.findViewById(R.id.post_invite_avatar);
                holder.name = (TextView)v.findViewById(R.id.text_invite_people_name);
                holder.btn = (Button)v.findViewById(R.id.btn_invite_uninvite);
                holder.btn.setTextColor(getResources().getColor(R.color.btn_follow_color));
                // Each row's button gets its own listener, which reads the PeopleHolder that
                // bindView sets as the button's tag.
                holder.btn.setOnClickListener(new OnInviteButtonClickListener());
                holder.divider = v.findViewById(R.id.group_divider);
                holder.dividerLabel = (TextView)v.findViewById(R.id.group_divider_label);
                holder.progress = v.findViewById(R.id.item_progress);
                v.setTag(holder);
                return v;
            }

            /**
             * Column indexes come from the last changeCursor call, and the cursor is already
             * positioned on this row.
             */
            public void bindView(View v, Context context, Cursor cursor)
            {
                long id = cursor.getLong(columnIdIdx);
                boolean isFriend = cursor.getLong(columnIsFriendIdx) == 1;

                HolderFBinvite holder = (HolderFBinvite)v.getTag();

                boolean isGlomper = cursor.getInt(columnRegisteredIdx) > 0;

                // The first row always shows a divider. Its square style is used under the search
                // header and the rounded one otherwise.
                if (cursor.isFirst())
                {
                    holder.divider.setVisibility(View.VISIBLE);
                    if(invitePeopleAdapter.searching){
                        holder.divider.setBackgroundResource(R.drawable.friends_selected_divider);
                    }else{
                        holder.divider.setBackgroundResource(R.drawable.friends_selected_divider_round);
                    }
                }

                else
                {
                    holder.divider.setVisibility(View.GONE);
                }

                // Peeks at the previous row to spot the change from registered to unregistered
                // users. moveToNext puts the cursor back on this row, because the reads below use
                // the current position.
                if (!cursor.isFirst() && cursor.moveToPrevious())
                {
                    int registeredPrev = cursor.getInt(columnRegisteredIdx);
                    boolean isGlomperPrev = registeredPrev > 0;
                    cursor.moveToNext();
                    if (isGlomperPrev && !isGlomper)
                    {
                        holder.divider.setVisibility(View.VISIBLE);
                        holder.divider.setBackgroundResource(R.drawable.friends_selected_divider);
                    }
                }

                // The label is set on every row, but it is only seen on rows whose divider is
                // visible.
                holder.dividerLabel.setText(isGlomper ? R.string.invite_group_glomper : R.string.invite_group_facebook);
                boolean isInveite = cursor.getInt(columnInvitedIdx) > 0;
                long uid = cursor.getLong(columnFbIdIdx);

                holder.name.setText(cursor.getString(columnFullNameIdx));
                holder.name.setTextColor(getResources().getColor(R.color.grey_text_follow));

                // For registered users the tag carries the local _id, which FollowUserCommand
                // needs. Unregistered rows carry the Facebook id instead, for the app request.
                if (isGlomper)
                {
                    holder.btn.setTag(new PeopleHolder(id, isFriend, true));
                    holder.btn.setText(getString(isFriend ? R.string.btn_unfollow : R.string.btn_follow));
                    holder.btn.setBackgroundDrawable(getResources().getDrawable(
                            isFriend  ? R.drawable.btn_follow_gray : R.drawable.btn_follow_blue));
                    holder.btn.setTextColor(getResources().getColor(
                            isFriend ? R.color.btn_unfollow_color : R.color.btn_follow_color));
                }
                else
                {
                    holder.btn.setTag(new PeopleHolder(uid, isInveite, false));
                    if (isInveite)
                    {
                        // Level 1 selects the background drawable's state for people already
                        // invited, and level 0 the state for a first invite.
                        holder.btn.getBackground().setLevel(1);
                        holder.btn.setTextColor(resendColor);
                        holder.btn.setText(resend);
                    }
                    else
                    {
                        holder.btn.setTextColor(inviteColor);
                        holder.btn.getBackground().setLevel(0);
                        holder.btn.setText(invite);
                    }
                }

                // The spinner view is optional in the layout. Without it, the button is always
                // shown and the progress map is ignored.
                if (holder.progress != null)
                {

                    // A null entry means the row was never clicked, and it is treated the same as
                    // false.
                    Boolean inProgress = idProgressMap.get(id);
                    if (inProgress != null && inProgress){
                        holder.btn.setVisibility(View.GONE);
                        holder.progress.setVisibility(View.VISIBLE);
                    }else{
                        holder.btn.setVisibility(View.VISIBLE);
                        holder.progress.setVisibility(View.GONE);
                    }
                }else{
                    holder.btn.setVisibility(View.VISIBLE);
                }

                bindAvatar(cursor, holder);
            }

            private void bindAvatar(Cursor cursor, HolderFBinvite holder)
            {
                imageLazyBinder.bindAvatarX1_5(cursor.getString(columnAvatarIdx), holder.avatar);
            }

            /**
             * Cached indexes let bindView read columns without a lookup per row. Null handling is
             * left to the super call and the getColumnIndex calls that follow.
             */
            @Override
            public void changeCursor(Cursor cursor)
            {
                super.changeCursor(cursor);
                // Column indexes are taken from an empty cursor too: its requery (onContentChanged)
                // can bring rows that bindView then reads with them.
                columnIdIdx = cursor.getColumnIndex("_id");
                columnIsFriendIdx = cursor.getColumnIndex("is_friend");
                columnInvitedIdx = cursor.getColumnIndex("is_invited");
                columnFbIdIdx = cursor.getColumnIndex("fb_id");

                columnFullNameIdx = cursor.getColumnIndex("full_name");
                columnAvatarIdx = cursor.getColumnIndex("avatar");
                columnRegisteredIdx = cursor.getColumnIndex("register");
                // Any rows hide both the spinner and the empty view and make sure the list is
                // visible.
                if (cursor.getCount() > 0)
                {
                    // set loading indicator as Gone
                    progressBar.setVisibility(View.GONE);
                    // if data present hide no data TextView
                    emptyView.setVisibility(View.GONE);

                    listView.setVisibility(View.VISIBLE);

                }

                // An empty result shows the empty message only after PrecreateFBUser has answered
                // and no server search is running, since either could still bring rows.
                if (cursor.getCount() == 0 && loadCommand.get() && !invitePeopleAdapter.searching)
                {
                    progressBar.setVisibility(View.GONE);
                    setupEmptyMessage();
                }
                // Notifies through the wrapper so the ListView, which is attached to the wrapper
                // and not to this adapter, redraws.
                invitePeopleAdapter.notifyDataSetChanged();
            }

            /**
             * Runs when the auto-requery cursor changes, for example after the server writes new
             * users. The super call requeries first, so the count checks below see fresh data.
             */
            @Override
            protected void onContentChanged()
            {
                super.onContentChanged();
                invitePeopleAdapter.notifyDataSetChanged();
                if (getCursor().getCount() > 0)
                {
                    // set loading indicator as Gone
                    progressBar.setVisibility(View.GONE);
                    // if data present hide no data TextView
                    emptyView.setVisibility(View.GONE);

                    listView.setVisibility(View.VISIBLE);
                }

                if (getCursor().getCount() == 0 && loadCommand.get() && !invitePeopleAdapter.searching)
                {
                    progressBar.setVisibility(View.GONE);
                    setupEmptyMessage();

                }
            }
            
            /**
             * Called on the filter's worker thread. It ignores the constraint and reads the search
             * box directly, so its result always matches the current box text.
             */
            @Override
            public Cursor runQuery(CharSequence constraint)
            {
                // Once the fragment is detached there is no ContentResolver, so the filter gets no
                // cursor.
                if(getActivity() == null){
                    return null;
                };
                
                String search = getSearchText();
                return getActivity().getContentResolver().query(GlomperStore.contentUri("users/user"), 
                        null, getSelect(search),
                        getSelectArgs(search), getOrder());
            }
        }

        /**
         * View holder kept in each row view's tag, so bindView does not call findViewById on every
         * bind.
         */
        private class HolderFBinvite
        {
            RemoteImageView avatar;
            android.widget.TextView name;
            Button btn;
            View divider;
            TextView dividerLabel;
            View progress;

        }

        /**
         * Tag on each row button: id is the local _id for registered users and the Facebook id
         * otherwise, and registered decides which action a click takes.
         */
        private class PeopleHolder
        {
            private final boolean invited;
            private final long id;
            private final boolean registered;

            public PeopleHolder(long id, boolean invited, boolean registered)
            {
                this.id = id;
                this.invited = invited;
                this.registered = registered;
            }
        }

        private class OnInviteButtonClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View v)
            {
                if (v.getTag() != null)
                {
                    PeopleHolder holder = (PeopleHolder)v.getTag();

                    // A follow marks the row in progress and redraws it at once, before the
                    // command starts; followResultReciver undoes the mark when it answers.
                    if (holder.registered)
                    {
                        Map<Long, Boolean> progress = invitePeopleAdapter.getAdapter().idProgressMap;
                        progress.put(holder.id, true);
                        invitePeopleAdapter.notifyDataSetChanged();
                        new FollowUserCommand(holder.id, true, followResultReciver).start(getActivity());
                    }
                    else
                    {
                        // Unregistered users get a Facebook app request; id here is the Facebook
                        // id from the row's fb_id column.
                        invite(holder.id);
                    }
                }
            }
        }

        /**
         * Uses the wrapper's count, so while searching the header row alone keeps the empty view
         * hidden.
         */
        private void setupEmptyMessage()
        {
            if (invitePeopleAdapter.getCount() == 0)
                emptyView.setVisibility(View.VISIBLE);
            else
                emptyView.setVisibility(View.GONE);
        }

        /**
         * Passed to every FindGlomperUsersCommand started from the search box; its Handler posts
         * replies to the thread that built the fragment.
         */
        SearchReciver searchReceiver = new SearchReciver(new Handler());

        class SearchReciver extends ResultReceiver
        {

            /**
             * Count of searches still pending. down never takes it below zero, and the header is
             * cleared only when it reaches zero.
             */
            private volatile int processes;

            public SearchReciver(Handler handler)
            {
                super(handler);
            }

            public synchronized void up()
            {
                processes++;
            }

            public synchronized void down()
            {
                if (processes != 0)
                {
                    processes--;
                }
            }

            /**
             * Each reply counts one search as finished. Once none are left, the header row is
             * removed, and the empty message is refreshed if the cursor has no rows.
             */
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                down();
                if (processes == 0)
                {
                    invitePeopleAdapter.searching = false;
                    invitePeopleAdapter.notifyDataSetChanged();
                    if (invitePeopleAdapter.getAdapter().isEmpty())
                    {
                        setupEmptyMessage();
                    }

                }
            }
        }
    }
}
