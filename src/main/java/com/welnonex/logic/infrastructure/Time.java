/*
 * Formats the current moment for log lines, to the millisecond, in the default time zone.
 */
package com.welnonex.logic.infrastructure;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps for log lines.
 */
public class Time {

	public static String getLogFormattedTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
	}
}
