/*
 * Shows a pick list of either distance ranges or cities and returns the tapped choice to the
 * caller as a result, then finishes. The caller's extras decide the opening tab: a city index
 * opens the city list with that city checked, otherwise the radius picks the checked range. The
 * two tab buttons rebuild the shared adapter field each time, and the search box, shown only on
 * the city tab, filters that adapter as text changes. onItemClick uses the search box's visibility
 * to tell which list is on screen, and so which extras it puts in the result.
 */
package com.quanolor.event.ui.activities.filter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.ui.activities.TaskManagerActivity;
import com.google.android.maps.GeoPoint;

import java.util.Arrays;

public class FilterActivity extends TaskManagerActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Key for the city's index into the city arrays; read from the incoming extras and written to
     * the result.
     */
    public static final String SEARCH_CITY_ID_KEY = "CITY_ID_KEY";

    public static final String SEARCH_CITY_NAME_KEY = "CITY_NAME_KEY";

    /**
     * Key for a radius value; read on entry only when no city is given, and written to the result
     * for both kinds of pick.
     */
    public static final String SEARCH_RADIUS_KEY = "RADIUS_KEY";

    /**
     * GeoPoint latitude in microdegrees (getLatitudeE6), put in the result only for a city pick.
     */
    public static final String GEO_POINT_LAT_LONG_KEY = "GEO_POINT_LAT_LONG_KEY";

    public static final String GEO_POINT_LON_LONG_KEY = "GEO_POINT_LON_LONG_KEY";

    /**
     * Range values, indexed like filters_ranges_names, so a row position of the range list maps
     * straight to its value.
     */
    private int[] radiusArray;

    /**
     * Parsed once from filters_cities_location; index i matches the city at index i of
     * filters_cities_names.
     */
    private GeoPoint[] cityLocations;

    /**
     * Radius returned for each city, indexed like the city names.
     */
    private int[] citiesRadius;

    /**
     * -1 means no selection; the adapter then checks no row. The same holds for selectedRadiusPos.
     */
    private int selectedCityPos = -1;

    private int selectedRadiusPos = -1;

    private ImageView btn_range;

    private ImageView btn_city;

    private TextView title;

    private TextView tvRange;

    private TextView tvCity;

    private EditText searchBox;

    private ListView listView;

    /**
     * Replaced on every tab switch; SearchWatcher and onItemClick always use whichever adapter is
     * current.
     */
    private SearchAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filter_main_activity);
        this.radiusArray = getResources().getIntArray(
                R.array.filters_ranges_values);
        this.citiesRadius = getResources().getIntArray(
                R.array.filters_cities_radius);
        initLocations();
        // init() must run before the next line and the tab calls, since it looks up searchBox, the
        // buttons and the list.
        init();
        searchBox.addTextChangedListener(new SearchWatcher());

        Bundle bundle = getIntent().getExtras();
        selectedCityPos = bundle.getInt(SEARCH_CITY_ID_KEY, -1);
        if (selectedCityPos <= -1) {
            // Exact match only; for example, if the radius equals radiusArray[2], row 2 is
            // checked. With no match, or the default 0 when no radius is present, the value stays
            // -1 and no row is checked.
            int radius = bundle.getInt(SEARCH_RADIUS_KEY, 0);
            for (int i = 0; i < radiusArray.length; i++) {
                if (radius == radiusArray[i]) {
                    selectedRadiusPos = i;
                    break;
                }
            }
            tapOnRange();
        } else {
            tapOnCity();
        }
    }

    private void initLocations() {
        final String[] locations = getResources().getStringArray(
                R.array.filters_cities_location);
        cityLocations = new GeoPoint[locations.length];
        for (int i = 0; i < locations.length; i++) {
            cityLocations[i] = Utils.locToGeoPoint(locations[i]);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent intent = new Intent();
        // The search box is visible only on the city tab, so this tells a city pick from a range
        // pick.
        if (searchBox.isShown()) {
            String cityName = adapter.getItem(position);
            // the adapter may be filtered, so map back to the index in the full city list
            int cityIdx = Arrays.asList(getResources().getStringArray(
                    R.array.filters_cities_names)).indexOf(cityName);
            // When the name isn't found in the full list, the row position is used as the index
            // instead.
            if (cityIdx < 0) {
                cityIdx = position;
            }
            // Keeps only the text before the first comma, so a row like "Paris, France" returns
            // the name "Paris".
            final int separatorIdx = cityName.indexOf(",");
            if (-1 != separatorIdx) {
                cityName = cityName.substring(0, separatorIdx);
            }
            intent.putExtra(SEARCH_CITY_ID_KEY, cityIdx);
            intent.putExtra(SEARCH_CITY_NAME_KEY, cityName);
            intent.putExtra(SEARCH_RADIUS_KEY, citiesRadius[cityIdx]);
            intent.putExtra(GEO_POINT_LAT_LONG_KEY, cityLocations[cityIdx]
                    .getLatitudeE6());
            intent.putExtra(GEO_POINT_LON_LONG_KEY, cityLocations[cityIdx]
                    .getLongitudeE6());
        } else {
            // The range adapter is freshly built and unfiltered, so the position indexes
            // radiusArray directly.
            intent.putExtra(SEARCH_RADIUS_KEY, radiusArray[position]);
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_range_filter) {
            tapOnRange();
        } else if (v.getId() == R.id.btn_city_filter) {
            tapOnCity();
        }
    }

    protected class SearchAdapter extends ArrayAdapter<String> {
        /**
         * Name of the row that gets the check mark, taken from the full list at the index given;
         * null marks no row. It is matched by name, so it keeps its row in a filtered list.
         */
        private String selectedName;

        public SearchAdapter(Context context, int textViewResourceId,
                String[] objects, int selected) {
            super(context, textViewResourceId, objects);
            // An index of -1, or any index outside the array, gives null, so no row is checked.
            this.selectedName = selected >= 0 && selected < objects.length
                    ? objects[selected] : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = View.inflate(getContext(), R.layout.filter_list_item,
                        null);
            }
            ((TextView) row.findViewById(R.id.name_filter_round))
                    .setText(getItem(position));
            // Matched by text, not by position, so the check mark follows its city when the list
            // is filtered.
            if (selectedName != null && selectedName.equals(getItem(position))) {
                ((ImageView) row.findViewById(R.id.check_buttonless))
                        .setVisibility(View.VISIBLE);
            } else {
                ((ImageView) row.findViewById(R.id.check_buttonless))
                        .setVisibility(View.INVISIBLE);
            }
            return row;
        }
    }

    private void init() {
        searchBox = (EditText) findViewById(R.id.search_box);

        btn_range = (ImageView) findViewById(R.id.btn_range_filter);
        btn_range.setOnClickListener(this);

        btn_city = (ImageView) findViewById(R.id.btn_city_filter);
        btn_city.setOnClickListener(this);

        title = (TextView) findViewById(R.id.text_filter_issue);
        tvRange = (TextView) findViewById(R.id.textRange);
        tvCity = (TextView) findViewById(R.id.textCity);
        // Starts hidden; the tab chosen in onCreate sets its final visibility.
        searchBox.setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.listFilterView);
        listView.setOnItemClickListener(this);
    }

    private void tapOnRange() {
        // Image level 1 marks the active tab button and level 0 the inactive one.
        btn_range.setImageLevel(1);
        btn_city.setImageLevel(0);
        title.setText("Distance");
        tvRange.setTextColor(getResources().getColor(R.color.filter_item_press));
        tvCity.setTextColor(getResources()
                .getColor(R.color.filter_item_default));
        // Hiding the box also makes later list taps count as range picks.
        searchBox.setVisibility(View.GONE);
        adapter = new SearchAdapter(this, R.layout.filter_list_item,
                getResources().getStringArray(R.array.filters_ranges_names),
                selectedRadiusPos);
        listView.setAdapter(adapter);
    }

    private void tapOnCity() {
        btn_range.setImageLevel(0);
        btn_city.setImageLevel(1);
        tvRange.setTextColor(getResources()
                .getColor(R.color.filter_item_default));
        tvCity.setTextColor(getResources().getColor(R.color.filter_item_press));
        // Showing the box makes later list taps count as city picks.
        searchBox.setVisibility(View.VISIBLE);
        adapter = new SearchAdapter(this, R.layout.filter_list_item,
                getResources().getStringArray(R.array.filters_cities_names),
                selectedCityPos);
        // The adapter was just built from the full array, so selectedCityPos indexes it directly.
        // The title is the part before the first comma, or empty when no city is selected.
        title.setText(selectedCityPos >= 0 ? adapter.getItem(selectedCityPos)
                .split(",")[0] : "");
        listView.setAdapter(adapter);
    }

    private class SearchWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before,
                int count) {
            // Filters the current adapter asynchronously; its getItem then returns only matching
            // rows, which onItemClick maps back to full-list indices.
            adapter.getFilter().filter(text);
        }
    }
}
