package com.welnonex.utils;

import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.welnonex.WelnonexApplication;

import java.util.Date;

/**
 * Times of events as the lists show them.
 */
public class DateTimeUtils {

	/**
	 * The time of day for an event of today, else its date.
	 */
	public static String formatEventTime(long timeStamp) {
		if (DateUtils.isToday(timeStamp)) {
			return DateFormat.getTimeFormat(WelnonexApplication.getApplication()).format(new Date(timeStamp));
		}
		return DateUtils.formatDateTime(WelnonexApplication.getApplication(), timeStamp,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
	}

	/**
	 * The time of day, after the date for an event before today.
	 */
	public static String formatEventTimeWithTimeAlways(long timeStamp) {
		String time = DateFormat.getTimeFormat(WelnonexApplication.getApplication()).format(new Date(timeStamp));
		return DateUtils.isToday(timeStamp) ? time : formatEventTime(timeStamp) + " " + time;
	}
}
