package com.welnonex.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Facts about the screen a screen of the app is shown on.
 */
public class ScreensUtil {

	/**
	 * The screen's density in dots per inch, as BitmapFactory.Options.inScreenDensity takes it.
	 */
	public static int getScreenDensity(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi;
	}
}
