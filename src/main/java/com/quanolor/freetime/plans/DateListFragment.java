/*
 * Edits an event's start time and duration as a three-row list. Row 0 picks a date template in a
 * separate activity, row 1 sets the start hour and minute in a time-picker dialog, and row 2 picks
 * a duration. All rows read and write the shared calendars startDate and endDate plus templateId,
 * and each change calls notifyDataSetChanged so the adapter redraws the rows from them.
 * getDateDone hands the final values to the caller, or returns null when the end falls before the
 * start.
 */
package com.quanolor.freetime.plans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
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

import com.quanolor.event.ui.activities.events.EventDateTemplatesActivity;
import com.quanolor.event.ui.controls.ListFragment;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.freetime.R;

import java.util.Calendar;

public class DateListFragment extends ListFragment {

    public static final int HOURS_IN_A_DAY = 24;
    public static final int MINUTES_IN_AN_HOUR = 60;
    public static final int INIT_START_HOUR_DIFF = 2;
    
    public static final int PICK_DATE_REQUEST = 1;

    /**
     * isDateUpdating is read only by the time-change listener, which skips setDate while the flag
     * is true.
     */
    private boolean isDateUpdating;

    Calendar startDate;
    Calendar endDate;
    private int selectedPosition;

    /**
     * templateId is an index into the date template labels. Ids 0 to 2 make durations count in
     * whole hours, and the last index shows the start date itself instead of a label.
     */
    int templateId;

    /**
     * timePicker is set each time the time dialog opens and kept afterwards, so setDate does
     * anything only once a dialog has been shown.
     */
    TimePicker timePicker;

    /**
     * Both calendars start at the current time, and init may then move the end or replace both.
     */
    public DateListFragment(Context context, AttributeSet attrs) {
        super(context, attrs);

        dateFmt = new DateToDescription(context);

        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();

        this.setProgress(false);
        hideSearchBox();
    }
    
    public void init(long startDateValue, long endDateValue, int templateId) {
		// If either value is 0, the given range is ignored: the start stays at now and the end
		// moves two hours ahead. The lenient Calendar carries past midnight, so 23:15 becomes
		// 01:15 the next day, and templateId keeps its default of 0.
		if (startDateValue == 0 || endDateValue == 0) {
			int tempHour = endDate.get(Calendar.HOUR_OF_DAY) + INIT_START_HOUR_DIFF;
    		endDate.set(Calendar.HOUR_OF_DAY, tempHour);
		} else {
			startDate.setTimeInMillis(startDateValue);
            endDate.setTimeInMillis(endDateValue);
            this.templateId = templateId;
		}
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

    @Override
    protected ListAdapter createAdapter() {
        return new DateTimeAdapter(getContext());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position;

        ((BaseAdapter) getAdapter()).notifyDataSetChanged();

        switch (position) {
            // The template activity gets the current range and template, and its answer returns
            // under PICK_DATE_REQUEST to onActivityResult with the same extra keys.
            case 0:
                Intent intent = new Intent(getContext(), EventDateTemplatesActivity.class);
                intent.putExtra("start_date_extra", startDate.getTimeInMillis());
                intent.putExtra("end_date_extra", endDate.getTimeInMillis());
                intent.putExtra("template_id_extra", templateId);
                ((Activity) getContext()).startActivityForResult(intent, PICK_DATE_REQUEST);
                break;
            case 1:
                showDateTimeDialog();
                break;
            case 2:
                showPickDurationDialog();
                break;
        }
    }

    private void showPickDurationDialog() {
        String items[] = getDurationItems();

        // An empty list opens no dialog.
        if (items == null || items.length == 0) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setItems(items, onDurationClickListener);

        builder.show();
    }

    private DialogInterface.OnClickListener onDurationClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            // This rule must match getDurationItems, because which indexes the list that method
            // built. With an hour template, which 3 is the fourth label, "4 hours", and gives 4.
            // Otherwise templateId becomes 5 and the hours come from the values array at the index
            // of the chosen label.
            boolean isDurationInHours = templateId >=0 && templateId <= 2 ;

            int hourDiff = -1;

            if (isDurationInHours) {
                hourDiff = which + 1;
            } else {
                templateId = 5;
                int durationTemplateValues[] = getResources().getIntArray(R.array.date_picker_duration_values);
                hourDiff = durationTemplateValues[which];
            }

            // The end is rebuilt from the start, so a duration pick discards any earlier end time.
            endDate.setTimeInMillis(startDate.getTimeInMillis());
            endDate.add(Calendar.HOUR_OF_DAY, hourDiff);

            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }
    };

    private String[] getDurationItems() {
        // Hour templates get 24 labels, "1 hour" to "24 hours", each in the plural form for its
        // count. Other templates use the label array, which must stay index-aligned with
        // date_picker_duration_values.
        boolean isDurationInHours = templateId >=0 && templateId <= 2 ;

        String[] items;
        if (!isDurationInHours) {
            items = getResources().getStringArray(R.array.date_picker_duration_labels);
        } else {
            items = new String[HOURS_IN_A_DAY];
            for (int i = 0; i < items.length; i++) {
                items[i] = (i + 1) + " " + getResources().getQuantityString(R.plurals.date_const_hour, i + 1);
            }
        }
        return items;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_DATE_REQUEST:
                    // Missing keys default to 0, which sets both calendars to the epoch and the
                    // template to 0.
                    if (data != null && data.getExtras() != null) {
                        startDate.setTimeInMillis(data.getLongExtra("start_date_extra", 0));
                        endDate.setTimeInMillis(data.getLongExtra("end_date_extra", 0));
                        templateId = data.getIntExtra("template_id_extra", 0);
                        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    public long[] getDateDone() {
        // Milliseconds are cleared first so that equal times compare equal. An end equal to the
        // start is accepted, and only an earlier end is refused, with a toast.
        startDate.set(Calendar.MILLISECOND, 0);
        endDate.set(Calendar.MILLISECOND, 0);
        if (endDate.before(startDate)) {
            Toast.makeText(getContext(), R.string.date_time_picker_end_date_error, Toast.LENGTH_SHORT).show();
            return null;
        } else {
            // The template id is widened to long as the third element of the array.
            return new long[] {startDate.getTimeInMillis(), endDate.getTimeInMillis(), templateId};
        }
    }

    private class DateTimeAdapter extends BaseAdapter {
        private final Context context;

        private String[] items, dateTemplates;

        public DateTimeAdapter(Context context) {
            this.context = context;
            dateTemplates = context.getResources().getStringArray(R.array.add_event_templates_date_time);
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
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View root;

            if (convertView == null) {
                root = LayoutInflater.from(context).inflate(R.layout.event_date_time_item, null);
            } else {
                root = convertView;
            }

            Holder holder = (Holder) root.getTag();

            if (holder == null) {
                holder = new Holder((TextView) root.findViewById(R.id.event_date_time_label),
                        (TextView) root.findViewById(R.id.event_date_time_text));
            }

            holder.label.setText(items[position]);

            switch (position) {
            case 0:
                // The last template index shows the formatted start date, and any other id shows
                // its own label, so templateId must be a valid index into dateTemplates.
                if (dateTemplates.length - 1 == templateId) {
                    holder.text.setText(dateFmt.dateFormatDateOnly(startDate.getTimeInMillis()));
                } else {
                    holder.text.setText(dateTemplates[templateId]);
                }
                holder.text.setVisibility(View.VISIBLE);
                break;
            case 1:
                holder.text.setText(dateFmt.dateFormatTimeOnly(startDate.getTimeInMillis()));
                holder.text.setVisibility(View.VISIBLE);
                break;
            case 2:
                // Drawing this row also clears the milliseconds of both calendars. When the end is
                // earlier, the two are swapped so the description is given the earlier time first.
                startDate.set(Calendar.MILLISECOND, 0);
                endDate.set(Calendar.MILLISECOND, 0);
                if (endDate.before(startDate)) {
                    holder.text.setText(dateFmt.dateToDescription(endDate, startDate));
                } else {
                    holder.text.setText(dateFmt.dateToDescription(startDate, endDate));
                }
                holder.text.setVisibility(View.VISIBLE);
                break;
            }

            return root;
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

    private void setDate() {
        if (null != timePicker) {
            // The old duration is kept across a time change, with a negative one clamped to 0. For
            // example, start 10:00 and end 12:00 with the picker set to 14:30 give 14:30 to 16:30.
            // Only the hour and minute change, so the start keeps its day.
            long timeDiff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
            timeDiff = timeDiff < 0 ? 0 : timeDiff;

            startDate.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            startDate.set(Calendar.MINUTE, timePicker.getCurrentMinute());

            endDate.setTimeInMillis(startDate.getTimeInMillis() + timeDiff);
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }
    }

    private DateToDescription dateFmt;

    private void showDateTimeDialog() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.event_time_picker, null);

        Button doneButton = (Button) v.findViewById(R.id.post_datetime_set);
        timePicker = (TimePicker) v.findViewById(R.id.post_datetime_time);

        timePicker.setIs24HourView(false);
        // The picker opens at the current start time, in 12-hour display.
        timePicker.setCurrentHour(startDate.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(startDate.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            // Each change in the picker is applied at once unless isDateUpdating is set.
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                if (!isDateUpdating) {
                    setDate();
                }
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final AlertDialog dateTimeDialog = builder.create();
        dateTimeDialog.setView(v, 0, 0, 0, 0);
        dateTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing focus first lets the picker finish a value still being typed before
                // setDate reads it, so closing by Done or any other way applies the time.
                timePicker.clearFocus();
                setDate();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateTimeDialog.dismiss();
            }
        });
        dateTimeDialog.show();
    }
}
