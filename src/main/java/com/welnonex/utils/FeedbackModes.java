package com.welnonex.utils;

/**
 * What a report sent to the server is: its mode travels with the report as the "operation".
 */
public class FeedbackModes {

	/** The user reports a problem from the menu. */
	public static final int REPORT_A_PROBLEM = 1;

	private final int _currentMode;

	public FeedbackModes(int mode) {
		_currentMode = mode;
	}

	public int getCurrentMode() {
		return _currentMode;
	}
}
