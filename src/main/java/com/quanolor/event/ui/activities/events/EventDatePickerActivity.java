/*
 * Lets the user set an event's start and end date-time by hand. onCreate seeds startDate and
 * endDate from the launching intent, and a two-row list shows both. Tapping a row opens a dialog
 * with a DatePicker and a TimePicker on a ViewFlipper; buttons and horizontal swipes flip between
 * the two pages. Picker changes and closing the dialog write the picked value into the row named
 * by selectedPosition, so selectedPosition must be set before the dialog opens. The title button
 * returns both values as epoch milliseconds, provided the end is not earlier than the start.
 */
package com.quanolor.event.ui.activities.events;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quanolor.event.R;
import com.quanolor.event.utils.AbstractListActivity;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.view.AnimUtils;

import java.util.Calendar;

public class EventDatePickerActivity extends AbstractListActivity implements View.OnClickListener
{
    /**
     * startDate and endDate are package-visible and are replaced by fresh clones in setDate, so no
     * code should hold an old instance and expect it to change.
     */
    Calendar startDate;
    Calendar endDate;
    private DateToDescription dateFmt;

    /**
     * The picker and page-indicator fields below are rebound each time showDateTimeDialog inflates
     * a dialog, so they point at the most recent dialog and are null until the first one opens.
     */
    private TimePicker timePicker;
    private TextView timeText;
    private ImageButton dateButton;
    private TextView timeButton;
    private View timeArrow;
    private View dateArrow;
    private DatePicker datePicker;
    private ViewFlipper eventDateTimeFlipper;
    /**
     * Index of the ViewFlipper child now shown, 0 being the first page; it is reset to 0 on
     * dismiss because the next dialog inflates a new flipper.
     */
    private int currentImageIndex;
    /**
     * Wall-clock time in milliseconds before which a new slide is ignored, so a flip cannot start
     * while the previous in and out animations are still running.
     */
    protected long minTimeAnimationStart;
    /**
     * When true, the picker change callbacks skip setDate; this class only reads it, so while it
     * is false every change is copied at once.
     */
    private boolean isDateUpdating;

    /**
     * Row whose date the dialog edits and which is highlighted: 0 for start, 1 for end.
     */
    private int selectedPosition;

    /**
     * Minimum horizontal travel, in touch pixels, for a swipe to flip pages.
     */
    private final int MOVE_MIN_DISTANCE = 30;
    /**
     * Created once and reused for every flip; their durations also set the minTimeAnimationStart
     * gate.
     */
    private final Animation inFromRightAnimation = AnimUtils.inFromRightAnimation();
    private final Animation inFromLeftAnimation = AnimUtils.inFromLeftAnimation();
    private final Animation outToLeftAnimation = AnimUtils.outToLeftAnimation();
    private final Animation outToRightAnimation = AnimUtils.outToRightAnimation();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        dateFmt = new DateToDescription(this);

        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();

        // Both extras are read only when a bundle exists. A missing key falls back to 0, which is
        // the epoch, while no bundle at all keeps the current time.
        if ((getIntent() != null) && (getIntent().getExtras() != null))
        {
            startDate.setTimeInMillis(getIntent().getLongExtra(EventDateTemplatesActivity.START_DATE_EXTRA, 0));
            endDate.setTimeInMillis(getIntent().getLongExtra(EventDateTemplatesActivity.END_DATE_EXTRA, 0));
        }

        // titleButton comes from the base class; tapping it runs onClick, which confirms the
        // choice.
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
        // selectedPosition has to be set before the dialog opens, because setDate uses it to pick
        // the field that receives the value; notifying the adapter moves the highlight to the
        // tapped row.
        selectedPosition = position;
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();

        switch (position)
        {
            case 0:
                showDateTimeDialog(startDate);
                break;
            case 1:
                showDateTimeDialog(endDate);
                break;
        }
    }

    /**
     * Builds a Calendar in the default time zone from the current dialog's pickers and stores a
     * copy as startDate or endDate, chosen by selectedPosition, then refreshes the list. It does
     * nothing if no dialog has been shown yet.
     */
    private void setDate()
    {
        if ((datePicker != null) && (timePicker != null))
        {
            Calendar pickerDate = Calendar.getInstance();

            int year = datePicker.getYear();
            int month = datePicker.getMonth();
            int day = datePicker.getDayOfMonth();
            int hour = timePicker.getCurrentHour();
            int minute = timePicker.getCurrentMinute();

            // Calendar.set leaves milliseconds at the current time's value; seconds are cleared
            // here. setDateDone clears the milliseconds.
            pickerDate.set(year, month, day, hour, minute);
            pickerDate.set(Calendar.SECOND, 0);

            switch (selectedPosition)
            {
                case 0:
                    // The clone gives the field its own instance, so pickerDate and the other
                    // field can never alias it.
                    startDate = (Calendar)pickerDate.clone();
                    break;
                case 1:
                    endDate = (Calendar)pickerDate.clone();
                    break;
            }

            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Milliseconds are zeroed first, so the comparison and the returned values use whole seconds.
     * For example, start 10:00:00.700 and end 10:00:00.200 on the same day become equal and are
     * accepted.
     */
    private void setDateDone()
    {
        startDate.set(Calendar.MILLISECOND, 0);
        endDate.set(Calendar.MILLISECOND, 0);

        // An end strictly before the start keeps the activity open with a warning; equal times are
        // accepted.
        if (endDate.before(startDate))
        {
            Toast.makeText(this, R.string.date_time_picker_end_date_error, Toast.LENGTH_SHORT).show();
        }
        else
        {

            Intent data = new Intent();
            // These are the same extra keys the templates screen reads in onActivityResult.
            data.putExtra(EventDateTemplatesActivity.START_DATE_EXTRA, startDate.getTimeInMillis());
            data.putExtra(EventDateTemplatesActivity.END_DATE_EXTRA, endDate.getTimeInMillis());
            setResult(RESULT_OK, data);

            finish();
        }
    }

    @Override
    protected int getListTitle()
    {
        return R.string.select_date_title;
    }


    /**
     * Moves to the next flipper page, from date to time, only when no flip is still animating and
     * a later child exists; the indicator switches to the time state before the flip.
     */
    private void dateTimeSlideLeft()
    {
        if ((System.currentTimeMillis() > minTimeAnimationStart) && (eventDateTimeFlipper.getChildCount() > 1) && (currentImageIndex < eventDateTimeFlipper.getChildCount() - 1))
        {
            checkedImages(R.id.post_datetime_time_img, true);
            currentImageIndex++;
            eventDateTimeFlipper.setInAnimation(inFromRightAnimation);
            eventDateTimeFlipper.setOutAnimation(outToLeftAnimation);
            eventDateTimeFlipper.showNext();
            // Blocks further flips until both animations could have finished; if each took 300 ms,
            // the next slide would be accepted 600 ms from now.
            minTimeAnimationStart = System.currentTimeMillis() + inFromRightAnimation.getDuration() + outToLeftAnimation.getDuration();
        }
    }

    /**
     * Mirror of dateTimeSlideLeft: it steps back one page, restores the date-page indicator and
     * uses the left-in and right-out animations.
     */
    private void dateTimeSlideRight()
    {
        if ((System.currentTimeMillis() > minTimeAnimationStart) && (eventDateTimeFlipper.getChildCount() > 1) && (currentImageIndex > 0))
        {
            checkedImages(R.id.post_datetime_date_img, true);
            currentImageIndex--;
            eventDateTimeFlipper.setInAnimation(inFromLeftAnimation);
            eventDateTimeFlipper.setOutAnimation(outToRightAnimation);
            eventDateTimeFlipper.showPrevious();

            minTimeAnimationStart = System.currentTimeMillis() + inFromLeftAnimation.getDuration() + outToRightAnimation.getDuration();
        }
    }

    /**
     * Switches the page indicator. The date id labels the button for time, sets its tag to true
     * and shows the time arrow; the time id labels it for date, sets the tag to false, and shows
     * timeText and the date arrow. Both click listeners read this tag to choose a direction.
     */
    private void checkedImages(int viewId, boolean value)
    {
        if (viewId == R.id.post_datetime_date_img)
        {
            timeText.setVisibility(View.GONE);
            timeButton.setText(R.string.date_time_picker_time);
            timeButton.setTag(Boolean.valueOf(true));
            timeArrow.setVisibility(View.VISIBLE);
            dateArrow.setVisibility(View.GONE);
        }
        else if (viewId == R.id.post_datetime_time_img)
        {
            timeButton.setText(R.string.date_time_picker_date);
            timeButton.setTag(Boolean.valueOf(false));
            timeText.setVisibility(View.VISIBLE);
            timeArrow.setVisibility(View.GONE);
            dateArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates a new selector view on each call, rebinds the shared view fields to it and seeds
     * both pickers from initDate. Values come back only through setDate.
     */
    private void showDateTimeDialog(Calendar initDate)
    {
        View v = LayoutInflater.from(this).inflate(R.layout.post_time_selector, null);
        timeText         = (TextView)v.findViewById(R.id.post_datetime_time_txt);
        timeArrow        = v.findViewById(R.id.post_time_arrow);
        dateArrow        = v.findViewById(R.id.post_date_arrow);
        Button doneButton       = (Button)v.findViewById(R.id.post_datetime_set);
        datePicker              = (DatePicker)v.findViewById(R.id.post_datetime_date);
        timePicker              = (TimePicker)v.findViewById(R.id.post_datetime_time);

        // Each date change made while isDateUpdating is false goes straight into the selected
        // field, so the list updates while the dialog is still open.
        datePicker.init(initDate.get(Calendar.YEAR), initDate.get(Calendar.MONTH), initDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener()
        {
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                if (!isDateUpdating)
                    setDate();
            }
        });

        // The picker shows 12-hour time, but setCurrentHour takes HOUR_OF_DAY (0-23), so 15:30
        // appears as 3:30 PM.
        timePicker.setIs24HourView(false);
        timePicker.setCurrentHour(initDate.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(initDate.get(Calendar.MINUTE));

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
            {
                if (!isDateUpdating)
                    setDate();
            }
        });

        dateButton = (ImageButton)v.findViewById(R.id.post_datetime_date_img);
        dateButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The date icon acts only once the time page is active. The tag is null before any
                // flip and true on the date page, and in both cases the click is ignored.
                Boolean tag = (Boolean)timeButton.getTag();

                if ((tag == null) || (tag == true))
                    return;

                dateTimeSlideRight();
            }
        });
        timeButton = (TextView)v.findViewById(R.id.post_datetime_time_img);
        timeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The time button toggles: a null tag (first open) or true means the date page is
                // showing, so it slides to time; false slides back to date.
                Boolean tag = (Boolean)v.getTag();

                if ((tag == null) || (tag == true))
                    dateTimeSlideLeft();
                else
                    dateTimeSlideRight();
            }
        });


        eventDateTimeFlipper = (ViewFlipper)v.findViewById(R.id.post_datetime_flipper);
        // Horizontal swipes switch between the date page and the time page
        v.setOnTouchListener(new View.OnTouchListener()
        {
            // Touch-down coordinates, kept between the DOWN and UP events of one gesture.
            private float downX = 0;
            private float downY = 0;

            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // With no pages there is nothing to flip, but the event is still consumed.
                if (eventDateTimeFlipper.getChildCount() == 0) {
                    return true;
                }
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        downX = motionEvent.getX();
                        downY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float upY = motionEvent.getY();
                        float xDiff = Math.abs(downX - motionEvent.getX());
                        float yDiff = Math.abs(downY - upY);

                        // A drag that is more vertical than horizontal is not treated as a swipe.
                        if (xDiff < yDiff)
                            break;

                        // Moving the finger left by more than MOVE_MIN_DISTANCE goes to the next
                        // page, and moving it right goes back. For example, down at x=200 and up
                        // at x=150 with y moving 10 gives xDiff 50 over yDiff 10, and 200-150=50 >
                        // 30, so it slides left.
                        if ( (currentImageIndex != eventDateTimeFlipper.getChildCount() - 1) && ( (downX - motionEvent.getX()) > MOVE_MIN_DISTANCE) )
                            dateTimeSlideLeft();

                        if ( (currentImageIndex !=0) && ( (motionEvent.getX() - downX) > MOVE_MIN_DISTANCE) )
                            dateTimeSlideRight();
                    default:
                        break;
                }
                // Returning true for ACTION_DOWN is what keeps the view delivering the rest of the
                // gesture, including ACTION_UP.
                return true;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
         final AlertDialog dateTimeDialog = builder.create();
        dateTimeDialog.setView(v, 0, 0, 0, 0);
        // Any dismissal, by the done button or otherwise, resets the flip state for the next
        // dialog and takes a last reading of the pickers.
        dateTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                minTimeAnimationStart = 0;
                currentImageIndex = 0;

                // Focus is dropped before the final setDate, so the pickers are read after any
                // field being edited has lost focus.
                datePicker.clearFocus();
                timePicker.clearFocus();

                setDate();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dateTimeDialog.dismiss();
            }
        });

        dateTimeDialog.show();
    }

    /**
     * Two-row list with labels from a string array; row 0 shows startDate and every other row
     * shows endDate.
     */
    private class DateTimeAdapter extends BaseAdapter
    {
        private final Context context;
        private String[] items;

        public DateTimeAdapter(Context context)
        {
            this.context = context;
            this.items = context.getResources().getStringArray(R.array.add_event_picker_date_time);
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
                item = inflater.inflate(R.layout.event_date_time_picker_item, null);
            }

            // Views are reached through a Holder taken from the row's tag, and a new one is built
            // when the tag holds none.
            Holder holder = (Holder)item.getTag();

            if (holder == null)
            {
                TextView label = (TextView)item.findViewById(R.id.event_date_time_label);
                TextView text = (TextView)item.findViewById(R.id.event_date_time_text);
                holder = new Holder(label, text);
            }

            holder.label.setText(items[position]);
            Calendar selectedDate = (position == 0) ? startDate : endDate;

            // The formatted text keeps the TextView's own colour for its first three characters
            // and is painted opaque black (0xFF000000) from index 3 to the end.
            SpannableStringBuilder dateText = new SpannableStringBuilder(dateFmt.dateFormatForPickTime(selectedDate.getTimeInMillis()));
            dateText.setSpan(new ForegroundColorSpan(0xFF000000), 3, dateText.length(), 0);

            holder.text.setText(dateText, TextView.BufferType.SPANNABLE);

            // The selected row gets the upper or lower selection background by position; other
            // rows are cleared with 0 because rows are reused.
            if (selectedPosition == position)
                item.setBackgroundResource((position == 0) ? R.drawable.time_picker_selected_up_background : R.drawable.time_picker_selected_down_background);
            else
                item.setBackgroundResource(0);

            return item;
        }

        private class Holder
        {
            private final TextView label;
            private final TextView text;

            public Holder(TextView label, TextView text)
            {
                this.label = label;
                this.text = text;
            }
        }
    }
}
