/*
 * Turns millisecond timestamps and pairs of calendars into localized display text. The constructor
 * reads every pattern and phrase from string resources once. Each method then either applies one
 * pattern through android.text.format.DateFormat or picks a relative phrase from bands of elapsed
 * time, taking unit words from plural resources. The Calendar overload of dateToDescription splits
 * the gap into years, months, days and hours by stepping a copy of the later date back to the
 * earlier one.
 */
package com.quanolor.event.utils.format;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.quanolor.event.R;

import java.util.Calendar;

public class DateToDescription {

	private static final int MONTHS_IN_A_YEAR = 12;
	private static final long HOURS_IN_A_DAY = 24;
	private static final long MINUTES_IN_AN_HOUR = 60;
	
	/**
	 * Millisecond durations built on one another; HOUR divides the leftover time in the
	 * Calendar-based dateToDescription.
	 */
	private static final long SECOND = 1000;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	
	private final String patternTinyFmt;
	private final String patternFmt;
	private final String patternFmtTime;
	private final String patternLongFmt;
	private final String patternFmtDateTime;
	private final String patternFmtDateTime2;
	private final String patternFmtTimeOnly;
	private final boolean isAmPm;
	private final String patternFmtDateOnly;
	private final String patternFmtDateOnlySmall;
	private final String patternMyDateTime;
	private final String patternMyDateOnly;
	private final String patternStripDay;
	private final String patternStripDate;
	private final String patternStripMonth;
	private final String patternMonthAndDate;
	private final String patternDateMonthEEE;
	private final String patternDateMonthEEEE;
	
	private final String JUST_NOW;
	private final String AGO;
	private final String YESTERDAY;
	
	/**
	 * Shared by dateFormat, which clears it on each call; dateToDescriptionOld and the long-based
	 * dateToDescription declare local builders of the same name that shadow it.
	 */
	private final StringBuilder desc = new StringBuilder();

	private final Resources resources;

	public DateToDescription(Context context) {
		resources = context.getResources();
		
		patternTinyFmt = context.getString(R.string.date_pattern_tiny_fmt);
		patternFmt = context.getString(R.string.date_pattern_fmt);
		patternFmtTime = context.getString(R.string.date_pattern_fmt_time);
		patternLongFmt = context.getString(R.string.date_pattern_long_fmt);
		patternFmtDateTime = context.getString(R.string.date_pattern_fmt_date_time);
		patternFmtDateTime2 = context.getString(R.string.date_pattern_fmt_date_time2);
		patternFmtTimeOnly = context.getString(R.string.date_pattern_fmt_time_only);
		patternFmtDateOnly = context.getString(R.string.date_pattern_fmt_date_only);
		patternFmtDateOnlySmall = context.getString(R.string.date_pattern_fmt_date_only_small);
		patternMyDateTime = context.getString(R.string.date_pattern_my_date_time);
		patternMyDateOnly = context.getString(R.string.date_pattern_my_date_only);
		patternStripDay = context.getString(R.string.date_pattern_strip_day);
		patternStripDate = context.getString(R.string.date_pattern_strip_date);
		patternStripMonth = context.getString(R.string.date_pattern_strip_month);
		patternMonthAndDate = context.getString(R.string.date_pattern_month_and_date);
		patternDateMonthEEE = context.getString(R.string.date_pattern_date_month_eee);
		patternDateMonthEEEE = context.getString(R.string.date_pattern_date_month_eeee);
		
		JUST_NOW = context.getString(R.string.date_const_just_now);
		// AGO carries its own leading space so it can follow a unit word directly.
		AGO = " " + context.getString(R.string.date_const_ago);
		YESTERDAY = context.getString(R.string.date_const_yesterday);
		
		// Derived from the localized time-only pattern and from no device setting, so it is true
		// only when that translation contains "AA".
		isAmPm = patternFmtTimeOnly.contains("AA");
	}

	public boolean isAmPm() {
		return isAmPm;
	}

	/**
	 * The text depends on bands of now minus then, in milliseconds. Under 1 minute gives just now,
	 * and under 2 minutes gives the singular minute word with no numeral. Under 45 minutes gives
	 * whole minutes, under 90 minutes gives one hour, and under 24 hours gives whole hours. Under
	 * 48 hours gives yesterday, under 30 days gives whole days, and anything longer uses a date
	 * pattern. A then later than now gives a negative diff and so reads as just now.
	 */
	public CharSequence dateToDescriptionOld(long now, long then) {
		final StringBuilder desc = new StringBuilder();
		final long diff = now - then;
		if (diff < 60 * 1000) {
			desc.append(JUST_NOW);
		} else if (diff < 2 * 60 * 1000) {
			desc.append(resources.getQuantityString(R.plurals.date_const_minute, 1))
					.append(AGO);
		} else if (diff < 45 * 60 * 1000) {
			desc.append(diff / (60 * 1000))
					.append(" ")
					.append(resources.getQuantityString(R.plurals.date_const_minute, (int) (diff / (60 * 1000))))
					.append(AGO);
		} else if (diff < 90 * 60 * 1000) {
			desc.append(1).append(" ").append(resources.getQuantityString(R.plurals.date_const_hour, 1)).append(AGO);
		} else if (diff < 24 * 60 * 60 * 1000) {
			desc.append(diff / (60 * 60 * 1000))
					.append(" ")
					.append(resources.getQuantityString(R.plurals.date_const_hour, (int) (diff / (60 * 60 * 1000))))
					.append(AGO);
		} else if (diff < 48 * 60 * 60 * 1000) {
			desc.append(YESTERDAY);
		} else if (diff < 30 * 24 * 60 * 60 * 1000L) {
			desc.append(diff / (24 * 60 * 60 * 1000))
					.append(" ")
					.append(resources.getQuantityString(R.plurals.date_const_day, (int) (diff / (24 * 60 * 60 * 1000))))
					.append(AGO);
		} else if (diff < 365 * 24 * 60 * 60 * 1000L) {
			desc.append(DateFormat.format(patternFmt, then));
		} else {
			desc.append(DateFormat.format(patternFmtTime, then));
		}
		return desc;
	}

	/**
	 * Unlike dateToDescriptionOld, this has no ago text and no minute band. Any diff under 2
	 * hours, a negative one included, reads as 1 hour. Whole hours follow up to 24 hours (7 h 40
	 * min gives 7), then patternFmt under a year and patternFmtTime beyond.
	 */
	public String dateToDescription(long now, long then) {
		final StringBuilder desc = new StringBuilder();
		final long diff = now - then;
		if (diff < 120 * 60 * 1000) {
			desc.append(1).append(" ").append(resources.getQuantityString(R.plurals.date_const_hour, 1));
		} else if (diff < 24 * 60 * 60 * 1000) {
			desc.append(diff / (60 * 60 * 1000))
					.append(" ")
					.append(resources.getQuantityString(R.plurals.date_const_hour, (int) (diff / (60 * 60 * 1000))));
		} else if (diff < 365 * 24 * 60 * 60 * 1000L) {
			desc.append(DateFormat.format(patternFmt, then));
		} else {
			desc.append(DateFormat.format(patternFmtTime, then));
		}
		return desc.toString();
	}

	public CharSequence dateToDescription(Calendar startDateInit, Calendar endDateInit) {
		
		final StringBuilder descriptionBuilder = new StringBuilder();
		
		Calendar startDate;
		Calendar endDate;
		// The inputs are put in order and cloned, so the caller's calendars are never changed and
		// swapped arguments give the same text; equal instants take the else branch.
		if (startDateInit.before(endDateInit)) {
			startDate = (Calendar) startDateInit.clone();
			endDate = (Calendar) endDateInit.clone();
		}
		else {
			startDate = (Calendar) endDateInit.clone();
			endDate = (Calendar) startDateInit.clone();
		}
		
		// diffDate starts at the later date and is stepped back by each whole unit found, so what
		// remains against startDate yields the hours. Example: 2020-03-10 08:00 to 2021-05-12
		// 11:00 gives 1 year, 2 months, 2 days and 3 hours.
		final Calendar diffDate = (Calendar) endDate.clone();
		
		// Years difference
		int yearDiff = diffDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
		diffDate.add(Calendar.YEAR, -yearDiff);
		
		// Months difference
	
		int monthDiff = diffDate.get(Calendar.MONTH) - startDate.get(Calendar.MONTH);
		// An end month earlier in the year than the start month borrows a year. November 2020 to
		// February 2021 gives 1 - 10 = -9 (MONTH is zero-based), which becomes 3 months and 0
		// years. diffDate moves forward a year so that it stays within the span.
		if(monthDiff < 0){
		    monthDiff += MONTHS_IN_A_YEAR;
		    yearDiff--;
		    diffDate.add(Calendar.YEAR, 1);
		}
		diffDate.add(Calendar.MONTH, -monthDiff);
		
		// Days difference
		int dayDiff;
		if(monthDiff == 0){
		    dayDiff = diffDate.get(Calendar.DATE) - startDate.get(Calendar.DATE);
		    // In the same month, an earlier day of month borrows a month. 2020-05-20 to 2021-05-05
		    // gives -15 + 31 days of May = 16 days and 11 months, and yearDiff drops to 0.
		    if(dayDiff < 0){
		        dayDiff += startDate.getActualMaximum(Calendar.DATE);
		        monthDiff = MONTHS_IN_A_YEAR - 1;
		        diffDate.add(Calendar.MONTH, -monthDiff);
		        yearDiff--;
		        diffDate.add(Calendar.YEAR, 1);
		    }
		    
		} else {
		    // Counts the days left in the start month plus the end day of month. Below a full
		    // start month, one month is given back; otherwise the full month is taken off.
		    // Example: March 20 to May 5 gives 31 - 20 + 5 = 16, so 1 month 16 days.
		    dayDiff = startDate.getActualMaximum(Calendar.DATE) - startDate.get(Calendar.DATE) 
		            + endDate.get(Calendar.DATE);
		    if(dayDiff < startDate.getActualMaximum(Calendar.DATE)) {
		        monthDiff--;
		        diffDate.add(Calendar.MONTH, 1);
		    } else {
		        dayDiff = dayDiff - startDate.getActualMaximum(Calendar.DATE);
		    }
		}
		diffDate.add(Calendar.DATE, -dayDiff);
		
		// Hours difference
		long hourDiff = Math.round((diffDate.getTimeInMillis() - startDate.getTimeInMillis()) / (double) (HOUR));
		if(hourDiff == HOURS_IN_A_DAY) {
		    hourDiff = 0;
		    dayDiff += 1;
		}
		// A negative leftover means the end time of day is earlier than the start's. 10:00 one day
		// to 08:00 the next gives dayDiff 1 and -2 hours, which becomes 0 days and 22 hours.
		if(hourDiff < 0) {
		    hourDiff += HOURS_IN_A_DAY;
		    dayDiff--;
		    // With no whole day left, a month (and if needed a year) is borrowed in turn.
		    if(dayDiff < 0) {
		        dayDiff += startDate.getActualMaximum(Calendar.DATE);
		        monthDiff--;
		        if(monthDiff < 0) {
		            monthDiff += MONTHS_IN_A_YEAR;
		            yearDiff--;
		        }
		    }
		}
		
		final String yearString =  resources.getQuantityString(R.plurals.date_const_year,
				Math.abs(yearDiff));
		
		final String monthString =  resources.getQuantityString(R.plurals.date_const_month,
				Math.abs(monthDiff));

		final String dayString =  resources.getQuantityString(R.plurals.date_const_day,
				Math.abs(dayDiff));

		final String hourString =  resources.getQuantityString(R.plurals.date_const_hour,
				(int) Math.abs(hourDiff));

		// Only positive units are written, joined by single spaces. The hour part is also written
		// when nothing else was, so equal dates give 0 followed by the hour plural.
		if(yearDiff > 0){
		    descriptionBuilder.append(yearDiff + " " + yearString);
		}
		if(monthDiff > 0){
			if (descriptionBuilder.length() > 0) {
				descriptionBuilder.append(" ");
			}
		    descriptionBuilder.append(monthDiff + " " + monthString);
		}
		if(dayDiff > 0){
			if (descriptionBuilder.length() > 0) {
				descriptionBuilder.append(" ");
			}
		    descriptionBuilder.append(dayDiff + " " + dayString);
		}
		if(hourDiff > 0 || descriptionBuilder.length() == 0) {
			if (descriptionBuilder.length() > 0) {
				descriptionBuilder.append(" ");
			}
		    descriptionBuilder.append(hourDiff + " " + hourString);
		}
		
		return descriptionBuilder;
	}

	/**
	 * Formats the time with the tiny, regular or long pattern depending on how far it is from now.
	 * @param timeInMillis
	 * @return formatted date
	 */
	public String dateFormat(long timeInMillis) {
		// the time may lie in the past or in the future
		final long diffInMillis = Math.abs(System.currentTimeMillis() - timeInMillis);
		
		// Clearing the shared builder first keeps text from an earlier call out of the result.
		desc.setLength(0);
		
		// The distance is absolute, so a time 3 hours ahead takes the tiny pattern just as a time
		// 3 hours back does.
		if (diffInMillis < 24 * 60 * 60 * 1000L) {
			desc.append(DateFormat.format(patternTinyFmt, timeInMillis));
		} else if (diffInMillis < 365 * 24 * 60 * 60 * 1000L) {
			desc.append(DateFormat.format(patternFmt, timeInMillis));
		} else {
			desc.append(DateFormat.format(patternLongFmt, timeInMillis));
		}
		return desc.toString();
	}

	public String dateFormatForPickTime(long timeInMillis) {

		CharSequence result = DateFormat.format(patternFmtDateTime, timeInMillis);
		return result.toString();
	}

	public String dateFormatForPickTime2(long timeInMillis) {

		CharSequence result2 = DateFormat.format(patternFmtDateTime2, timeInMillis);
		return result2.toString();
	}

	public String dateFormatTiny(long timeInMillis) {
		String result = DateFormat.format(patternTinyFmt, timeInMillis).toString();
		// Upper-cases only the last three characters of the formatted text, such as a trailing "
		// pm"; a result shorter than three characters makes substring throw.
		return result.substring(0, result.length() - 3) + result.substring(result.length() - 3).toUpperCase();
	}

	public String dateFormatTimeOnly(long timeInMillis) {
		String result = DateFormat.format(patternFmtTimeOnly, timeInMillis).toString();
		return result.substring(0, result.length() - 3) + result.substring(result.length() - 3).toUpperCase();
	}

	/**
	 * Each formatter from here on applies one constructor pattern to the timestamp unchanged,
	 * apart from the capitalised first letter in dateFormatStripMonth.
	 */
	public String dateFormatDateOnly(long timeInMillis) {
		return DateFormat.format(patternFmtDateOnly, timeInMillis).toString();
	}

	public String dateFormatDateOnlySmall(long timeInMillis) {
		return DateFormat.format(patternFmtDateOnlySmall, timeInMillis).toString();
	}

	public String dateFormatMyDateTime(long timeInMillis) {

		return DateFormat.format(patternMyDateTime, timeInMillis).toString();
	}

	public String dateFormatMyDateOnly(long timeInMillis) {

		return DateFormat.format(patternMyDateOnly, timeInMillis).toString();
	}

	public String dateFormatFmt(long timeInMillis) {
		return DateFormat.format(patternFmt, timeInMillis).toString();
	}

	public String dateFormatStripDay(long timeInMillis) {
		return DateFormat.format(patternStripDay, timeInMillis).toString();
	}

	public String dateFormatStripDate(long timeInMillis) {
		return DateFormat.format(patternStripDate, timeInMillis).toString();
	}

	public String dateFormatStripMonth(long timeInMillis) {
		String result = DateFormat.format(patternStripMonth, timeInMillis).toString();

		// Capitalises the first character only; an empty formatted result makes substring(0, 1)
		// throw.
		result = result.substring(0, 1).toUpperCase() + result.substring(1);

		return result;
	}

	public String dateFormatMonthAndDate(long timeInMillis) {
		return DateFormat.format(patternMonthAndDate, timeInMillis).toString();
	}

	public String dateFormatDateMonthEEE(long timeInMillis) {
		return DateFormat.format(patternDateMonthEEE, timeInMillis).toString();
	}

	public String dateFormatDateMonthEEEE(long timeInMillis) {
		return DateFormat.format(patternDateMonthEEEE, timeInMillis).toString();
	}

}
