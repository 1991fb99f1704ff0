package com.velveria.tdlink.po.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

	/**
	 * This is a fixed 24 hours, while a day with a daylight-saving change is 23 or 25 hours long.
	 */
	private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * @return the first millisecond of date's day as epoch-millisecond digits, the form
	 *         medical_record.m_datetime is compared with
	 */
	public static String getDayBeginToStringObj(Date date) {
		// The device's default time zone decides where the day begins.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return String.valueOf(cal.getTimeInMillis());
	}

	/**
	 * @return the last millisecond of date's day as epoch-millisecond digits
	 */
	public static String getDayEndToStringObj(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		// Ending at 999 ms lets an inclusive range starting at getDayBeginToStringObj cover the
		// whole day.
		cal.set(Calendar.MILLISECOND, 999);
		return String.valueOf(cal.getTimeInMillis());
	}

	/**
	 * @return the whole days elapsed from startDate to endDate in local time, so less than 24
	 *         hours gives 0 even across midnight; negative when endDate is earlier
	 */
	public static long calculateDifferenceDays(Date startDate, Date endDate) {
		TimeZone tz = TimeZone.getDefault();
		// Adding the zone offset puts both ends on local wall-clock time, so a daylight-saving
		// shift between them does not cost an hour.
		long start = startDate.getTime() + tz.getOffset(startDate.getTime());
		long end = endDate.getTime() + tz.getOffset(endDate.getTime());
		// Division truncates toward zero. For example, 23:00 to 01:00 the next day is 2 hours and
		// gives 0, and minus 36 hours gives -1.
		return (end - start) / DAY_IN_MILLIS;
	}

	/**
	 * @return hour:minute as milliseconds since midnight
	 */
	public static long calculateTimeInMillis(int hour, int minute) {
		// 60L keeps the product in long; 14:30 gives 870 minutes, which is 52,200,000 ms.
		return (hour * 60L + minute) * 60 * 1000;
	}

	/**
	 * @param withTime
	 *            adds the time of day after the date
	 * @param withSeconds
	 *            shows the seconds of that time
	 * @return the date in locale's medium style, e.g. "Jan 5, 2024" or "Jan 5, 2024 2:30 PM"
	 */
	public static String getDateString(Context context, Locale locale, Date date, boolean withTime, boolean withSeconds) {
		String text = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, locale).format(date);
		if (withTime) {
			text += " " + getTimeFormat(context, locale, withSeconds).format(date);
		}
		return text;
	}

	/**
	 * @return the time of day in the device's 12 or 24 hour setting, e.g. "14:30" or "2:30 PM"
	 */
	public static String getTimeString(Context context, Date date) {
		return getTimeFormat(context, Locale.getDefault(), false).format(date);
	}

	private static SimpleDateFormat getTimeFormat(Context context, Locale locale, boolean withSeconds) {
		boolean is24Hour = DateFormat.is24HourFormat(context);
		String pattern = is24Hour ? "HH:mm" : "h:mm";
		if (withSeconds) {
			pattern += ":ss";
		}
		// "h" has no leading zero, and " a" adds the AM/PM marker after the minutes or seconds.
		if (!is24Hour) {
			pattern += " a";
		}
		return new SimpleDateFormat(pattern, locale);
	}
}
