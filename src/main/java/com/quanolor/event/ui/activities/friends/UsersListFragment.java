/*
 * Lists friends from the users/user content table, keeping rows with is_friend = 1 and matching
 * the name search, ordered by last_name, with one button per row. For a registered user the button
 * follows or unfollows through FollowUserCommand, and a spinner replaces it until
 * followResultReciver reports that user's id. For any other user the button opens a Facebook
 * app-request dialog aimed at that user's fb_id. The first load goes through ContactLoader, and
 * searches go through the adapter's Filter, which calls runQuery; both paths end in changeCursor.
 * A completed invite marks the row invited, reloads the list and counts distinct invited ids in
 * Storage.
 */
package com.quanolor.event.ui.activities.friends;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.quanolor.event.Glomper;
import com.quanolor.event.R;
import com.quanolor.event.network.commands.extra.GushCloud;
import com.quanolor.event.network.commands.user.FollowUserCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.FacebookHelper;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.user.UserProfileActivity;
import com.quanolor.event.ui.controls.ListFragment;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.adapter.TextWatcherAdapter;
import com.quanolor.event.utils.view.RemoteImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class UsersListFragment extends ListFragment {

	/**
	 * Holds the last trimmed search text, or null before any typing; getSelection treats null as
	 * no name filter. ContactLoader reads it, so a reload after an invite keeps the current
	 * filter.
	 */
	private String searchText;
	private LazyImageBinderAsync2 imageBinder;
	private static final Uri USERS_NO_NOTIFY = GlomperStore.noNotifyUriTryToUpdate("users/user");

	public UsersListFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
		searchEditText.addTextChangedListener(new FilterTextWatcher());
	}

	@Override
	protected ListAdapter createAdapter() {
		return new FriendsAdapter();
	}

	private Activity getActivity() {
		return (Activity) getContext();
	}
	
	public void initList(LazyImageBinderAsync2 imageBinder) {
        this.imageBinder = imageBinder;
        // The query runs asynchronously, so the list stays empty until onQueryComplete hands the
        // cursor to changeCursor.
        ContactLoader loader = new ContactLoader(getActivity().getContentResolver());
        loader.loadContacts();
    }

	@Override
	public FriendsAdapter getAdapter() {
		return (FriendsAdapter) super.getAdapter();
	}

	/**
	 * When the Facebook app is installed, the stored token is tried first, and authorize runs only
	 * if that session is not valid. After a successful authorize, the new token and expiry are
	 * saved before the dialog opens. When the app is not installed, the dialog opens without the
	 * stored token being loaded.
	 */
	private void invite(long id) {
		final Facebook facebook = new Facebook(getResources().getString(R.string.app_id));
		if (facebook.isFacebookAppInstalled(getActivity())) {
			facebook.setAccessToken(Storage.getFBAccessToken(getActivity().getApplicationContext()));
			if (!facebook.isSessionValid()) {
				facebook.authorize(getActivity(), FacebookHelper.PERMISSIONS,
						new Facebook.DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						Storage.saveFb(getActivity().getApplicationContext(), 
								facebook.getAccessToken(), facebook.getAccessExpires());
						invite(facebook, id);
					}

					@Override
					public void onFacebookError(FacebookError e) {
						Toast.makeText(getActivity(), getResources().getString(R.string.invite_connection_error), Toast.LENGTH_LONG).show();
					}

					@Override
					public void onError(DialogError e) {
						Toast.makeText(getActivity(), getResources().getString(R.string.invite_connection_error), Toast.LENGTH_LONG).show();
					}

					@Override
					public void onCancel() {
						Toast.makeText(getActivity(), getResources().getString(R.string.facebook_relogin_error), Toast.LENGTH_LONG).show();
					}
				});
			} else {
				invite(facebook, id);
			}
		} else {
			invite(facebook, id);
		}
	}

	private void invite(Facebook facebook, long id) {
		Bundle params = new Bundle();
		params.putString("message", getResources().getString(R.string.fb_invite_msg));
		// For unregistered rows, id is the fb_id column that bindView placed in PeopleHolder.
		params.putString("to", String.valueOf(id));
		facebook.dialog(getActivity(), "apprequests", params, new AppRequestsListener(id));
	}


	private String getOrder() {
		return "last_name";
	}


	public class FilterTextWatcher extends TextWatcherAdapter {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Comparing the trimmed text means whitespace-only edits do not requery; for example,
			// typing "ann " after "ann" does nothing. The untrimmed s is what goes to the filter.
			final String text = s.toString().trim();
			if (!text.equals(searchText)) {
				searchText = text;
				filterList(s);
			}
		}
	}


	public void filterList(CharSequence s) {
		final FriendsAdapter adapter = getAdapter();
		final Cursor oldCursor = adapter.getCursor();
		// The filter calls runQuery and then changeCursor, and onFilterComplete runs afterwards on
		// the UI thread.
		adapter.getFilter().filter(s,
				new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				setProgress(false);
				if (getAdapter().getCount() == 0) {
					setupEmptyMessage();
				}
				((Activity)getContext()).stopManagingCursor(oldCursor);
				final Cursor newCursor =  adapter.getCursor();
				((Activity)getContext()).startManagingCursor(newCursor);

				if (oldCursor != null && !oldCursor.isClosed()) {
					oldCursor.close();
				}
			}
		});
	}

	private void setupEmptyMessage() {
		setupEmptyMessage("No friends");
	}

	
	public class AppRequestsListener implements Facebook.DialogListener {

		/**
		 * Holds the Facebook uid of the invited person until the dialog ends.
		 */
		private long uid; 

		AppRequestsListener(long id) {
			uid = id;
		}

		
		public void onComplete(Bundle values) {			
			// getActivity only casts getContext, so this check skips the work when there is no
			// context.
			if (getActivity() != null) {
				checkUsersCount();
				
				// Marks every row with this fb_id as invited through USERS_NO_NOTIFY. Once the
				// update finishes, the list is reloaded with the current searchText, and the row's
				// button switches to the resend text.
				ContentValues values1 = new ContentValues();
				values1.put("is_invited", 1);
				QuickAsyncQueryHandler handler1 = new QuickAsyncQueryHandler(getActivity().getContentResolver()){
					@Override
					protected void onUpdateComplete(int token, Object cookie, int result) {
						ContactLoader loader = new ContactLoader(getActivity().getContentResolver());
						loader.loadContacts();
					}
				};
				handler1.startUpdate(0, null, USERS_NO_NOTIFY, values1, "fb_id = ?", new String[]{String.valueOf(uid)});
			}
			
		}
		
		public void onFacebookError(FacebookError error) {
			if (getActivity() != null) {
				Toast.makeText(getActivity(), 
						"Facebook error: " + error.getMessage(), 
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * When the dialog is cancelled, nothing is stored and the row stays as it was.
		 */
		public void onCancel() {}

		public void onError(DialogError e) {
			if (getActivity() != null){
				Toast.makeText(getActivity(), 
						getResources().getString(R.string.invite_connection_error), 
						Toast.LENGTH_LONG).show();
			}
		}
		
		// Stores the invited id; starts GushCloud when the fifth distinct friend is invited
		private void checkUsersCount(){
			String friends = Storage.getInvitePeople(getActivity());
			HashSet<String> ids1 = new HashSet<String>();
			String[] ids2 = TextUtils.isEmpty(friends) ? new String[0] : friends.split(";");
			if (Glomper.DEBUG) Log.d("INVITES", friends + "; ids.length = " + ids2.length);
			for (String post_id : ids2) ids1.add(post_id);
			String f_id = String.valueOf(uid);
			// An id is added only while at most four ids are stored and this id is new. For
			// example, stored "a;b;c;d" plus "e" saves "a;b;c;d;e" and starts GushCloud. With five
			// ids already stored, or with a repeated id, nothing is saved.
			if ( (ids1.size() <= 4) && ( !ids1.contains(f_id) )){
				// The separator is added only when something is already stored, so the first id is
				// saved alone, as "e".
				if (ids2.length != 0)
					friends = new StringBuilder(String.valueOf(friends)).append(";").toString();
				friends = new StringBuilder(String.valueOf(friends)).append(f_id).toString();
				Storage.saveInvitedFriends(getActivity(), friends);
				if (ids1.size() == 4){
					if (Glomper.DEBUG) Log.d("INVITES", "start GushCloud");
					new GushCloud(null).start(getActivity());
				}
			}
		}
	}

	/**
	 * The adapter is also its own FilterQueryProvider, so filter queries go through runQuery.
	 * Strings, colors and drawables are read once in the constructor and reused for every row.
	 */
	private class FriendsAdapter extends CursorAdapter implements FilterQueryProvider {

		private int invite_btn_grey_color;
		private int inviteColor;
		private Drawable btnFollowBlue;
		private Drawable inviteDrawableGrey;
		
		private String unfollow;
		private String follow;
		private String invite;
		private String resend;

		public FriendsAdapter() {
			// The adapter starts with a null cursor and autoRequery set to true, so the list is
			// empty until a query result arrives.
			super(getActivity(), null, true);
			setFilterQueryProvider(this);
			resend = getResources().getString(R.string.reinvite);
			invite = getResources().getString(R.string.invite);
			unfollow = getResources().getString(R.string.btn_unfollow);
			follow = getResources().getString(R.string.btn_follow);
			invite_btn_grey_color = getResources().getColor(R.color.btn_unfollow_color);
			inviteColor = getResources().getColor(R.color.btn_follow_color);
			btnFollowBlue = getResources().getDrawable(R.drawable.btn_follow_blue);
			inviteDrawableGrey =  getResources().getDrawable(R.drawable.btn_follow_gray);
		}
		/**
		 * Keyed by _id: true while a follow command is pending, false once its result arrives.
		 * Entries are never removed, only set to false.
		 */
		private Map<Long, Boolean> idProgressMap = new HashMap<Long, Boolean>();

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup paramViewGroup) {
			View v = View.inflate(context, R.layout.friend_item, null);
			HolderFriend holder = new HolderFriend();
			holder.avatar = (RemoteImageView)v.findViewById(R.id.post_avatar);
			holder.name = (TextView)v.findViewById(R.id.text_friend_name);
			holder.btn = (Button)v.findViewById(R.id.btn_follow_unfollow);
			// Every row's button gets its own listener. The PeopleHolder that bindView sets as the
			// button's tag supplies the data at click time.
			holder.btn.setOnClickListener(new OnInviteButtonClickListener());
			holder.progress = v.findViewById(R.id.item_progress);
			holder.bind();
			v.setTag(holder);
			return v;
		}

		@Override
		public void changeCursor(final Cursor cursor) {

			// Any new cursor, whether from ContactLoader or from the filter, hides the list's
			// progress indicator.
			setProgress(false);
			super.changeCursor(cursor);
			notifyDataSetChanged();
		}

		@Override
		protected void onContentChanged() {
			super.onContentChanged();
			boolean res = getCursor() != null;
			if (res == true) {
				setProgress(false);
			}
		}

		@Override
		public void bindView(View view, Context paramContext, Cursor cursor) {
			HolderFriend holder = (HolderFriend) view.getTag();
			boolean isFriend = cursor.getInt(cursor.getColumnIndex("is_friend")) > 0;
			boolean isInvaited = cursor.getInt(cursor.getColumnIndex("is_invited")) > 0;
			boolean isRegistered = cursor.getInt(cursor.getColumnIndex("register")) > 0;
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			long uid = cursor.getLong(cursor.getColumnIndex("fb_id"));
			// Registered rows put _id and the follow state in the tag, while other rows put fb_id
			// and the invited state. So PeopleHolder.id holds a different kind of id in each case.
			if (isRegistered) {
				holder.btn.setTag(new PeopleHolder(id, isFriend, true));
				holder.btn.setText(isFriend ? unfollow : follow);
				holder.btn.setBackgroundDrawable(isFriend ? inviteDrawableGrey : btnFollowBlue);
				holder.btn.setTextColor(getResources().getColor(
						isFriend ? R.color.btn_unfollow_color : R.color.btn_follow_color));
			} else {
				holder.btn.setBackgroundDrawable(isInvaited ? inviteDrawableGrey : btnFollowBlue);		
				holder.btn.setTag(new PeopleHolder(uid, isInvaited, false));
                if(isInvaited) {
					holder.btn.setTextColor(invite_btn_grey_color);
                    holder.btn.setText(resend);
                }
                else {
					holder.btn.setTextColor(inviteColor);
                    holder.btn.setText(invite);
                }
			} 
			if (holder.progress != null) {
				// The lookup uses _id, the same key the click handler stores for registered rows;
				// a row with no entry shows its button.
				Boolean show = idProgressMap.get(id);
				if (show != null && show) {
					holder.btn.setVisibility(View.GONE);
					holder.progress.setVisibility(View.VISIBLE);
				} else {
					holder.btn.setVisibility(View.VISIBLE);
					holder.progress.setVisibility(View.GONE);
				}
			} else {
				holder.btn.setVisibility(View.VISIBLE);
			}
			holder.name.setText(cursor.getString(cursor.getColumnIndex("full_name")));
			holder.id = id;
			holder.name.setTextColor(getResources().getColor(R.color.grey_text_follow));
			bindAvatar(cursor, holder);
		}
		
		
		private void bindAvatar(Cursor cursor, HolderFriend holder) {
            // The _id tag ties the image view to its row, because recycled views are rebound with
            // other rows.
            holder.avatar.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
            imageBinder.bindAvatarX1_5(cursor.getString(cursor.getColumnIndex("avatar")), holder.avatar);

		}

		@Override
		public Cursor runQuery(CharSequence constraint) {
			// Uses the same table, projection, selection and order as ContactLoader, but with the
			// filter's constraint instead of searchText.
			return getContext().getContentResolver().query(
					GlomperStore.contentUri("users/user"),
					getProjection(),
					getSelection(constraint.toString()),
					null,
					getOrder());
		}
	}

	private class HolderFriend {
		RemoteImageView avatar;
		TextView name;
		long id;
		Button btn;
		View progress;

		/**
		 * The listener reads id when clicked, so it always opens the row most recently bound to
		 * this holder.
		 */
		private View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserProfileActivity.start(getActivity(), id);
			}
		};

		public void bind() {
			name.setOnClickListener(listener);
            avatar.setOnClickListener(listener);

		}

	}

	private class OnInviteButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A button that bindView has not yet tagged ignores clicks.
			if (v.getTag() == null) return;
			PeopleHolder holder = (PeopleHolder) v.getTag();
			if (holder.isRegistered) {
				// The spinner shows until followResultReciver reports the same id back under
				// "user_id". The command follows or unfollows as the button reads.
				getAdapter().idProgressMap.put(holder.id, true);
				getAdapter().notifyDataSetChanged();
				new FollowUserCommand(holder.id, !holder.isFollowed, followResultReciver).start(getActivity());
			} else {
				invite(holder.id);
			}
		}
	};

	/**
	 * The Handler is created with the fragment, so results arrive on that thread. The spinner is
	 * cleared only for an id the click handler put in idProgressMap. The "offline" flag adds a
	 * connection-error toast.
	 */
	private ResultReceiver followResultReciver = new ResultReceiver(new Handler()) {

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			  if (resultData != null){
				  long userId = resultData.getLong("user_id");
				  if (getAdapter().idProgressMap.containsKey(userId)) {
					  getAdapter().idProgressMap.put(userId, false);
					  getAdapter().notifyDataSetChanged();
				  }
				  if(resultData.getBoolean("offline") && getActivity() != null) {
					  Toast.makeText(getActivity(), R.string.follow_connection_error, Toast.LENGTH_SHORT).show();
				  }
			  }
			};
		};
		
	private static class PeopleHolder {
		private long id;
		private boolean isFollowed;
		private boolean isRegistered;

		public PeopleHolder(long id, boolean isFollowed, boolean isRegistered) {
			this.id = id;
			this.isFollowed = isFollowed;
			this.isRegistered = isRegistered;
		}
	}
	
	
	/**
	 * startQuery runs on a worker thread, and onQueryComplete runs on the handler's thread, where
	 * the cursor replaces the adapter's current one.
	 */
	private class ContactLoader extends AsyncQueryHandler {

		public ContactLoader(ContentResolver cr) {
			super(cr);
		}

		public void loadContacts() {
			startQuery(0, null, GlomperStore.contentUri("users/user"),
					getProjection(), getSelection(searchText), null, getOrder());
		}
		
		@Override
		protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
			getAdapter().changeCursor(cursor);
		}
	}
	
	private String[] getProjection() {
        // A null projection returns all columns, which bindView reads by name.
        return null;
    }

    /**
     * For example, flr "Ann" gives: is_friend = 1 and full_name like '%Ann%'. sqlEscapeString
     * quotes the pattern and doubles single quotes, but % or _ typed by the user still act as LIKE
     * wildcards. A null or empty flr leaves only is_friend = 1.
     */
    private String getSelection(String flr) {
        StringBuilder selection = new StringBuilder();
        selection.append("is_friend").append(" = 1");

        if (!TextUtils.isEmpty(flr)) {
            selection.append(" and ").append("full_name").append(" like ").append(DatabaseUtils.sqlEscapeString("%" + flr + "%"));
        }
        return selection.toString();
    }
}
