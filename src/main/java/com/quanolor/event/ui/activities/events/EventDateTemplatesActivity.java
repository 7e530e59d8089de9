/*
 * Offers a list of ready-made date ranges for an event and returns the chosen start, end and row
 * index to the caller as result extras. Rows 0 to 4 compute a range from the current time and
 * return at once. Row 5 opens EventDatePickerActivity with the current values and returns what
 * that screen sends back with RESULT_OK. Both screens use the extra keys and request code declared
 * here. selectedPosition arrives in the intent, marks the checked row and goes back with the
 * result.
 */
package com.quanolor.event.ui.activities.events;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.utils.AbstractListActivity;
import com.quanolor.event.utils.format.DateToDescription;

import java.util.Calendar;
import java.util.Locale;

public class EventDateTemplatesActivity extends AbstractListActivity implements View.OnClickListener
{
    /**
     * Keys for the epoch-millisecond start and end and for the chosen row index, used by this
     * screen and by the picker.
     */
    public static final String START_DATE_EXTRA = "start_date_extra";
    public static final String END_DATE_EXTRA = "end_date_extra";
    public static final String TEMPLATE_ID_EXTRA = "template_id_extra";
    /**
     * Request code that identifies the custom picker's result in onActivityResult.
     */
    public static final int PICK_DATE_REQUEST = 1;

    Calendar startDate;
    Calendar endDate;
    /**
     * Friday of the current week, as Calendar counts weeks in the default locale, at the current
     * time of day. It is computed once in onCreate and used for row 2's range and its caption.
     */
    Calendar fridayDate;
    private DateToDescription dateFmt;

    private int selectedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        dateFmt = new DateToDescription(this);

        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();

        fridayDate = Calendar.getInstance();
        // Setting DAY_OF_WEEK moves within the current week rather than forward to the next
        // Friday.
        fridayDate.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);

        // Without extras, both dates stay at now and row 0 is marked.
        if ((getIntent() != null) && (getIntent().getExtras() != null))
        {
            startDate.setTimeInMillis(getIntent().getLongExtra(START_DATE_EXTRA, 0));
            endDate.setTimeInMillis(getIntent().getLongExtra(END_DATE_EXTRA, 0));
            selectedPosition = getIntent().getIntExtra(TEMPLATE_ID_EXTRA, 0);
        }

        titleButton.setVisibility(View.VISIBLE);
        titleButton.setOnClickListener(this);

        setProgress(false);
        hideSearchBox();
    }

    public void onClick(View v)
    {
        setDateDone();
    }


    @Override
    protected ListAdapter createAdapter()
    {
        return new DateTimeAdapter(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row is recorded first so that setDateDone returns it as TEMPLATE_ID_EXTRA.
        selectedPosition = position;
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();

        switch (position)
        {
            case 0:
                startDate = Calendar.getInstance();
                endDate = Calendar.getInstance();

                // Row 0 runs from now to two hours later, capped at 23:59 the same day. For
                // example, 10:30 gives 12:30, while 22:15 gives 24, which is clamped to 23:59.
                int hours = endDate.get(Calendar.HOUR_OF_DAY) + 2;
                int minutes = endDate.get(Calendar.MINUTE);

                if (hours > 23)
                {
                    hours = 23;
                    minutes = 59;
                }

                endDate.set(Calendar.HOUR_OF_DAY, hours);
                endDate.set(Calendar.MINUTE, minutes);
                setDateDone();
                break;
            case 2:
                // Row 2 covers the whole of fridayDate, from 00:00 to 23:59; seconds and
                // milliseconds keep the values taken in onCreate.
                startDate.setTimeInMillis(fridayDate.getTimeInMillis());
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.MINUTE, 0);
                endDate.setTimeInMillis(fridayDate.getTimeInMillis());
                endDate.set(Calendar.HOUR_OF_DAY, 23);
                endDate.set(Calendar.MINUTE, 59);
                setDateDone();
                break;
            case 3:
                // Row 3 runs from Saturday of the current week at 00:00 through 23:59 of the
                // following day.
                startDate = Calendar.getInstance();
                startDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.MINUTE, 0);
                endDate = (Calendar)startDate.clone();
                endDate.add(Calendar.DAY_OF_YEAR, 1);
                endDate.set(Calendar.HOUR_OF_DAY, 23);
                endDate.set(Calendar.MINUTE, 59);
                setDateDone();
                break;
            case 4:
                // Row 4 goes one week ahead, moves to the locale's first weekday at 00:00 and ends
                // six days later at 23:59, since getActualMaximum(DAY_OF_WEEK) is 7. With Monday
                // as the first day, that is Monday 00:00 to Sunday 23:59.
                startDate = Calendar.getInstance(Locale.getDefault());
                startDate.add(Calendar.WEEK_OF_MONTH, 1);
                startDate.set(Calendar.DAY_OF_WEEK, startDate.getFirstDayOfWeek());
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.MINUTE, 0);
                endDate = (Calendar)startDate.clone();
                endDate.add(Calendar.DAY_OF_YEAR, endDate.getActualMaximum(Calendar.DAY_OF_WEEK) - 1);
                endDate.set(Calendar.HOUR_OF_DAY, 23);
                endDate.set(Calendar.MINUTE, 59);
                setDateDone();
                break;
            case 1:
                // Row 1 covers tomorrow, from 00:00 to 23:59.
                startDate = Calendar.getInstance();
                startDate.add(Calendar.DATE, 1);
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.MINUTE, 0);
                endDate = Calendar.getInstance();
                endDate.add(Calendar.DATE, 1);
                endDate.set(Calendar.HOUR_OF_DAY, 23);
                endDate.set(Calendar.MINUTE, 59);
                setDateDone();
                break;
            case 5:
                // Row 5 opens the picker on the current values, and this screen stays open until
                // its result arrives.
                Intent i = new Intent(this, EventDatePickerActivity.class);
                i.putExtra(EventDateTemplatesActivity.START_DATE_EXTRA, startDate.getTimeInMillis());
                i.putExtra(EventDateTemplatesActivity.END_DATE_EXTRA, endDate.getTimeInMillis());
                startActivityForResult(i, PICK_DATE_REQUEST);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK from the picker is handled; a cancelled picker leaves this list open with its
        // values unchanged.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case PICK_DATE_REQUEST:
                    if ((data != null) && (data.getExtras() != null))
                    {
                        // The existing Calendar objects are updated in place, and selectedPosition
                        // is still 5, so the result reports the custom row.
                        startDate.setTimeInMillis(data.getLongExtra(START_DATE_EXTRA, 0));
                        endDate.setTimeInMillis(data.getLongExtra(END_DATE_EXTRA, 0));

                        setDateDone();
                    }
                    break;
            }
        }
    }

    /**
     * Returns both dates as epoch milliseconds plus the selected row, then closes; unlike the
     * picker, it does not check the order of the dates.
     */
    private void setDateDone()
    {
        Intent data = new Intent();
        data.putExtra(START_DATE_EXTRA, startDate.getTimeInMillis());
        data.putExtra(END_DATE_EXTRA, endDate.getTimeInMillis());
        data.putExtra(TEMPLATE_ID_EXTRA, selectedPosition);
        setResult(RESULT_OK, data);

        finish();
    }

    @Override
    protected int getListTitle()
    {
        return R.string.select_date_title;
    }

    /**
     * Row labels come from a string array; row 2 shows a caption with Friday's date, and the row
     * matching selectedPosition shows the check icon.
     */
    private class DateTimeAdapter extends BaseAdapter
    {
        private final Context context;
        private String[] items;

        public DateTimeAdapter(Context context)
        {
            this.context = context;
            this.items = context.getResources().getStringArray(R.array.add_event_templates_date_time);
        }

        @Override
        public int getCount()
        {
            return items.length;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View item = convertView;

            if (item == null)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                item = inflater.inflate(R.layout.event_date_time_template_item, null);
            }

            Holder holder = (Holder)item.getTag();

            if (holder == null)
                holder = new Holder((TextView)item.findViewById(R.id.event_date_time_label), (TextView)item.findViewById(R.id.event_date_time_text), item.findViewById(R.id.event_date_time_icon));

            holder.label.setText(items[position]);

            // Each position sets the caption's visibility explicitly, because a reused row may
            // still show the Friday caption.
            switch (position)
            {
                case 0:
                    holder.text.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.text.setVisibility(View.GONE);
                    break;
                case 2: //This Friday
                    // The short form of the Friday date is inserted into a format string resource.
                    holder.text.setText(String.format(getResources().getString(R.string.event_date_friday_date_format), dateFmt.dateFormatDateOnlySmall(fridayDate.getTimeInMillis())));
                    holder.text.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    holder.text.setVisibility(View.GONE);
                    break;
                case 4: //Next week
                    holder.text.setVisibility(View.GONE);
                    break;
                case 5: //Custom date and time
                    holder.text.setVisibility(View.GONE);
                    break;
            }

            // Only the selected row shows its icon; the others hide it.
            holder.icon.setVisibility((selectedPosition == position) ? View.VISIBLE : View.GONE);

            return item;
        }

        private class Holder
        {
            private final TextView label;
            private final TextView text;
            private final View icon;

            public Holder(TextView label, TextView text, View icon)
            {
                this.label = label;
                this.text = text;
                this.icon = icon;
            }
        }
    }
}
