package com.welnonex.logic.infrastructure.stats;

import java.util.LinkedHashMap;

/**
 * The named values of one statistics event, kept as text.
 */
public class StatsParams extends LinkedHashMap<String, String> {

	public String put(String key, Object value) {
		return super.put(key, String.valueOf(value));
	}
}
