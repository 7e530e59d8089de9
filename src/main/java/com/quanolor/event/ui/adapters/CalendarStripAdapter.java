/*
 * Fills a horizontal strip of months in which position TODAY_INDEX is the current month and each
 * step moves one month. getDate and getView both offset today's date by position minus
 * TODAY_INDEX. getItemPosition inverts this using the year and month difference. The count, day
 * caching and TODAY_INDEX are inherited from StripAdapter.
 */
package com.quanolor.event.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import com.quanolor.event.R;

import java.util.Calendar;

public class CalendarStripAdapter extends StripAdapter{
    private final Context context;

    public CalendarStripAdapter(Context c) {
    	super(c);
    	context = c;
    }
    
    @Override
    public Calendar getDate(int position) {
        Calendar date = getCurrentDate();
        // Calendar.add keeps the day of month but clamps it to the target month's length, so the
        // 31st plus one month lands on the last day of the next month.
        date.add(Calendar.MONTH, position - TODAY_INDEX);
        return date;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHelper vh;
        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.calendarstripview, parent, false);
            
            // Gallery layout params let each month label take only the width of its content.
            convertView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
            
            vh = new ViewHelper();
            vh.year = (TextView) convertView.findViewById(R.id.calendarstrip_year);
            vh.month = (TextView) convertView.findViewById(R.id.calendarstrip_month);
            convertView.setTag(vh);
        } else {
            vh = (ViewHelper) convertView.getTag();
        }
        convertView.setBackgroundDrawable(null);
       
        final Calendar date = getCurrentDate();
        date.add(Calendar.MONTH, position - TODAY_INDEX);
        vh.month.setText(dateFormat.dateFormatStripMonth(date.getTimeInMillis()));
        vh.year.setText(String.valueOf(date.get(Calendar.YEAR)));
        vh.year.setTextColor(context.getResources().getColor(R.color.calendar_grid_top_light_gray));
        
        return convertView;
    }

    @Override
    public int getItemPosition(Calendar date) {
        Calendar currentDate = getCurrentDate();
        // For example, March of next year seen from November gives yearDif 12 and monthDif 2 - 10
        // = -8, which is 4 past TODAY_INDEX.
        final int yearDif = (date.get(Calendar.YEAR) - currentDate.get(Calendar.YEAR)) * 12;
        final int monthDif = (date.get(Calendar.MONTH) - currentDate.get(Calendar.MONTH));

        return TODAY_INDEX + yearDif + monthDif;
    }

    /**
     * Holds the year and month views and replaces StripAdapter's day-cell holder inside this
     * class.
     */
    public static final class ViewHelper {
        public TextView year;
        public TextView month;
        public Calendar calendar;
    }
}
