/*
 * Collects a date range, a template id and a place, and returns them to the caller. startActivity
 * opens the screen for a result. onCreate fills resultData with the incoming place and wires
 * LocationListFragment so that each selection overwrites the place extras. onDone adds the
 * DateListFragment's times and finishes with RESULT_OK. Location updates are reverse-geocoded, and
 * the locality of the first match becomes the fragment's city row.
 */
package com.quanolor.freetime.plans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.events.CreateActivityConstants;
import com.quanolor.event.utils.location.AddressLookup;
import com.quanolor.event.utils.view.MeasurableLayout;
import com.quanolor.freetime.R;

import java.util.List;
import java.util.Locale;

/**
 * Implements LocaleActivitySupport because LocationListFragment casts its context to it when
 * formatting distances.
 */
public class PlanDateActvity extends BaseActivity implements LocationListFragment.LocaleActivitySupport {	public static final String START_DATE_EXTRA = "start_date_extra";
	public static final String END_DATE_EXTRA = "end_date_extra";

	/**
	 * Keys of the result Intent; PLACE_LANGITUDE carries the latitude. resultData builds up the
	 * answer across selections.
	 */
	public static final String PLACE_EXTRA = "place";	public static final String PLACE_EXTRA_NAME = "place_name";	public static final String PLACE_LANGITUDE = "langitude";	public static final String PLACE_LONGITUDE = "longitude";		private LocationListFragment locationFragment;	private DateListFragment dateListFragment;	private Intent resultData = new Intent();	private Locale locale;
	
	/**
	 * The caller receives the result with request code PICK_TIME_AND_LOCATION; the template id
	 * travels under a literal key that onCreate and onDone also use.
	 */
	public static final void startActivity(Activity context, long place, String placeName, 
			long startDate , long endDate, int templateId){
		Intent intent = new Intent(context, PlanDateActvity.class);
		intent.putExtra(PLACE_EXTRA, place);
		intent.putExtra(PLACE_EXTRA_NAME, placeName);
		intent.putExtra(START_DATE_EXTRA, startDate);
		intent.putExtra(END_DATE_EXTRA, endDate);
		intent.putExtra("template_id_extra", templateId);
		context.startActivityForResult(intent, CreateActivityConstants.PICK_TIME_AND_LOCATION);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		super.onCreate(savedInstanceState);		setContentView(new FormLayout(this));
		// Captured once, so distance units stay fixed while the screen is open.
		locale = Locale.getDefault();
		locationFragment = (LocationListFragment) findViewById(R.id.location_view);		dateListFragment = (DateListFragment) findViewById(R.id.date_view);
		dateListFragment.init(getIntent().getLongExtra(START_DATE_EXTRA, 0),
				getIntent().getLongExtra(END_DATE_EXTRA, 0), getIntent().getIntExtra("template_id_extra", 0));
		// Seeding resultData means that finishing without a new pick returns the place passed in,
		// or -1 when none was given.
		long placeId = getIntent().getLongExtra(PLACE_EXTRA, -1);
		String placeName = getIntent().getStringExtra(PLACE_EXTRA_NAME);
		resultData.putExtra(PLACE_EXTRA, placeId);
		resultData.putExtra(PLACE_EXTRA_NAME, placeName);
		locationFragment.init(placeId, placeName, new LocationListFragment.LocationResultListener() {

			@Override
			public void onLocationSelected(long locationId, String locationName,
					long latitude, long longitude) {
				resultData.putExtra(PLACE_EXTRA, locationId);
				resultData.putExtra(PLACE_EXTRA_NAME, locationName);
				// The values are divided by a million into degrees, e.g. 52520000 becomes 52.52.
				resultData.putExtra(PLACE_LANGITUDE, (float) latitude / 1E6);
				resultData.putExtra(PLACE_LONGITUDE, (float) longitude / 1E6);
			}
		});
		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDone();
			}
		});
	}

	/**
	 * A null result from getDateDone leaves the screen open; otherwise the array holds start, end
	 * and template id, in that order.
	 */
	private void onDone() {
		long[] times = dateListFragment.getDateDone();
		if(times != null){
			resultData.putExtra(START_DATE_EXTRA, times[0]);
			resultData.putExtra(END_DATE_EXTRA, times[1]);
			resultData.putExtra("template_id_extra", (int)times[2]);
			setResult(RESULT_OK, resultData);
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The fragment loads its places and starts watching the store before the city lookup can
		// add its row.
		locationFragment.onResume();
		updateLocation(getLocation());
 	}
	
	@Override
	protected void onPause() {
		locationFragment.onPause();
		super.onPause();
	}
	
	@Override
	public Locale getLocale() {
		return locale;
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		dateListFragment.onActivityResult(reqCode, resultCode, data);
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		updateLocation(location);
	}
	
	private void updateLocation(Location location) {
		if(location != null){
			// Only the locality of the first match becomes the city row.
			new AddressLookup(this) {
				@Override
				protected void onPostExecute(List<Address> address) {
					if(address != null && address.size() > 0){
						locationFragment.setCityName(address.get(0).getLocality());
					}
				}
			}.execute(location);
		}
	}

	private class FormLayout extends MeasurableLayout {
		
		private View whenBlock;

		public FormLayout(Context context) {
			super(context);
			LayoutInflater.from(context).inflate(R.layout.create_plan_date_picker, this);
			whenBlock = findViewById(R.id.when_block);
		}

		@Override
		public void onSoftKeyboardShown(boolean isShowing) {			
			if(isShowing)
				whenBlock.setVisibility(View.GONE);
			else
				whenBlock.setVisibility(View.VISIBLE);
			super.onSoftKeyboardShown(isShowing);
		}	}

	@Override
	public void onBackPressed() {
		onDone();
	}}
