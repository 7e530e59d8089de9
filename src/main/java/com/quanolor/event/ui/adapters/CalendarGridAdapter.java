/*
 * Fills a month grid of 42 day cells that starts on the Sunday on or before the 1st of the shown
 * month. setDate stores that month and the grid's first Sunday in mDate, and every cell position
 * is a day offset from mDate. Event counts and favourite status come from the cached per-day
 * lookup in StripAdapter. A selection remembers the month in which it was made, so the highlight
 * appears only while that month is shown. Days outside the shown month get dark icons and text.
 */
package com.quanolor.event.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.Utils;

import java.util.Calendar;
import java.util.Locale;

public class CalendarGridAdapter extends StripAdapter {

    /**
     * Six rows of seven days: a 31-day month whose 1st falls on a Saturday needs 6 + 31 = 37
     * cells, which is more than 35.
     */
    protected static final int CELL_COUNT = 42;
    private final Context context;
    private int currentMonth;
    /**
     * -1 means no cell is selected.
     */
    private int selected = -1;
    /**
     * Month shown when the selection was made; it is compared with currentMonth before the
     * selection is drawn.
     */
    private int selectedMonth;
    protected Calendar mDate;
    
    public CalendarGridAdapter(Context c) {
    	super(c);
    	context = c;
    	Calendar currentDate = Calendar.getInstance(Locale.getDefault());
    	Utils.cutTime(currentDate);
        currentMonth = currentDate.get(Calendar.MONTH);
    	this.setDate(currentDate);
    }

    public int getCount() {
        return CELL_COUNT;
    }
    
	protected Calendar getFirstSunday(final Calendar baseDate) {
		Calendar date = (Calendar) baseDate.clone();
		date.set(Calendar.DATE, 1);
		// Calendar numbers SUNDAY as 1, so a 1st that falls on a Wednesday (4) steps back 3 days
		// to the Sunday.
		date.add(Calendar.DATE, -(date.get(Calendar.DAY_OF_WEEK) - 1));

		return date;
	}

	@Override
	public Calendar getDate(int position) {
    	// The clone leaves mDate untouched. Position 0 is the first Sunday and position 41 is 41
    	// days later.
    	Calendar date = (Calendar) mDate.clone();
		date.add(Calendar.DATE, position);
		
		return date;
    }

	@Override
	public long getItemId(int pos) {
        // The "id" returned here is the event count for the cell's day, or 0 when no data has been
        // set.
        if(dateCountMap == null){
			return 0L;
		}
		EventHolder eventHolder = getEventHolder(getDate(pos).getTimeInMillis());
		return eventHolder == null ? 0 : eventHolder.getCount();
	}

	public void setDate(Calendar date) {
        currentMonth = date.get(Calendar.MONTH);
        // currentMonth comes from the given date, not from mDate, because the first Sunday often
        // falls in the previous month.
        mDate = getFirstSunday(date);
    }

    public boolean isSetDate(Calendar date) {
        // Only the month field is compared, so the same month of another year also matches.
        return currentMonth == date.get(Calendar.MONTH);
    }

	@Override
	protected String getDayValue(Calendar c) {
        final Calendar today = Calendar.getInstance();
        if (today.get(Calendar.YEAR) == c.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)) {
            return TODAY;
        }
        return "";
	}
	
	@Override
	public int getItemPosition(Calendar date) {
		Utils.cutTime(date);
		Calendar currentDate =(Calendar) mDate.clone();

		// Gives the day offset from the grid's first cell. For example, if the grid starts on the
		// 28th of a 31-day month, the 3rd of the next month is 6 days later, so its position is 6.
		return getDif(currentDate, date);
	}

    @Override
    protected int getIcon(int pos, Calendar date) {
        int iconId;
        if(dateCountMap == null){
            iconId = 0;
        }else {
            boolean status = false;
            EventHolder eventHolder = getEventHolder(date.getTimeInMillis());
            if (eventHolder != null) {
                status = eventHolder.isStatus();
            }

            // The selected cell uses active icons only while its month is still shown. Other days
            // of the shown month use not-active icons, and days outside it use dark icons. In each
            // case a star replaces the lightning icon when any event on that day is a favourite.
            if (-1 != selected && pos == selected && (currentMonth == selectedMonth)) {
                iconId = status ? R.drawable.star_active : R.drawable.lighting_active;
            } else if (date.get(Calendar.MONTH) == currentMonth) {
                iconId = status ? R.drawable.star_not_active : R.drawable.lighting_not_active;
            } else {
                iconId = status ? R.drawable.star_dark : R.drawable.lighting_dark;
            }
        }
        return iconId;
    }

	public void onItemSelected(int pos) {
        selected = pos;
        // Recording the month means that after setDate moves to another month, the same position
        // is no longer drawn as selected.
        selectedMonth = currentMonth;
		notifyDataSetChanged();
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position > getCount()) {
            return null;
        }

        ViewHelper vh;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.calendar_grid_view, parent, false);

            vh = new ViewHelper();
            vh.day = (TextView) convertView.findViewById(R.id.timestrip_day);
            vh.date = (TextView) convertView.findViewById(R.id.timestrip_date);
            vh.count = (TextView) convertView.findViewById(R.id.timestrip_count);
            vh.icon = (ImageView) convertView.findViewById(R.id.timestrip_icon);
            convertView.setTag(vh);
        } else {
            vh = (ViewHelper) convertView.getTag();
        }

        // Clears any background left on a recycled view.
        convertView.setBackgroundDrawable(null);

        final Calendar date = getDate(position);
        final Calendar today = Calendar.getInstance();
        if (today.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
        }
        // Zero when no data is set or no event covers the day, and then the icon and count are
        // hidden.
        int eventsCount = getStarValue(date);

        vh.calendar = date;

        vh.day.setText(getDayValue(date));
        vh.date.setText(String.valueOf(date.get(Calendar.DAY_OF_MONTH)));

        if (eventsCount > 0) {
            vh.icon.setImageResource(getIcon(position, date));
            vh.count.setText(String.valueOf(eventsCount));
            vh.icon.setVisibility(View.VISIBLE);
            vh.count.setVisibility(View.VISIBLE);
        } else {
            vh.icon.setVisibility(View.GONE);
            vh.count.setVisibility(View.GONE);
        }

        // Text is white for the selected cell, dark gray for days outside the shown month, and
        // light gray for the rest.
        if (-1 != selected && position == selected && currentMonth == selectedMonth) {
            vh.day.setTextColor(Color.WHITE);
            vh.date.setTextColor(Color.WHITE);
            vh.count.setTextColor(Color.WHITE);
        } else if (date.get(Calendar.MONTH) != currentMonth) {
            vh.day.setTextColor(context.getResources().getColor(R.color.calendar_grid_dark_gray));
            vh.date.setTextColor(context.getResources().getColor(R.color.calendar_grid_dark_gray));
            vh.count.setTextColor(context.getResources().getColor(R.color.calendar_grid_dark_gray));
        } else {
            vh.day.setTextColor(context.getResources().getColor(R.color.calendar_grid_light_gray));
            vh.date.setTextColor(context.getResources().getColor(R.color.calendar_grid_light_gray));
            vh.count.setTextColor(context.getResources().getColor(R.color.calendar_grid_light_gray));
        }

        return convertView;
    }
}
