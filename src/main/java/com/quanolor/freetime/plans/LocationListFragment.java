/*
 * Lets the user pick a place from locally stored places, plus an optional city row and an optional
 * free-text row, and reports each choice to a LocationResultListener. PlacesLoader queries the
 * places content URI asynchronously. publishCursor turns the cursor into the shared places list,
 * sorted by distance from the stored position. PlacesCursroWrapper shows that list through
 * LocationsAdapter and puts a row for the typed text in front whenever searchText is non-empty.
 * Typing filters locally through PlaceNameFilter, while the search key asks the server for matches
 * and reloads afterwards. The host calls init, onResume and onPause, and its context must
 * implement LocaleActivitySupport.
 */
package com.quanolor.freetime.plans;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.Utils;
import com.quanolor.event.network.commands.places.GetPlacesNearbyCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.posts.PlacesFilterHelper;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.controls.ListFragment;
import com.quanolor.event.utils.adapter.TextWatcherAdapter;
import com.quanolor.freetime.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocationListFragment extends ListFragment {

	/**
	 * Field initialisers run after the superclass constructor, so getContext() already works when
	 * this loader is built.
	 */
	private PlacesLoader loader = new PlacesLoader();
	/**
	 * LocationsAdapter uses this list directly as its backing data, so changing it and calling
	 * notifyDataSetChanged is how rows change; publishCursor and setCityName both change it under
	 * its lock.
	 */
	private List<PlaceInfo> places;
	private double myLat;
	private double myLon;
	/**
	 * Reloads whenever data under the places URI changes; it is registered only between onResume
	 * and onPause.
	 */
	private ContentObserver contentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			loader.loadPlaces();
		};
	};
	/**
	 * Stops the observer from being registered twice when onResume runs again without an onPause
	 * in between.
	 */
	private boolean registerd = false;
	private LocationResultListener locationResultListener;
	/**
	 * Id of the synthetic city row; being negative, it never equals a stored place id, and the
	 * positive-id scan in onQueryComplete skips it.
	 */
	private final static int CITY_ID = -1000;
	private String cityName;
	public static final String LAST_FILTER = "last_filter";
	private static int DEFAULT_VALUE = -1;
	/**
	 * Shares -1 with DEFAULT_VALUE, which marks both "no place chosen" and the free-text row.
	 */
	public static final long CURR_LOCATION_ID = DEFAULT_VALUE;
	private String distanceFmtFeet;
	private String distanceFmtMeter;
	private String distanceFmtMiles;
	private String distanceFmtKiloMeter;
	private String peopleHereFormat;
	private FilterTextWatcher filterTextWatcher;
	private String searchText;
	private String statusAction;
	private int statusIndex = DEFAULT_VALUE;
	/**
	 * -1 while no stored place is chosen, CITY_ID once the city row is chosen.
	 */
	private long placeId = -1;
	// Search action: reloads local places on empty text, otherwise asks the server for places
	private final TextView.OnEditorActionListener onSearchActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returning true consumes the search key; on the empty-text path false is returned, so
			// the view also handles the key as usual.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				if ("".equals(searchText)) {
					loader.loadPlaces();
				} else {
					// Detached while the server search runs so edits start no local filtering; the
					// command's result callback in startSearch attaches it again.
					searchEditText.removeTextChangedListener(filterTextWatcher);
					hideKeyboard(v);
					startSearch(searchText);
					return true;
				}
			}
			return false;
		}
	};
	private String placeName;
	private Locale locale;
	private static final int MILE = 1609;

	/**
	 * The position is read once here, so every distance is measured from these coordinates for the
	 * life of the view.
	 */
	public LocationListFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
		myLat = Storage.getMyLat(context);
		myLon = Storage.getMyLon(context);
		distanceFmtFeet = context.getResources().getString(R.string.feet_abr);
		distanceFmtMeter = context.getResources()
				.getString(R.string.meters_abr);
		distanceFmtKiloMeter = context.getResources().getString(
				R.string.kilometers_abr);
		distanceFmtMiles = context.getResources().getString(R.string.miles_abr);
		peopleHereFormat = getResources().getString(
				R.string.post_location_there_are);
		searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEditText.setOnEditorActionListener(onSearchActionListener);
		filterTextWatcher = new FilterTextWatcher();
		searchEditText.addTextChangedListener(filterTextWatcher);
	}

	@Override
	protected ListAdapter createAdapter() {
		// Must be assigned before PlacesCursroWrapper builds its LocationsAdapter, which takes
		// this list as its backing data.
		places = new ArrayList<PlaceInfo>();
		return new PlacesCursroWrapper();
	}

	public void init(long placeId, String placeName,
			LocationResultListener resultListener) {
		this.locationResultListener = resultListener;
		this.placeId = placeId;
		this.placeName = placeName;
		// A -1 id with a name means a free-text place; putting the name into the search box fires
		// the watcher, which sets searchText and filters, so the text row appears with its check
		// mark.
		if ((this.placeId == -1) && !TextUtils.isEmpty(placeName)) {
			searchEditText.setText(placeName);
		}
	}

	/**
	 * Called once a locality is known; when nothing has been chosen yet, the city becomes the
	 * selection and the listener is told, so init must have run first.
	 */
	public void setCityName(String cityName) {
		this.cityName = cityName;
		if (!TextUtils.isEmpty(cityName)) {
			synchronized (places) {
				// A later location update replaces the city row instead of adding another.
				if (!places.isEmpty() && places.get(0).id == CITY_ID) {
					places.remove(0);
				}
				// The city row is kept only when it matches the search as a case-insensitive
				// substring, e.g. "ber" keeps "Berlin".
				if (TextUtils.isEmpty(searchText)
						|| cityName.toLowerCase().contains(
								searchText.toLowerCase()))
					places.add(
							0,
							new PlaceInfo(CITY_ID, cityName,
									DEFAULT_VALUE, "", 0, 0));
				if (placeId == -1 && TextUtils.isEmpty(placeName)) {
					placeId = CITY_ID;
					placeName = cityName;
					locationResultListener.onLocationSelected(placeId,
							placeName, 0, 0);
				}
			}
			getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Reloads so the list reflects changes made while paused, then watches for further ones.
	 */
	public void onResume() {
		locale = Locale.getDefault();
		loader.loadPlaces();
		if (!registerd) {
			getContext().getContentResolver().registerContentObserver(
					getContentUri(), false, contentObserver);
			registerd = true;
		}
	}

	public void onPause() {
		if (registerd) {
			getContext().getContentResolver().unregisterContentObserver(
					contentObserver);
			registerd = false;
		}
	}

	private Uri getContentUri() {
		return GlomperStore.contentUri("places/place");
	}

	@Override
	public PlacesCursroWrapper getAdapter() {
		return (PlacesCursroWrapper) super.getAdapter();
	}

	/**
	 * The filter queries off the UI thread and publishes through publishCursor; this listener then
	 * clears the progress state and shows the empty message when nothing matched.
	 */
	public void filterList(CharSequence ss) {
		PlacesCursroWrapper adapter = getAdapter();
		adapter.getFilter().filter(ss, new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				setProgress(false);
				if (getAdapter().getCount() == 0) {
					setupEmptyMessage((!TextUtils.isEmpty(searchText)) ? String
							.format(getResources().getString(
									R.string.picker_location_no_search_result),
									searchText) : getResources().getString(
							R.string.picker_location_no_places));
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		sendResult(view);
	}

	/**
	 * Reads the id that bindView stored as the label's tag. The text row's label never gets a tag,
	 * so choosing it yields -1 with the typed name, which is the pair its check mark tests for.
	 */
	private void sendResult(View v) {
		Holder holder = (Holder) v.getTag();
		long placeId = -1;
		if (holder.label.getTag() != null)
			placeId = (Long) holder.label.getTag();
		String name = (String) holder.label.getText();
		locationResultListener.onLocationSelected(placeId, name, 0, 0);
		this.placeId = placeId;
		placeName = name;
		((PlacesCursroWrapper) adapter).notifyDataSetChanged();
		hideKeyboard(searchEditText);
	}

	/**
	 * The server command only fills the local store; its result triggers a local reload that
	 * applies the same selection.
	 */
	public void startSearch(String query) {
		setProgress(true);
		new GetPlacesNearbyCommand(query , new ResultReceiver(new Handler()) {

			@Override
			protected void onReceiveResult(int code, Bundle data) {
				loader.loadPlaces();
				searchEditText.addTextChangedListener(filterTextWatcher);
			}
			
		}).start(getContext().getApplicationContext());
	}

	
    /**
     * With search text, rows are limited by name alone; without it, they are limited to points
     * near the stored position. Events and unnamed places are always excluded.
     */
    private String getSelection() {
        String sel = "is_event = 0 and name != ''";
        return (!TextUtils.isEmpty(searchText)) ? (sel + " and " + PlacesFilterHelper.getFilterSelection("name", searchText)) : sel + " and " + ProviderHelper.getNearbyPointSelection(myLat, myLon, EventsApplication.NEARBY_DISTANCE) +
        		((TextUtils.isEmpty(searchText)) ? "" : " and " + PlacesFilterHelper.getFilterSelection("name", searchText));
    }

	private View createRow(Context context) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.post_location_row, null, false);
		Holder holder = new Holder(
				(TextView) view.findViewById(R.id.explore_name),
				(ImageView) view.findViewById(R.id.explore_row_icon),
				(TextView) view.findViewById(R.id.explore_people_here),
				(TextView) view.findViewById(R.id.explore_destination),
				view.findViewById(R.id.explore_checked_icon));
		view.setTag(holder);
		return view;
	}

	/**
	 * Rebuilds the whole list from the cursor and closes it. Both queries sort by name and
	 * Collections.sort is stable, so places at equal distance stay in name order. The city row is
	 * added after sorting, so it always comes first.
	 */
	private void publishCursor(Cursor cursor) {
		if (cursor != null) {
			int idIdx = cursor.getColumnIndex("_id");
			int nameIdx = cursor.getColumnIndex("name");
			int countUsersNow = cursor
					.getColumnIndex("count_users_now");
			int categoryIdx = cursor
					.getColumnIndex("_category_id");
			int latIdx = cursor.getColumnIndex("latitude");
			int lonIdx = cursor.getColumnIndex("longitude");
			synchronized (places) {
				places.clear();
				while (cursor.moveToNext()) {
					float lat = cursor.getFloat(latIdx);
					float lon = cursor.getFloat(lonIdx);
					// This int distance is both what compareTo sorts by and what getDistance
					// formats.
					int dist = Utils.getDistance(myLat, myLon, lat, lon);
					places.add(new PlaceInfo(cursor.getLong(idIdx), cursor
							.getString(nameIdx), dist, getDistance(dist),
							cursor.getInt(categoryIdx), cursor
									.getInt(countUsersNow)));
				}
				cursor.close();
				Collections.sort(places);
				if (!TextUtils.isEmpty(cityName)
						&& (TextUtils.isEmpty(searchText) || cityName
								.toLowerCase().contains(
										searchText.toLowerCase())))
					places.add(
							0,
							new PlaceInfo(CITY_ID, cityName,
									DEFAULT_VALUE, "", 0, 0));
			}
			getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * A distance of -1 yields an empty label. Casting the context means the host must implement
	 * LocaleActivitySupport.
	 */
	private String getDistance(int dist) {
		String distance = "";
		if (DEFAULT_VALUE == dist)
			return distance;
		Locale curLocale = ((LocaleActivitySupport) getContext())
				.getLocale();
		// Imperial units are chosen by Locale identity, not equals, so only the exact UK and US
		// constants match. Up to 1609 m the value is converted to feet; beyond that
		// it is whole miles, for example 5000 / 1609 = 3.
		if (Locale.UK == curLocale || curLocale == Locale.US) {
			distance = (dist <= MILE) ? String.format(distanceFmtFeet, dist * 5280 / MILE)
					: String.format(distanceFmtMiles, dist / MILE);
		} else {
			// Below 1000 the value is shown in metres, otherwise in whole kilometres, e.g. 950
			// gives 950 m and 2500 gives 2 km.
			distance = dist < 1000 ? String
					.format(distanceFmtMeter, dist) : String.format(
					distanceFmtKiloMeter, (dist / 1000));
		}
		return distance;
	}

	/**
	 * The row's views, stored as its tag by createRow so binding and sendResult reach them without
	 * lookups.
	 */
	static class Holder {
		private final TextView label;
		private final ImageView icon;
		private final TextView peoples;
		private final TextView destination;
		private final View checkedIcon;

		public Holder(TextView label, ImageView icon, TextView peoples,
				TextView destination, View checkedIcon) {
			this.label = label;
			this.icon = icon;
			this.peoples = peoples;
			this.destination = destination;
			this.checkedIcon = checkedIcon;
		}
	}

	/**
	 * Binds entries of places into rows, reusing recycled views and inflating new ones only when
	 * none is given.
	 */
	private class LocationsAdapter extends ArrayAdapter<PlaceInfo> {

		private PlaceNameFilter filter;
		private BaseAdapter parent;

		public LocationsAdapter(Context context, BaseAdapter parent) {
			super(context, 0, places);
			this.parent = parent;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = createRow(getContext());
			bindView(convertView, getContext(), getItem(position));
			return convertView;
		}

		public void bindView(View view, Context context, PlaceInfo info) {
			String placeName = info.name;
			Long placeId = info.id;
			Holder holder = (Holder) view.getTag();
			holder.label.setText(placeName);
			holder.label.setTag(placeId);
			setPeoplesCount(info.usersCount, holder);
			holder.icon.setImageLevel(info.category);
			holder.destination.setText(info.distance);
			// The chosen row shows the check icon in place of its distance.
			if (LocationListFragment.this.placeId == placeId) {
				holder.checkedIcon.setVisibility(View.VISIBLE);
				holder.icon.setSelected(true);
				holder.destination.setVisibility(View.GONE);
				holder.label.setSelected(true);
			} else {
				holder.checkedIcon.setVisibility(View.GONE);
				holder.icon.setSelected(false);
				holder.destination.setVisibility(View.VISIBLE);
				holder.label.setSelected(false);
			}

		}

		/**
		 * A count of zero hides the line entirely.
		 */
		private void setPeoplesCount(int count, Holder holder) {
			if (count != 0) {
				holder.peoples.setText(String.format(peopleHereFormat, count));
				holder.peoples.setVisibility(View.VISIBLE);
			} else
				holder.peoples.setVisibility(View.GONE);
		}

		@Override
		public Filter getFilter() {
			if (filter == null)
				filter = new PlaceNameFilter();
			return filter;
		}

	}

	public interface LocationResultListener {
		public void onLocationSelected(long locationId, String locationName,
				long latitude, long longitude);
	}

	/**
	 * Puts the free-text row at position 0 whenever searchText is non-empty and shifts every other
	 * position by one, e.g. with 5 places and text the count is 6 and position 3 maps to place 2.
	 */
	private class PlacesCursroWrapper extends BaseAdapter {
		private LocationsAdapter adapter;

		public PlacesCursroWrapper() {
			adapter = new LocationsAdapter(getContext(), this);
		}

		public Filter getFilter() {
			return adapter.getFilter();
		}

		@Override
		public int getViewTypeCount() {
			// The text row gets its own view type, so a recycled place row, whose label carries an
			// id tag, is never reused at position 0.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return (position == 0 && !TextUtils.isEmpty(searchText)) ? 0 : 1;
		}

		@Override
		public int getCount() {
			return TextUtils.isEmpty(searchText) ? adapter.getCount() : adapter
					.getCount() + 1;
		}

		@Override
		public Object getItem(int position) {
			return (position == 0 && !TextUtils.isEmpty(searchText)) ? searchText
					: adapter.getItem(getPos(position));
		}

		@Override
		public long getItemId(int position) {
			return (position == 0 && !TextUtils.isEmpty(searchText)) ? DEFAULT_VALUE
					: adapter.getItemId(getPos(position));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0 && !TextUtils.isEmpty(searchText)) {
				if (convertView == null)
					convertView = createRow(getContext());
				Holder holder = (Holder) convertView.getTag();
				holder.label.setText(searchText);
				holder.peoples.setText(getResources().getString(
						R.string.tap_to_use_as_location));
				holder.destination.setVisibility(View.GONE);
				if (LocationListFragment.this.placeId == DEFAULT_VALUE
						&& (LocationListFragment.this.searchText
								.equals(LocationListFragment.this.placeName))) {
					holder.checkedIcon.setVisibility(View.VISIBLE);
					holder.icon.setSelected(true);
				} else {
					holder.checkedIcon.setVisibility(View.GONE);
					holder.icon.setSelected(false);
				}
				return convertView;
			}
			return adapter.getView(getPos(position), convertView, parent);
		}

		private int getPos(int position) {
			return (!TextUtils.isEmpty(searchText)) ? position - 1 : position;
		}

		@Override
		public void notifyDataSetChanged() {
			// Forwards the change so the inner adapter, which draws the place rows, is refreshed
			// too.
			super.notifyDataSetChanged();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Runs queries through the content resolver and hands results back to publishCursor.
	 */
	private class PlacesLoader extends QuickAsyncQueryHandler {

		public PlacesLoader() {
			super(LocationListFragment.this.getContext().getContentResolver());
		}

		/**
		 * Starts an async query for the places matching the current selection
		 */
		public void loadPlaces() {
			startQuery(0, null, getContentUri(), null, getSelection(),
					null, "name");
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			setProgress(false);
			publishCursor(cursor);
			// Finds the chosen stored place so the list scrolls to it; when none matches, it stays
			// at the top.
			int pos = 0;
			for (int i = 0; i < places.size(); i++) {
				long placeId = places.get(i).id;
				if (LocationListFragment.this.placeId > 0
						&& (LocationListFragment.this.placeId == placeId)) {
					pos = i;
					break;
				}
			}
			if (getAdapter().getCount() == 0) {
				setupEmptyMessage((!TextUtils.isEmpty(searchText)) ? String
						.format(getResources().getString(
								R.string.picker_location_no_search_result),
								searchText) : getResources().getString(
						R.string.picker_location_no_places));
			} else {
				getListView().setSelection(pos);
			}
		}
	}
	
	/**
	 * Places are ordered only by dist, nearest first.
	 */
	private static class PlaceInfo implements Comparable<PlaceInfo>  {
		Long id;
		String name;
		String distance;
		int dist;
		int category;
		int usersCount;

		private PlaceInfo(long id, String name, int dist, String distance, int category,
				int usersCount) {
			this.id = new Long(id);
			this.name = name;
			this.distance = distance;
			this.category = category;
			this.usersCount = usersCount;
			this.dist = dist;
		}

		@Override
		public int compareTo(PlaceInfo another) {
			return dist > another.dist ? 1 : dist < another.dist ? -1 : 0;
		}

	}
	
	/**
	 * performFiltering runs on the filter's worker thread and ignores its constraint, using
	 * getSelection built from searchText, which onTextChanged sets just before filtering. The
	 * cursor then reaches publishResults, where publishCursor closes it.
	 */
	private class PlaceNameFilter extends Filter {

		@Override
		protected Filter.FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new Filter.FilterResults();
			Cursor c = getContext().getContentResolver().query(getContentUri(),
					null , getSelection(), null, "name");
			filterResults.count = c.getCount();
			filterResults.values = c;
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				Filter.FilterResults results) {
			publishCursor((Cursor) results.values);
		}
	}

	public interface LocaleActivitySupport {
		public Locale getLocale();
	}

	public class FilterTextWatcher extends TextWatcherAdapter {
		boolean wasEmpty;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Records whether the box was empty before this edit, so onTextChanged can tell a
			// first entry from a change.
			wasEmpty = s.length() == 0;
			super.beforeTextChanged(s, start, count, after);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String text = s.toString().trim();
			// The text is trimmed, so adding or removing only surrounding spaces does not filter
			// again.
			if (!text.equals(searchText)) {
				searchText = text;
				filterList(s);
				// When editing existing text while no stored place is chosen, the typed name is
				// dropped and, if a city is known, the city becomes the selection again.
				if ((placeId == -1) && !wasEmpty) {
					placeName = null;
					if (!TextUtils.isEmpty(cityName)) {
						placeId = CITY_ID;
						placeName = cityName;
						locationResultListener.onLocationSelected(placeId,
								placeName, 0, 0);
					}
				}
			}
		}
	}

}
