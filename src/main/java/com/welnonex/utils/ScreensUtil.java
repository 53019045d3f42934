package com.welnonex.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Screen helpers: orientation lock, density, copying a text with a long press.
 */
public class ScreensUtil {

	/**
	 * Disabling keeps the screen in the orientation it has now; enabling lets it follow the device.
	 */
	public static void enableOriantation(Activity activity, boolean enable) {
		if (enable) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public static int getScreenDensity(Activity activity) {
		return activity.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * A long press on the text view copies its text and shows the toast text.
	 */
	public static void makeCopiable(final Context context, final TextView textView, final String toastText) {
		textView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText(textView.getText(), textView.getText()));
				Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}
}
