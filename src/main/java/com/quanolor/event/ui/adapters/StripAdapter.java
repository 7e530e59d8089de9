/*
 * Fills an endlessly scrolling strip of days in which position TODAY_INDEX is today and each step
 * is one day. Callers pass event time ranges through setDateCountMap. getEventHolder then finds,
 * for a given day start, how many ranges overlap that day and whether any is a favourite, and
 * caches the result by millis until the next setDateCountMap. getView combines the date text,
 * label, count badge and icon, with separate colours for the selected day, today and other days.
 * CalendarGridAdapter and CalendarStripAdapter override the position mapping, icons and labels for
 * a month grid and a month strip.
 */
package com.quanolor.event.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.utils.format.DateToDescription;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StripAdapter extends BaseAdapter {
    /**
     * 86,400,000 ms, a fixed day length used only by getDif.
     */
    private static final long DAY_IN_MILISENDS = 24 * 60 * 60 * 1000;
    private final int TODAY_TEXT_COLOR;
    /**
     * getCount is a virtual call during field initialisation, so a subclass that overrides it gets
     * its own middle. For this strip the value is 1073741823.
     */
    protected final int TODAY_INDEX = getCount()/2;
    private final int TEXT_COLOR;
    /**
     * Keyed by the millis passed to getEventHolder and emptied whenever a new list is set.
     */
    private Map<Long,EventHolder> cache = new HashMap<Long,EventHolder>();
    protected LayoutInflater mInflater;
    protected final DateToDescription dateFormat;
    protected final String TODAY;
    /**
     * Defaults to 0, so position 0 counts as selected until setSelected is called.
     */
    private int selected;

    /**
     * A list of event ranges. Null means no data has been set and gives no counts or icons, while
     * an empty list gives zero counts.
     */
    protected List<DateInfo> dateCountMap;

    public static final class ViewHelper {
        public TextView day;
        public TextView date;
        public TextView count;
        public ImageView icon;
        public Calendar calendar;
    }
    
    /**
     * One event's start and end in millis plus its favourite flag; an end equal to a day's start
     * still counts for that day.
     */
    public static final class DateInfo{
    	public DateInfo(final long startTime, final long endTime, final boolean isFav) {
    		this.startTime = startTime;
    		this.endTime = endTime;
    		this.isFav = isFav;
		}
    	final long startTime;
    	final long endTime;
    	final boolean isFav;
    }

    /**
     * Per-day result: the number of overlapping events and whether any of them is a favourite.
     */
    public static class EventHolder{
        private int count;
        private boolean status;

        public EventHolder(int count, boolean status) {
            this.count = count;
            this.status = status;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public boolean isStatus() {
            return status;
        }

        public void setStatus(boolean status) {
            this.status = status;
        }
    }
    
    public StripAdapter(Context c) {
    	mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	dateFormat = new DateToDescription(c);
    	TODAY = c.getString(R.string.date_const_today);
        TEXT_COLOR = c.getResources().getColor(R.color.light_gray);
        TODAY_TEXT_COLOR = c.getResources().getColor(R.color.calendar_event_today_color);
    }

    public void setDateCountMap(List<DateInfo> dateCountMap) {
        this.dateCountMap = dateCountMap;
        // Clearing the cache stops counts from the previous list from being shown for days that
        // were already looked up.
        cache.clear();
        notifyDataSetChanged();
    }

    protected int getStarValue(Calendar c) {
        int eventsCount = 0;
        if (dateCountMap != null) {
            final EventHolder eventHolder = getEventHolder(c.getTimeInMillis());
            if (eventHolder != null) {
                eventsCount = eventHolder.getCount();
            }
        }
        return eventsCount;
    }

    protected EventHolder getEventHolder(long datetime) {
        EventHolder eventHolder = cache.get(datetime);
        // A result is null only when no list is set, so nothing is cached then, while zero-count
        // results are cached.
        if (eventHolder == null){
            eventHolder = calcStatByDate(datetime);
            if (eventHolder != null) {
                cache.put(datetime, eventHolder);
            }
        }
        return eventHolder;
    }

    private EventHolder calcStatByDate(final long datetime) {
        if (dateCountMap != null){
            int count = 0;
            boolean status = false;
            final Calendar dayEnd = Calendar.getInstance();
            dayEnd.setTimeInMillis(datetime);
            // Adds a calendar day instead of 24 hours, so days with a daylight-saving change span
            // 23 or 25 hours.
            dayEnd.add(Calendar.DAY_OF_MONTH, 1);
            final long nextDay = dayEnd.getTimeInMillis();
            for (DateInfo i:dateCountMap){
                // Counts events whose range overlaps the day that starts at this instant, usually
                // midnight, up to the same time on the next calendar day.
                if(i.startTime < nextDay && datetime <= i.endTime){
                    // An event that ends exactly at the day's start is counted, while one that
                    // starts exactly at nextDay is not.
                    count++;
                    // One favourite among the overlapping events is enough to mark the whole day.
                    status|=i.isFav;
                }
            }
            return new EventHolder(count, status);
        }
        return null;
    }


    protected int getIcon(int position, Calendar date) {
        int iconId;
        if (dateCountMap == null) {
            iconId = 0;
        } else {
            boolean status = false;
            EventHolder eventHolder = getEventHolder(date.getTimeInMillis());
            if (eventHolder != null) {
                status = eventHolder.isStatus();
            }

            // The selected day and ordinary days use the same active icons, and today uses its own
            // today_ variants unless it is selected.
            if (selected == position) {
                iconId = status ? R.drawable.star_active : R.drawable.lighting_active;
            } else if (Utils.isToday(date)) {
                iconId = status ? R.drawable.today_star_active : R.drawable.today_lighting_active;
            } else {
                iconId = status ? R.drawable.star_active : R.drawable.lighting_active;
            }
        }
        return iconId;
    }
    
	/**
	 * Today gets the TODAY label. Other days in the current month and year use dateFormatStripDay,
	 * and everything else uses dateFormatStripMonth; both are upper-cased.
	 */
	protected String getDayValue(Calendar c) {
		final Calendar today = Calendar.getInstance();
		if (today.get(Calendar.YEAR) == c.get(Calendar.YEAR)
				&& today.get(Calendar.DAY_OF_YEAR) == c
						.get(Calendar.DAY_OF_YEAR)) {
			return TODAY;
		} else if ((today.get(Calendar.YEAR) == c.get(Calendar.YEAR))
				&& today.get(Calendar.MONTH) == c.get(Calendar.MONTH)) {
		    return dateFormat.dateFormatStripDay(c.getTimeInMillis()).toUpperCase();
        }
        return dateFormat.dateFormatStripMonth(c.getTimeInMillis()).toUpperCase();
    }

    protected Calendar getCurrentDate() {
        Calendar date = Calendar.getInstance();
        Utils.cutTime(date);
        return date;
    }
    
	public Calendar getDate(int position) {
		final Calendar date = getCurrentDate();
        // For example, TODAY_INDEX - 1 is yesterday and TODAY_INDEX + 7 is one week ahead.
        date.add(Calendar.DAY_OF_MONTH, position - TODAY_INDEX);

        return date;
    }

	public int getItemPosition(Calendar date) {
		Utils.cutTime(date);
		final Calendar currentDate = getCurrentDate();

		// The inverse of getDate: the day offset from today is added to TODAY_INDEX.
		final int posDif= getDif(currentDate, date);
		return TODAY_INDEX + posDif;
	}

	protected static int getDif(final Calendar currentDate,
			final Calendar date) {
		// Adding each calendar's zone and DST offsets compares local wall-clock times, so a
		// daylight-saving change between the two dates does not shift the result.
		final long dif = date.getTimeInMillis() + date.get(Calendar.ZONE_OFFSET) + date.get(Calendar.DST_OFFSET)
				- currentDate.getTimeInMillis() - currentDate.get(Calendar.ZONE_OFFSET) - currentDate.get(Calendar.DST_OFFSET);
		// Rounds up. A difference of 1.5 days gives 1 + 1 = 2, while -1.5 days gives -1, because
		// the division truncates toward zero and the negative remainder adds nothing.
		return (int) (dif / DAY_IN_MILISENDS + ((dif % DAY_IN_MILISENDS) > 0 ? 1
				: 0));
	}
    
    @Override
    public int getCount() {
        // This near-endless count gives scrolling room on both sides of TODAY_INDEX.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        // Every item is 0; callers use getDate, and getItemId returns the day's start in millis.
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return getDate(position).getTimeInMillis();
    }
    
    public int getToday() {
    	return TODAY_INDEX;
    }
    
    public void setSelected(int pos) {
        selected = pos;
        // Redraws the views so that the text colours and icons follow the new selection.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (position > getCount()) {
            return null;
        }
        
        ViewHelper vh;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.timestripview, parent, false);

            vh = new ViewHelper();
            vh.day = (TextView) convertView.findViewById(R.id.timestrip_day);
            vh.date = (TextView) convertView.findViewById(R.id.timestrip_date);
            vh.count = (TextView) convertView.findViewById(R.id.timestrip_count);
            vh.icon = (ImageView) convertView.findViewById(R.id.timestrip_icon);
            convertView.setTag(vh);
        } else {
            vh = (ViewHelper) convertView.getTag();
        }
        convertView.setBackgroundDrawable(null);

        final Calendar date = getDate(position);
        final Calendar today = Calendar.getInstance();
        // Today is matched by year and day of year, without using the cut-time calendar.
        final boolean isToday= today.get(Calendar.YEAR) == date.get(Calendar.YEAR)
				&& today.get(Calendar.DAY_OF_YEAR) == date
						.get(Calendar.DAY_OF_YEAR);
        // Selection takes priority over today's colour.
        if (selected == position) {
            vh.day.setTextColor(Color.WHITE);
            vh.count.setTextColor(Color.WHITE);
            vh.date.setTextColor(Color.WHITE);
        } else if (isToday) {
            vh.day.setTextColor(TODAY_TEXT_COLOR);
            vh.date.setTextColor(TODAY_TEXT_COLOR);
            vh.count.setTextColor(TODAY_TEXT_COLOR);
        } else {
            vh.day.setTextColor(TEXT_COLOR);
            vh.date.setTextColor(TEXT_COLOR);
            vh.count.setTextColor(TEXT_COLOR);
        }
        
        int eventsCount = getStarValue(date);

        vh.calendar = date;
        
        vh.day.setText(getDayValue(date));
        vh.date.setText(dateFormat.dateFormatStripDate(date.getTimeInMillis()));

        if (eventsCount > 0) {
            vh.icon.setImageResource(getIcon(position, date));
            vh.count.setText(String.valueOf(eventsCount));
            vh.icon.setVisibility(View.VISIBLE);
            vh.count.setVisibility(View.VISIBLE);
        } else {
            vh.icon.setVisibility(View.GONE);
            vh.count.setVisibility(View.GONE);
        }
        
        return convertView;
    }
}
