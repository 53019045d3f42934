/*
 * Records usage statistics only as log lines tagged Stats: events at INFO, silent events and
 * activity markers at DEBUG.
 */
package com.welnonex.logic.infrastructure.stats;

import com.welnonex.logic.infrastructure.Logger;

/**
 * The app's usage statistics. Each event is recorded in the log, with its parameters.
 */
public class Stats {

	public static void reportStatisticsEvent(String event, StatsParams params) {
		// Null params print as {}; otherwise the insertion-ordered map prints as, say, event
		// {key=value}.
		Logger.log(Logger.LogLevel.INFO, "Stats", event + " " + (params == null ? "{}" : params));
	}

	public static void reportStatisticsEvent(String event, String key, Object value) {
		// StatsParams stores the value as String.valueOf text, so null logs as null.
		StatsParams params = new StatsParams();
		params.put(key, value);
		reportStatisticsEvent(event, params);
	}

	public static void reportSilentStatisticsEvent(String event, StatsParams params) {
		Logger.log(Logger.LogLevel.DEBUG, "Stats", "silent " + event + " " + (params == null ? "{}" : params));
	}

	public static void longExternalActivityIsAboutToStart() {
		Logger.log(Logger.LogLevel.DEBUG, "Stats", "external activity starts");
	}

	public static void startingRingify() {
		Logger.log(Logger.LogLevel.DEBUG, "Stats", "ringify starts");
	}
}
