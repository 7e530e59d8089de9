/*
 * Lets the user set an event's start date, start time and duration, then hands them back to the
 * caller. The state is two calendars, startDate and endDate, plus templateId, which chooses the
 * date label and whether durations are offered in hours. Of the three list rows, row 0 opens the
 * date template screen and takes its result in onActivityResult. Row 1 opens a time picker dialog
 * whose changes go through setDate, and row 2 opens a duration dialog that moves endDate. Each
 * change refreshes the adapter, which formats the rows from the same fields, and the title button
 * runs setDateDone, which checks the order and returns the three values under the same extra keys
 * it accepts.
 */
package com.quanolor.event.ui.activities.events;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quanolor.event.R;
import com.quanolor.event.utils.AbstractListActivity;
import com.quanolor.event.utils.format.DateToDescription;

import java.util.Calendar;

public class EventDateActivity extends AbstractListActivity implements
		View.OnClickListener {

	/**
	 * Request code for the template screen, matched in onActivityResult.
	 */
	public static final int PICK_DATE_REQUEST = 1;

	Calendar startDate;

	Calendar endDate;

	/**
	 * Index into the date template labels. Values 0 to 2 switch the duration dialog to a list of
	 * hours, and choosing a labelled duration sets it to 5.
	 */
	int templateId;

	private DateToDescription dateFmt;

	/**
	 * While true, time picker changes are not copied into startDate.
	 */
	private boolean isDateUpdating;

	// 2 hours by default
	public static final int INIT_START_HOUR_DIFF = 2;

	private int selectedPosition;

	/**
	 * Null until the time dialog is first shown; setDate does nothing while it is null.
	 */
	TimePicker timePicker;

	public static final int HOURS_IN_A_DAY = 24;

	public static final int MINUTES_IN_AN_HOUR = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dateFmt = new DateToDescription(this);

		startDate = Calendar.getInstance();
		endDate = Calendar.getInstance();

		// A missing date extra gives 0 millis and a missing template extra gives template 0.
		if (getIntent() != null && getIntent().getExtras() != null) {
			startDate
					.setTimeInMillis(getIntent().getLongExtra("start_date_extra", 0));

			endDate.setTimeInMillis(getIntent().getLongExtra("end_date_extra", 0));
			templateId = getIntent().getIntExtra("template_id_extra", 0);
		} else {
			// create default date
			int hour = endDate.get(Calendar.HOUR_OF_DAY) + INIT_START_HOUR_DIFF;
			// Calendar is lenient by default, so an hour past 23 rolls into the next day; for
			// example, 23:10 plus 2 becomes 01:10 on the following day.
			endDate.set(Calendar.HOUR_OF_DAY, hour);
		}

		// The title button acts as Done and routes to onClick, then setDateDone.
		titleButton.setVisibility(View.VISIBLE);
		titleButton.setOnClickListener(this);

		setProgress(false);
		hideSearchBox();
	}

	@Override
	public void onClick(View view) {
		setDateDone();
	}

	@Override
	protected ListAdapter createAdapter() {
		return new DateTimeAdapter(this);
	}

	@Override
	protected int getListTitle() {
		return R.string.select_date_title;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Positions match the three rows built by DateTimeAdapter.
		selectedPosition = position;
		((BaseAdapter) getAdapter()).notifyDataSetChanged();

		switch (position) {
			case 0 : {
				Intent date = new Intent(EventDateActivity.this,
						EventDateTemplatesActivity.class);
				date.putExtra("start_date_extra", startDate.getTimeInMillis());
				date.putExtra("end_date_extra", endDate.getTimeInMillis());
				date.putExtra("template_id_extra", templateId);
				// The chosen values come back through onActivityResult under PICK_DATE_REQUEST.
				startActivityForResult(date, PICK_DATE_REQUEST);
				break;
			}
			case 1 : {
				showDateTimeDialog();
				break;
			}
			case 2 : {
				showPickDurationDialog();
				break;
			}
		}

	}

	private void showPickDurationDialog() {
		String[] items = getDurationItems();

		// Returns early if the duration label resource is empty, so no empty dialog is shown.
		if (items == null || items.length == 0) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, onDurationClickListener);
		builder.show();
	}

	private String[] getDurationItems() {

		boolean isDurationInHours = templateId >= 0 && templateId <= 2;

		String[] items;

		if (!isDurationInHours) {
			items = getResources().getStringArray(R.array.date_picker_duration_labels);
		} else {
			items = new String[HOURS_IN_A_DAY];

			for (int i = 0; i < items.length; ++i) {
				// Builds 24 entries from 1 to 24 hours, such as "1 " followed by the singular form
				// of the hour plural; position which therefore means which + 1 hours.
				items[i] = (i + 1) + " "
						+ getResources().getQuantityString(R.plurals.date_const_hour, i + 1);
			}
		}
		return items;
	}

	private DialogInterface.OnClickListener onDurationClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// This is recomputed at click time because templateId may have changed since the
			// dialog opened.
			boolean isDurationInHours = templateId >= 0 && templateId <= 2;

			int hourDiff;
			if (isDurationInHours) {
				hourDiff = which + 1; // items start at one hour
			} else {
				templateId = 5;
				// which indexes the values array in step with the label array shown, so both
				// resources must have the same length.
				hourDiff = getResources().getIntArray(R.array.date_picker_duration_values)[which];
			}

			// The end is rebuilt from the start. For example, with start 18:00 and the third hour
			// entry (which = 2), the end becomes 21:00.
			endDate.setTimeInMillis(startDate.getTimeInMillis());
			endDate.add(Calendar.HOUR_OF_DAY, hourDiff);
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results are ignored and the current values stay.
		switch (resultCode) {
			case RESULT_OK : {
				switch (requestCode) {
					case PICK_DATE_REQUEST : {
						if (data != null && data.getExtras() != null) {
							startDate.setTimeInMillis(data
									.getLongExtra("start_date_extra", 0));

							endDate.setTimeInMillis(data.getLongExtra("end_date_extra", 0));
							templateId = data.getIntExtra("template_id_extra", 0);
							((BaseAdapter) getAdapter()).notifyDataSetChanged();
						}
						break;
					}

					default :
						break;
				}
				break;
			}
		}
	}

	private void setDateDone() {
		// drop milliseconds
		startDate.set(Calendar.MILLISECOND, 0);
		endDate.set(Calendar.MILLISECOND, 0);

		// An end equal to the start passes, and only a strictly earlier end is rejected.
		if (endDate.before(startDate)) {
			// send error if end date < start date
			Toast.makeText(this, R.string.date_time_picker_end_date_error,
					Toast.LENGTH_SHORT).show();
		} else {
			// return result back
			Intent data = new Intent();
			data.putExtra("start_date_extra", startDate.getTimeInMillis());
			data.putExtra("end_date_extra", endDate.getTimeInMillis());
			data.putExtra("template_id_extra", templateId);

			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Moves the start to the picker's hour and minute but keeps its date and the duration. For
	 * example, with start 10:00, end 12:00 and the picker set to 15:30, the end becomes 17:30. A
	 * negative gap is treated as zero, so the end lands on the start.
	 */
	private void setDate() {
		if (timePicker != null) {
			long timeDiff = endDate.getTimeInMillis() - startDate.getTimeInMillis();

			if (timeDiff < 0) {
				timeDiff = 0;
			}
			startDate.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			startDate.set(Calendar.MINUTE, timePicker.getCurrentMinute());

			// update end date
			endDate.setTimeInMillis(startDate.getTimeInMillis() + timeDiff);
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
		}
	}

	private void showDateTimeDialog() {
		View v = LayoutInflater.from(this).inflate(R.layout.event_time_picker, null);

		Button doneButton;

		doneButton = (Button) v.findViewById(R.id.post_datetime_set);
		timePicker = (TimePicker) v.findViewById(R.id.post_datetime_time);

		// Shows the picker in 12-hour mode, with AM/PM, and seeds it from the current start.
		timePicker.setIs24HourView(false);
		timePicker.setCurrentHour(startDate.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(startDate.get(Calendar.MINUTE));
		// Each change is applied at once, so the list shows the new time while the dialog is still
		// open.
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				if (!isDateUpdating) {
					setDate();
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dateTimeDialog = builder.create();

		// Zero spacing so the inflated layout fills the dialog.
		dateTimeDialog.setView(v, 0, 0, 0, 0);

		dateTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Focus is cleared first so a value still being typed into the picker is committed
				// before setDate reads it.
				timePicker.clearFocus();
				setDate();
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dateTimeDialog.dismiss();
			}
		});

		dateTimeDialog.show();
	}

	/**
	 * Builds the three rows from the item label array and fills each value from the activity's
	 * calendars and templateId.
	 */
	private class DateTimeAdapter extends BaseAdapter {

		private final Context context;
		private String[] dateTemplates;
		private String[] items;

		public DateTimeAdapter(Context context) {
			this.context = context;
			dateTemplates = context.getResources()
					.getStringArray(R.array.add_event_templates_date_time);
			items = context.getResources().getStringArray(R.array.add_event_date_time);
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item;
			if (convertView == null) {
				LayoutInflater li = LayoutInflater.from(context);
				item = li.inflate(R.layout.event_date_time_item, null);
			} else {
				item = convertView;
			}

			Holder holder = (Holder) item.getTag();

			if (holder == null) {
				holder = new Holder((TextView) item.findViewById(R.id.event_date_time_label),
						(TextView) item.findViewById(R.id.event_date_time_text));
			}

			holder.label.setText(items[position]);

			switch (position) {
				case 0 : {
					// The last template index shows the actual start date, and any other index
					// shows that template's label.
					if (dateTemplates.length - 1 == templateId) {
						holder.text.setText(dateFmt.dateFormatDateOnly(startDate
								.getTimeInMillis()));
					} else {
						holder.text.setText(dateTemplates[templateId]);
					}
					holder.text.setVisibility(View.VISIBLE);
					break;
				}
				case 1 : {
					holder.text.setText(dateFmt.dateFormatTimeOnly(startDate
							.getTimeInMillis()));
					holder.text.setVisibility(View.VISIBLE);
					break;
				}
				case 2 : {
					// Milliseconds are dropped here as in setDateDone, and this changes the
					// activity's calendars themselves.
					startDate.set(Calendar.MILLISECOND, 0);
					endDate.set(Calendar.MILLISECOND, 0);

					// The earlier calendar is always passed first, so the description is built
					// from an ordered pair even when the end is before the start.
					if (endDate.before(startDate)) {
						holder.text.setText(dateFmt.dateToDescription(endDate,
								startDate));
					} else {
						holder.text.setText(dateFmt.dateToDescription(startDate,
								endDate));
					}
					holder.text.setVisibility(View.VISIBLE);
					break;
				}

			}
			return item;
		}

		private class Holder {

			private final TextView label;
			private final TextView text;

			public Holder(TextView label, TextView text) {
				this.label = label;
				this.text = text;
			}
		}
	}
}
