/*
 * Shows a pickable list of the user's friends from the users_friends content URI and returns the
 * chosen user ids to the caller with RESULT_OK, as a HashSet<Long> under FRIENDS_EXTRA. The
 * checked set and the search text go into every query, so each tap or keystroke loads a new cursor
 * instead of editing rows in place. Initial and tap-driven loads run through LoadFriendsLoader and
 * typed text runs through UsersFilter. Both end in WrapFriendsCursroWrapper.changeCursor, which
 * passes the cursor to the inner FriendsAdapter. Trimmed text of three or more characters also
 * starts a network user search, and SearchReciver keeps a progress row at the top until every
 * started search has replied.
 */
package com.quanolor.event.ui.activities.posts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.network.commands.user.GetFollows;
import com.quanolor.event.network.commands.users.FindGlomperUsersCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.utils.AbstractListActivity;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.adapter.TextWatcherAdapter;
import com.quanolor.event.utils.view.RemoteImageView;

import java.util.HashSet;

/**
 * Class render view with list of available friend to attach on post. Support search friends locally and in
 * network(new friends).<br/>
 * Have empty view on friends not found.
 */
public class PostFriendsActivity extends AbstractListActivity
{
	/** Image binder to load friends avatars. */
	private LazyImageBinderAsync2 lazyImageBinderAsync2;

    /** Uri to load from content provider. */
    private final static Uri friendsUri = GlomperStore.contentUri("users_friends");
    
    private FilterTextWatcher filterTextWatcher;

	/**
	 * Created in onCreate before initList, which calls loadFriends on it at once, so that order
	 * has to stay.
	 */
	private LoadFriendsLoader friendsLoader;

	/**
	 * Ids the caller sends under ARG_FIXED_FRIENDS. Taps on them are ignored, and a fixed row that
	 * is also checked draws its check box at level 2. Being fixed does not add an id to
	 * cheskedIds.
	 */
	private HashSet<Long> fixedIds = new HashSet<Long>();

	public static final String ARG_FIXED_FRIENDS = "ARG_FIXED_FRIENDS";

	/** Extra with friends in intent. */
	public static final String FRIENDS_EXTRA = "friends";

	/**
	 * Currently checked user ids. A FRIENDS_EXTRA set from the caller replaces it entirely. It is
	 * turned into the selection string of every query and returned as is by closeWithResult.
	 */
	private HashSet<Long> cheskedIds = new HashSet<Long>();

	/**
	 * Built during field initialization, so its Handler belongs to the main thread and search
	 * replies are handled there.
	 */
	private SearchReciver searchReceiver = new SearchReciver(new Handler());

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		lazyImageBinderAsync2 = new LazyImageBinderAsync2( this );

		getSearchEditText().setHint(R.string.search_people_hint);
		
		friendsLoader = new LoadFriendsLoader();

		// Has to come after friendsLoader is created, because initList starts the first local load
		// and the network refresh.
		initList(getIntent().getExtras());

		// The title button finishes with the current selection, the same as Back.
		initTitleButton(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				closeWithResult();
			}
		});
	}

	/**
	 * The cast assumes the list holds the adapter that createAdapter builds.
	 */
	@Override
	public WrapFriendsCursroWrapper getAdapter()
	{
		return (WrapFriendsCursroWrapper) super.getAdapter();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		lazyImageBinderAsync2.onStart();
	}

	@Override
	protected void onStop()
	{
		// The image binder is stopped before super.onStop, mirroring onStart, where it starts
		// after super.
		lazyImageBinderAsync2.onStop();

		super.onStop();
	}

	@Override
	protected ListAdapter createAdapter()
	{
		return new WrapFriendsCursroWrapper();
	}

	@Override
	protected int getListTitle()
	{
		return R.string.select_friends_title;
	}

	/**
	 * Starts two GetFollows commands for the signed-in user, one per flag value and with no
	 * receiver, so nothing here waits for them. The list only sees their effect through a later
	 * cursor.
	 */
	private void runUpdate()
	{
		new GetFollows(Storage.getUserLongId(this), false, null).start(this);
		new GetFollows(Storage.getUserLongId(this), true, null).start(this);
	}

	private void initList(Bundle extras)
	{
		if (extras != null && extras.getSerializable(PostFriendsActivity.FRIENDS_EXTRA) != null)
			cheskedIds = (HashSet<Long>) extras.getSerializable(PostFriendsActivity.FRIENDS_EXTRA);

		if (extras != null)
		{
			HashSet<Long> ids = (HashSet<Long>) extras.getSerializable(PostFriendsActivity.ARG_FIXED_FRIENDS);
			if (ids != null)
				fixedIds.addAll(ids);
		}

		getListView().setItemsCanFocus(false);

		filterTextWatcher = new FilterTextWatcher(this);
		searchEditText.addTextChangedListener(filterTextWatcher);

		friendsLoader.loadFriends();

		runUpdate();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Fixed friends cannot be toggled, so the tap is dropped before the checked set changes.
		if (fixedIds.contains(id))
			return;

		if (cheskedIds.contains(id))
			cheskedIds.remove(id);
		else
			cheskedIds.add(id);

		// Instead of redrawing one row, re-runs the query with the new checked set. Selection
		// flags, and any order built from them, then come from a fresh cursor.
		friendsLoader.loadFriends();
	}

	@Override
	public void onBackPressed()
	{
		closeWithResult();
		super.onBackPressed();
	}

	private void closeWithResult()
	{
		Intent data = new Intent();
		data.putExtra(PostFriendsActivity.FRIENDS_EXTRA, cheskedIds);

		setResult(RESULT_OK, data);

		PostFriendsActivity.this.finish();
	}

	private class FriendsAdapter extends CursorAdapter
	{
		private Filter filter;

		private int columnSelectedIdx;

		private int columnFullNameIdx;

		private int columnAvatarIdx;

		private int columnRegistredIdx;

		private int columnIdIdx;

		public FriendsAdapter(Context context)
		{
			// Passes autoRequery as true, which onContentChanged depends on.
			super(context, null, true);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void bindView(View v, Context context, Cursor c)
		{
			Holder holder = (Holder) v.getTag();

			boolean selected = false;
			if (c.getInt(columnSelectedIdx) > 0)
				selected = true;

			boolean registreed = false;
			if (c.getInt(columnRegistredIdx) > 0)
				registreed = true;

			// The first row always gets the rounded divider that opens the first group.
			if (c.isFirst())
			{
				holder.divider.setVisibility(View.VISIBLE);
				holder.divider.setBackgroundResource(R.drawable.friends_selected_divider_round);
			}
			else
				holder.divider.setVisibility(View.GONE);

			// Reads the previous row to find group boundaries. moveToNext restores the bound row;
			// without it, the name, avatar and id below would come from the previous row.
			if(c.isFirst() == false && c.moveToPrevious())
			{
				boolean prevSelected = false;
				if (c.getInt(columnSelectedIdx) > 0)
					prevSelected = true;

				boolean prevRegistered = false;
				if (c.getInt(columnRegistredIdx) > 0)
					prevRegistered = true;

				c.moveToNext();

				// Example with (selected, registered) rows (1,1), (0,1), (0,0): row 1 gets a
				// divider at the selected-to-unselected step, and row 2 at the
				// registered-to-unregistered step among unselected rows.
				if (prevSelected && !selected || !selected && prevRegistered && !registreed)
				{
					holder.divider.setVisibility(View.VISIBLE);
					holder.divider.setBackgroundResource(R.drawable.friends_selected_divider);
				}
			}

			// Selection outranks registration when picking the label. The label is set on every
			// row, even when its divider is hidden.
			holder.dividerLabel.setText(selected ? R.string.friends_selected
					: registreed ? R.string.friends_glomper_friends : R.string.friends_facebook_friends);

			holder.name.setText(c.getString(columnFullNameIdx));
			holder.name.setTextColor(getResources().getColor(selected ? R.color.friend_selected_color : R.color.friend_unselected_color));

			lazyImageBinderAsync2.bindAvatar(c.getString(columnAvatarIdx), holder.icon);

			// check box drawable level: 0 - unchecked, 1 - checked, 2 - checked and fixed
			int checkState = 0;
			if (selected)
			{
				long id = c.getLong(columnIdIdx);
				if (fixedIds.contains(id))
					checkState = 2;
				else
					checkState = 1;
			}
			holder.checkBox.getBackground().setLevel(checkState);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View v = LayoutInflater.from(context).inflate(R.layout.post_attach_friend_row, null, false);

			Holder holder = new Holder();
			holder.checkBox = ((ImageView) v.findViewById(R.id.post_friend_check));
			holder.icon = (RemoteImageView) v.findViewById(R.id.post_friend_icon);
			holder.name = (TextView) v.findViewById(R.id.post_friend_name);
			holder.divider = v.findViewById(R.id.post_friend_divider);
			holder.dividerLabel = (TextView) v.findViewById(R.id.post_friend_divider_label);

			v.setTag(holder);

			return v;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Filter getFilter()
		{
			if (filter == null)
				filter = new UsersFilter();

			return filter;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onContentChanged()
		{
			// With autoRequery on, super requeries the cursor. The wrapper is notified too,
			// because its count comes from this adapter.
			super.onContentChanged();

			getAdapter().notifyDataSetChanged();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void changeCursor(Cursor cursor)
		{
			// An empty cursor keeps the previous column indexes. The empty message is skipped
			// while a network search runs, because SearchReciver shows it when the last search
			// ends.
			if (cursor.getCount() == 0)
			{
				if (!getAdapter().searching)
					setupEmptyMessage();
			}
			else
			{
				// the last column holds the "selected" flag
				columnSelectedIdx = cursor.getColumnCount() - 1;
				columnFullNameIdx = cursor.getColumnIndex("full_name");
				columnRegistredIdx = cursor.getColumnIndex("register");
				columnAvatarIdx = cursor.getColumnIndex("avatar");
				columnIdIdx = cursor.getColumnIndex("_id");

				getListView().setVisibility(View.VISIBLE);
			}

			// The adapter closes the cursor it replaces, so the activity must not requery it on
			// restart.
			stopManagingCursor(getCursor());
			super.changeCursor(cursor);
		}
	}

	private class UsersFilter extends Filter
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			FilterResults filterResults = new FilterResults();

			// Runs on the filter's worker thread and queries synchronously. Unlike loadFriends, an
			// empty constraint is passed as an empty string, not null.
			Cursor c = PostFriendsActivity.this.getContentResolver().query(friendsUri, null,
					Utils.toString(cheskedIds), null, constraint.toString());

			// Managed by the activity until FriendsAdapter.changeCursor unmanages it on
			// replacement.
			startManagingCursor(c);

			filterResults.count = 1;
			filterResults.values = c;

			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			Cursor cursor = (Cursor) results.values;

			// Runs back on the UI thread. The cursor goes through the wrapper so its row count
			// refreshes as well.
			getAdapter().changeCursor(cursor);
		}
	}

	/** Wraps the friends adapter and shows a search progress row on top while searching. */
	private class WrapFriendsCursroWrapper extends BaseAdapter
	{
		private FriendsAdapter adapter;

		/**
		 * While true, position 0 is the progress row and every friend row is shifted down by one.
		 */
		private boolean searching = false;

		public WrapFriendsCursroWrapper()
		{
			adapter = new FriendsAdapter(PostFriendsActivity.this);
		}

		public void changeCursor(Cursor cursor)
		{
			adapter.changeCursor(cursor);
			notifyDataSetChanged();
		}

		public Filter getFilter()
		{
			return adapter.getFilter();
		}

		@Override
		public int getViewTypeCount()
		{
			// Separate view types keep the progress row from being recycled as a friend row, and
			// the reverse.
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

		@Override
		public int getCount()
		{
			// Example: while searching, 5 friend rows give a count of 6.
			return !searching ? adapter.getCount() : adapter.getCount() + 1;
		}

		@Override
		public Object getItem(int position)
		{
			return position == 0 && searching ? null : adapter.getItem(getPos(position));
		}

		@Override
		public long getItemId(int position)
		{
			// The progress row reports id 0.
			return position == 0 && searching ? 0 : adapter.getItemId(getPos(position));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return position == 0 && searching ? convertView == null ? createRow(PostFriendsActivity.this) : convertView
					: adapter.getView(getPos(position), convertView, parent);
		}

		/**
		 * Example: while searching, list position 3 maps to inner position 2. Otherwise positions
		 * are equal.
		 */
		private int getPos(int position)
		{
			return searching ? position - 1 : position;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

		private View createRow(Context context)
		{
			return LayoutInflater.from(context).inflate(R.layout.search_list_row, null, false);
		}

		public FriendsAdapter getAdapter()
		{
			return adapter;
		}
	}
	
	public class FilterTextWatcher extends TextWatcherAdapter
	{	
		public FilterTextWatcher(Activity context)
		{
			super();
		}
		
		@Override
    	public void onTextChanged(CharSequence s, int start, int before, int count) 
    	{
			// Every change filters the local list, even a single character.
			getAdapter().getFilter().filter(s);

			String text = s.toString().trim();
			// Only trimmed text of three or more characters, such as "ann", starts a network
			// search. The receiver's count is raised once for each command started.
			if (text.length() > 2)
			{
				getAdapter().searching = true;
				getAdapter().notifyDataSetChanged();

				searchReceiver.up();
				new FindGlomperUsersCommand(text, searchReceiver).start(PostFriendsActivity.this);
				hideEmptyMessage();
			}
    	}
	}

	private class SearchReciver extends ResultReceiver
	{
		/**
		 * Number of network searches still waiting for a reply.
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
			// Stops at zero, so an extra reply cannot make the count negative.
			if (processes != 0)
				processes--;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData)
		{
			// Example: typing "anna" then "annab" raises the count to 2. The first reply lowers it
			// to 1 and the progress row stays; the second reaches 0 and removes it. resultCode and
			// resultData are never read.
			down();

			if (processes == 0)
			{
				getAdapter().searching = false;
				getAdapter().notifyDataSetChanged();

				// Checks the inner adapter so the progress row is not counted.
				if (getAdapter().getAdapter().isEmpty())
					setupEmptyMessage();
			}
		}
	}

	private class LoadFriendsLoader extends QuickAsyncQueryHandler
	{
		public LoadFriendsLoader()
		{
			super(PostFriendsActivity.this.getContentResolver());
		}

		public void loadFriends()
		{
			String search = searchEditText.getText().toString().trim();

			// Sends the checked ids as the selection string, plus the trimmed search text in the
			// last position, or null when it is blank.
			startQuery(0, null, friendsUri, null, Utils.toString(cheskedIds), null, TextUtils.isEmpty(search) ? null
					: search);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor)
		{
			// This handler and UsersFilter both end in changeCursor, so whichever delivers last
			// decides the shown cursor. Unlike FriendsAdapter.changeCursor, an empty result here
			// shows the empty message even during a network search.
			PostFriendsActivity.this.setProgress(false);
			if (cursor.getCount() == 0)
				PostFriendsActivity.this.setupEmptyMessage();

			getAdapter().changeCursor(cursor);
		}
	}

	/**
	 * Row views are found once in newView and cached in the row's tag for bindView.
	 */
	private class Holder
	{
		private ImageView checkBox;

		private RemoteImageView icon;

		private TextView name;

		private TextView dividerLabel;

		private View divider;
	}

	private void setupEmptyMessage()
	{
		// Used by empty local loads, by empty filter results outside a search, and when the last
		// search ends with no rows.
		setupEmptyMessage(getString(R.string.picker_friends_no_result));
	}
}
