package com.welnonex.utils;

import com.welnonex.WelnonexApplication;

/**
 * Knows the newest version of the app the server offers.
 */
public class AppVersionsManager {

	private static AppVersionsManager _instance;

	public static synchronized AppVersionsManager getInstance() {
		if (_instance == null) {
			_instance = new AppVersionsManager();
		}
		return _instance;
	}

	public void updateLatestVersion(int latestVersion) {
		WelnonexApplication.getPreferneces().saveLatestVersion(latestVersion);
	}
}
