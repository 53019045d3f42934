package com.welnonex.service;

import android.net.Uri;
import android.provider.Settings;

/**
 * The sounds a notification may play, by the names the server gives them.
 */
public class SoundsManager {

	public static final String DEFAULT_SOUND = "default";

	/**
	 * Null for a name the app has no sound for.
	 */
	public Uri getSoundUri(String name) {
		if (DEFAULT_SOUND.equals(name)) {
			return Settings.System.DEFAULT_NOTIFICATION_URI;
		}
		return null;
	}
}
