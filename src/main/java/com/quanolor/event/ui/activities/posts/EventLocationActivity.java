/*
 * Lets the user pick a place for an event from a list of stored places, then returns the choice to
 * the caller as result extras. Places come from a content provider, either near the stored
 * coordinates or matching the typed text, and become PlaceInfo entries sorted by distance in the
 * shared places list that LocationsAdapter shows. PlacesCursroWrapper adds the typed text as an
 * extra first row whenever that text is non-empty. A reverse-geocoded city name is kept at the
 * head of places under CITY_ID. Pressing search on a non-empty query runs a network search and
 * then reloads from the provider, and tapping a row finishes with that row's data.
 */
package com.quanolor.event.ui.activities.posts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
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
import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.network.commands.places.GetPlacesNearbyCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.events.CreateActivityConstants;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.utils.AbstractListActivity;
import com.quanolor.event.utils.adapter.TextWatcherAdapter;
import com.quanolor.event.utils.location.AddressLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class EventLocationActivity extends AbstractListActivity {

  public static final String LAST_FILTER = "last_filter";
  public static final String PLACE_EXTRA = "place";
  public static final String PLACE_EXTRA_NAME = "place_name";
  public static final String PLACE_LANGITUDE = "langitude";
  public static final String PLACE_LONGITUDE = "longitude";
  public static final String PLACE_RADIUS = "radius";
  /**
   * Id of the city row built from reverse geocoding; being negative, it never passes the placeId >
   * 0 check in onQueryComplete, so the list does not scroll to the city row.
   */
  public static final int CITY_ID = -1000;
  private static int DEFAULT_VALUE = -1;
  /**
   * Equals -1, the same value used for "no stored place" in the intent extras and as the item id
   * of the typed-text row.
   */
  public static final long CURR_LOCATION_ID = DEFAULT_VALUE;
  private int lastFilter;
  private String searchText;
  /**
   * Stays at DEFAULT_VALUE (-1) unless the launch intent has "status"; sendResult forwards the
   * status extras only when the value was changed.
   */
  private int statusIndex = DEFAULT_VALUE;
  private String peopleHereFormat;
  /**
   * -1 means no stored place is chosen and CITY_ID means the city row is chosen; any other value
   * is matched against PlaceInfo.id to check a row.
   */
  private long placeId = -1;
  private FilterTextWatcher filterTextWatcher;
  /**
   * Backing list of LocationsAdapter, created in createAdapter; publishCursor refills it and
   * setCityName edits it, and both lock on it while doing so.
   */
  private List<PlaceInfo> places;
  private String placeName;
  private String statusAction;
  private String distanceFmtFeet;
  private String distanceFmtMeter;
  private String distanceFmtKiloMeter;
  private String distanceFmtMiles;
  // one mile in meters
  private static final int MILE = 1609;
  /**
   * Read once in onCreate and used both for the nearby selection and for the distances in
   * publishCursor, so later location fixes do not change them.
   */
  private double myLat;
  private double myLon;
  private String cityName;
  private Locale locale;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    distanceFmtFeet = getResources().getString(R.string.feet_abr);
    distanceFmtMeter = getResources().getString(R.string.meters_abr);
    distanceFmtKiloMeter = getResources().getString(R.string.kilometers_abr);
    distanceFmtMiles = getResources().getString(R.string.miles_abr);
    myLat = Storage.getMyLat(this);
    myLon = Storage.getMyLon(this);
    peopleHereFormat = getString(R.string.post_location_there_are);
    // The search key goes to onSearchActionListener; the watcher is kept in a field so it can be
    // detached during a network search and attached again afterwards.
    searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    searchEditText.setOnEditorActionListener(onSearchActionListener);
    searchEditText.addTextChangedListener(filterTextWatcher = new FilterTextWatcher());
    if (getIntent() != null) {
      placeId = getIntent().getLongExtra(PLACE_EXTRA, -1);
      placeName = getIntent().getStringExtra(PLACE_EXTRA_NAME);
    }
    // A free-text place (id -1 with a name) is put back into the search field; through the watcher
    // it then becomes the first row, shown as checked.
    if (placeId == -1 && !TextUtils.isEmpty(placeName)) {
      searchEditText.setText(placeName);
    }
    Intent intent = getIntent();
    // The status extras are not used here and are passed back unchanged by sendResult.
    if (intent != null && intent.hasExtra("status")) {
      statusIndex = intent.getIntExtra("status", 0);
      statusAction = intent.getStringExtra("status_text");
    }

  }

  @Override
  public void onLocationChanged(Location location) {
    super.onLocationChanged(location);

    // Each fix starts a new reverse geocode, which may replace the city row.
    updateLocation(location);

  }

  @Override
  protected int getListTitle() {
    return R.string.create_event_select_location_title;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Read on every resume so that getDistance follows a locale change made while the activity was
    // paused.
    locale = Locale.getDefault();
    updateLocation(getLocation());

    // Reloads from the provider with the current selection each time the activity comes to the
    // front.
    new PlacesLoader().loadPlaces();
  }

  private Uri getContentUri() {
    return GlomperStore.contentUri("places/place");
  }

  @SuppressWarnings("unchecked")
  @Override
  public PlacesCursroWrapper getAdapter() {
    return (PlacesCursroWrapper) super.getAdapter();
  }

  /**
   * Runs PlaceNameFilter through the adapter; the filter ignores the passed text and rebuilds its
   * query from searchText, so searchText must be set first. When filtering finishes with no rows,
   * it shows an empty message that names the search text if there is one.
   */
  public void filterList(CharSequence text) {

    PlacesCursroWrapper adapter = getAdapter();
    adapter.getFilter().filter(text, new Filter.FilterListener() {
      public void onFilterComplete(int count) {
        setProgress(false);
        if (getAdapter().getCount() == 0) {
          setupEmptyMessage(!TextUtils.isEmpty(searchText)
              ? String.format(getResources().getString(R.string.picker_location_no_search_result),
                  searchText)
              : getResources().getString(R.string.picker_location_no_places));
        }
      }
    });

  }

  /**
   * performFiltering runs on the Filter's worker thread and queries the provider there, sorted by
   * name. The open cursor is handed to publishResults on the UI thread, where publishCursor reads
   * and closes it.
   */
  private class PlaceNameFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults filterResults = new Filter.FilterResults();

      Cursor c = getContentResolver().query(getContentUri(), null, getSelection(), null, "name");
      filterResults.count = c.getCount();
      filterResults.values = c;
      return filterResults;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {

      publishCursor((Cursor) results.values);

    }

  }

  /**
   * Wraps LocationsAdapter and prepends a row showing the raw search text when searchText is
   * non-empty. For example, with "cafe" and 3 places getCount returns 4, and position 2 maps
   * through getPos to place 1.
   */
  private class PlacesCursroWrapper extends BaseAdapter {
    private LocationsAdapter adapter = new LocationsAdapter(EventLocationActivity.this, this);

    public Filter getFilter() {

      return adapter.getFilter();
    }

    @Override
    public int getViewTypeCount() {
      // Type 0 is the typed-text row and type 1 is a place row; both use the layout from
      // createRow, but keeping them separate stops a typed-text view from being reused for a
      // place.
      return 2;
    }

    @Override
    public int getItemViewType(int position) {
      if (position == 0 && !TextUtils.isEmpty(searchText)) {
        return 0;
      }
      return 1;
    }

    @Override
    public int getCount() {

      if (TextUtils.isEmpty(searchText)) {
        return adapter.getCount();
      }

      return adapter.getCount() + 1;

    }

    @Override
    public Object getItem(int position) {
      if (position == 0 && !TextUtils.isEmpty(searchText)) {
        return searchText;
      }
      return adapter.getItem(getPos(position));
    }

    @Override
    public long getItemId(int position) {
      if (position == 0 && !TextUtils.isEmpty(searchText)) {
        // The typed-text row reports -1, the same id that means "no stored place".
        return -1;
      }
      return adapter.getItemId(getPos(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (position == 0 && !TextUtils.isEmpty(searchText)) {
        View view = convertView;
        if (view == null) {
          view = createRow(EventLocationActivity.this);
        }
        // createRow always sets a Holder tag, so both new and recycled views have one.
        Holder holder = (Holder) view.getTag();
        // The label tag is never set on this row, so sendResult returns id -1 with the text as the
        // name.
        holder.label.setText(searchText);
        holder.peoples.setText(getString(R.string.tap_to_use_as_location));
        holder.destination.setVisibility(View.GONE);

        // Checked only when the caller passed no place id and the same free-text name.
        if (placeId == -1 && searchText.equals(placeName)) {
          holder.checkedIcon.setVisibility(View.VISIBLE);
          holder.icon.setSelected(true);
        } else {
          holder.checkedIcon.setVisibility(View.GONE);
          holder.icon.setSelected(false);
        }

        return view;
      }
      return adapter.getView(getPos(position), convertView, parent);

    }

    public PlacesCursroWrapper() {

    }

    // the first row is the typed search text, so list positions shift by one
    private int getPos(int position) {
      return !TextUtils.isEmpty(searchText) ? position - 1 : position;
    }

  }

  private class LocationsAdapter extends ArrayAdapter<PlaceInfo> {

    private PlaceNameFilter filter;
    private BaseAdapter parent;

    public LocationsAdapter(Context context, BaseAdapter parent) {
      // Passes the activity's places list to ArrayAdapter, so direct edits to places show after
      // notifyDataSetChanged; createAdapter assigns places before this runs.
      super(context, 0, places);
      this.parent = parent;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        view = createRow(getContext());
      }

      bindView(view, getContext(), getItem(position));
      return view;
    }

    public void bindView(View view, Context context, PlaceInfo info) {

      String placeName = info.name;

      Long placeId = info.id;

      Holder holder = (Holder) view.getTag();

      holder.label.setText(placeName);
      // sendResult reads this tag back as the chosen place id.
      holder.label.setTag(placeId);
      holder.lat = info.lat;
      holder.lon = info.lon;

      setPeoplesCount(info.usersCount, holder);
      holder.icon.setImageLevel(info.category);
      holder.destination.setText(info.distance);

      // The boxed Long is unboxed for the comparison, so the ids compare by value; the selected
      // row hides its distance and shows the check mark.
      if (EventLocationActivity.this.placeId == placeId) {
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

    private void setPeoplesCount(int count, Holder holder) {
      // A count of zero hides the line instead of showing 0 people.
      if (count != 0) {
        holder.peoples.setText(String.format(peopleHereFormat, count));
        holder.peoples.setVisibility(View.VISIBLE);
      } else {
        holder.peoples.setVisibility(View.GONE);
      }
    }


    @Override
    public Filter getFilter() {
      // Created on first use and then reused.
      if (filter == null) {
        filter = new PlaceNameFilter();
      }

      return filter;
    }

  }

  /**
   * View cache for one row, stored as the row view's tag by createRow; it also holds the bound
   * place's coordinates so that sendResult can return them.
   */
  static class Holder {

    private final TextView label;
    private final ImageView icon;
    private final View checkedIcon;
    private final TextView peoples;
    private final TextView destination;
    /**
     * The coordinates of the place bound in bindView; the city row has 0.0.
     */
    private float lat;
    private float lon;

    public Holder(TextView label, ImageView icon, TextView peoples, TextView destination, View checkedIcon) {
      this.label = label;
      this.icon = icon;
      this.peoples = peoples;
      this.destination = destination;
      this.checkedIcon = checkedIcon;

    }

  }

  @Override
  protected ListAdapter createAdapter() {
    // Must come before the adapter, because LocationsAdapter's constructor hands places to
    // ArrayAdapter.
    places = new ArrayList<EventLocationActivity.PlaceInfo>();
    return new PlacesCursroWrapper();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    // Uses the clicked view rather than the position, so the typed-text row and the place rows
    // both go through their Holder.
    sendResult(view);

  }

  /**
   * Builds the result from the row's Holder: the id comes from the label tag (-1 when there is no
   * tag), the name from the label text, and the coordinates as floats, together with the
   * passed-through status and lastFilter. It then finishes with RESULT_OK.
   */
  private void sendResult(View v) {
    Intent data = new Intent();

    Holder holder = (Holder) v.getTag();
    long placeId = -1L;
    if (holder.label.getTag() != null) {
      placeId = (Long) holder.label.getTag();
    }
    String name = (String) holder.label.getText();

    log.d("placeId", placeId);
    data.putExtra(PLACE_EXTRA, placeId);
    data.putExtra(PLACE_EXTRA_NAME, name);
    data.putExtra(PLACE_LANGITUDE, holder.lat);
    data.putExtra(PLACE_LONGITUDE, holder.lon);

    if (DEFAULT_VALUE != statusIndex) {
      data.putExtra("status", statusIndex);
      data.putExtra("status_text", statusAction);
    }
    data.putExtra(LAST_FILTER, lastFilter);
    setResult(RESULT_OK, data);
    finish();

  }

  public class FilterTextWatcher extends TextWatcherAdapter {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      String text = s.toString().trim();
      // The trimmed text is compared, so adding trailing spaces, as in "cafe" to "cafe ", does not
      // refilter. notifyDataSetChanged runs first so the extra first row appears or disappears at
      // once.
      if (!text.equals(searchText)) {
        searchText = text;
        getAdapter().notifyDataSetChanged();
        filterList(s);

      }
    }

  }

  private final TextView.OnEditorActionListener onSearchActionListener = new TextView.OnEditorActionListener() {

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

      boolean b = false;
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        // An empty query only reloads the nearby places and returns false, which leaves the
        // editor's default handling in place.
        if ("".equals(searchText)) {

          new PlacesLoader().loadPlaces();
        } else {
          // Detached so that local filtering does not run while the network search is pending; the
          // receiver in startSearch attaches it again.
          searchEditText.removeTextChangedListener(filterTextWatcher);
          hideKeyboard(v);
          startSearch(searchText);
          b = true;
        }
      }
      return b;
    }

  };

  public void startSearch(String keyword) {
    log.d("startSearch: %s", keyword);
    setProgress(true);
    // Whatever the result code, the list is reloaded from the provider and the watcher is attached
    // again; the receiver's Handler is bound to the calling thread, so the callback runs on that
    // thread.
    new GetPlacesNearbyCommand(keyword, new ResultReceiver(new Handler()) {
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        new PlacesLoader().loadPlaces();
        searchEditText.addTextChangedListener(filterTextWatcher);

      }
    }).start(this);

  }

  /**
   * With search text, it selects named non-event places whose name contains the text, with no
   * distance limit. Without text, it selects named non-event places within NEARBY_DISTANCE of
   * myLat and myLon.
   */
  private String getSelection() {

    String selection = "is_event = 0 and name != ''";

    if (!TextUtils.isEmpty(searchText)) {
      selection += (" and " + PlacesFilterHelper.getFilterSelection("name", searchText));
    } else {
      selection += (" and " + ProviderHelper.getNearbyPointSelection(myLat, myLon, EventsApplication.NEARBY_DISTANCE)
          + (TextUtils.isEmpty(searchText) ? ""
              : (" and " + PlacesFilterHelper.getFilterSelection("name", searchText))));
    }

    return selection;
  }

  /**
   * Runs the same query as PlaceNameFilter through startQuery and handles the cursor in
   * onQueryComplete; a new instance is made for each load.
   */
  private class PlacesLoader extends QuickAsyncQueryHandler {

    public PlacesLoader() {
      super(getContentResolver());
    }

    public void loadPlaces() {

      startQuery(0, null, getContentUri(), null, getSelection(), null, "name");

    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
      setProgress(false);
      publishCursor(cursor);

      // Finds the index of the preselected place so the list can scroll to it; only positive ids
      // match, so -1 and CITY_ID leave pos at 0.
      int pos = 0;
      for (int i = 0; i < places.size(); i++) {
        Long id = places.get(i).id;
        if (placeId > 0 && placeId == id) {
          pos = i;
          break;
        }
      }
      if (getAdapter().getCount() == 0) {
        setupEmptyMessage(!TextUtils.isEmpty(searchText)
            ? String.format(getResources().getString(R.string.picker_location_no_search_result), searchText)
            : getResources().getString(R.string.picker_location_no_places));
      } else {
        getListView().setSelection(pos);
      }

    }

  }

  /**
   * Inflates without a parent and stores a new Holder as the view's tag, which getView and
   * sendResult rely on.
   */
  private View createRow(Context context) {
    View view = LayoutInflater.from(context).inflate(R.layout.post_location_row, null, false);
    Holder holder = new Holder((TextView) view.findViewById(R.id.explore_name),
        (ImageView) view.findViewById(R.id.explore_row_icon),
        (TextView) view.findViewById(R.id.explore_people_here),
        (TextView) view.findViewById(R.id.explore_destination), view.findViewById(R.id.explore_checked_icon));

    view.setTag(holder);
    return view;
  }

  /**
   * A null location is ignored. The first address's locality becomes the city name once the lookup
   * finishes.
   */
  private void updateLocation(Location loc) {
    if (loc != null) {

      new AddressLookup(this) {
        @Override
        protected void onPostExecute(List<Address> addresses) {
          if (addresses != null && addresses.size() > 0) {
            setCityName(addresses.get(0).getLocality());

          }
        }
      }.execute(loc);
    }
  }

  /**
   * A null or empty name is ignored and leaves any earlier city row in place. The row is added
   * only when there is no search text or the city contains the text, ignoring case; for example,
   * "Berlin" matches "ber". If the caller gave neither an id nor a name, the city becomes the
   * default selection.
   */
  public void setCityName(String cityName) {
    this.cityName = cityName;
    if (!TextUtils.isEmpty(this.cityName)) {
      synchronized (places) {
        // A later location update replaces the city row instead of adding another.
        if (!places.isEmpty() && places.get(0).id == CITY_ID) {
          places.remove(0);
        }
        if (TextUtils.isEmpty(searchText) || this.cityName.toLowerCase().contains(searchText.toLowerCase())) {
          places.add(0, new PlaceInfo(CITY_ID, this.cityName, -1, "", 0, 0, 0, 0));
        }
        if (placeId == -1 && TextUtils.isEmpty(placeName)) {
          placeName = this.cityName;
          placeId = CITY_ID;
        }
      }
      getAdapter().notifyDataSetChanged();
    }
  }

  /**
   * Sorted by dist, nearest first; the city row uses dist -1.
   */
  private static class PlaceInfo implements Comparable<PlaceInfo> {

    private PlaceInfo(long id, String name, int dist, String distance, int category, int usersCount, float lat, float lon) {
      super();
      this.lat = lat;
      this.lon = lon;
      this.id = new Long(id);
      this.name = name;
      this.distance = distance;
      this.category = category;
      this.usersCount = usersCount;
      this.dist = dist;
    }

    /**
     * dist is whole meters from Utils.getDistance, and distance is its text formatted by
     * getDistance.
     */
    int dist;
    Long id;
    String name;
    String distance;;
    int category;
    int usersCount;
    float lat;
    float lon;

    @Override
    public int compareTo(PlaceInfo another) {
      return dist > another.dist ? 1 : dist < another.dist ? -1 : 0;
    }

  }

  /**
   * A null cursor leaves the list unchanged. Otherwise the contents of places are replaced by one
   * entry per cursor row, with the distance measured from the stored coordinates, and the cursor
   * is then closed.
   */
  private void publishCursor(Cursor cursor) {
    if (cursor != null) {

      int idIdx = cursor.getColumnIndex("_id");
      int nameIdx = cursor.getColumnIndex("name");
      int usersCountIdx = cursor.getColumnIndex("count_users_now");
      int categoryIdx = cursor.getColumnIndex("_category_id");
      int latIdx = cursor.getColumnIndex("latitude");
      int lonIdx = cursor.getColumnIndex("longitude");
      synchronized (places) {
        places.clear();

        while (cursor.moveToNext()) {
          float lat = cursor.getFloat(latIdx);
          float lon = cursor.getFloat(lonIdx);
          int dist = Utils.getDistance(myLat, myLon, lat, lon);
          places.add(new PlaceInfo(cursor.getLong(idIdx), cursor.getString(nameIdx), dist, getDistance(dist), cursor
              .getInt(categoryIdx), cursor.getInt(usersCountIdx), lat, lon));
        }

        cursor.close();

        // Sorting comes before the city row is re-added, so the city stays first whatever its dist
        // is. It is added under the same text-match rule as in setCityName.
        Collections.sort(places);
        if (!TextUtils.isEmpty(cityName)) {
          if (TextUtils.isEmpty(searchText) || cityName.toLowerCase().contains(searchText.toLowerCase())) {
            places.add(0, new PlaceInfo(CITY_ID, cityName, -1, "", 0, 0, 0, 0));
          }
        }
      }

      getAdapter().notifyDataSetChanged();

    }

  }

  /**
   * Formats whole meters, and -1 gives "". In UK and US locales, up to 1609 m is converted to
   * feet. Beyond that, miles are rounded down: 5000 gives 3. Elsewhere
   * 999 gives meters and 2500 gives 2 km.
   */
  private String getDistance(int distance) {

    if (-1 == distance) {
      return "";
    }
    if (Locale.UK == locale || locale == Locale.US) {
      if (distance <= MILE) {
        // Integer arithmetic: 100 m gives 100 * 5280 / 1609 = 328 feet.
        return String.format(distanceFmtFeet, distance * 5280 / MILE);
      } else {
        int val = distance / MILE;
        return String.format(distanceFmtMiles, val);
      }
    } else {

      if (distance < 1000) {
        return String.format(distanceFmtMeter, distance);
      } else {
        int val = distance / 1000;
        return String.format(distanceFmtKiloMeter, val);
      }

    }
  }

  /**
   * Opens the picker for a result under PICK_LOCATION with the current place id and name, which
   * onCreate reads back; the name is also put under LAST_FILTER.
   */
  public static void startActivity(Activity context, long placeId, String placeName) {
    Intent intent = new Intent(context, EventLocationActivity.class);
    intent.putExtra(EventLocationActivity.LAST_FILTER, placeName);
    intent.putExtra(EventLocationActivity.PLACE_EXTRA_NAME, placeName);
    intent.putExtra(EventLocationActivity.PLACE_EXTRA, placeId);
    context.startActivityForResult(intent, CreateActivityConstants.PICK_LOCATION);

  }

}
