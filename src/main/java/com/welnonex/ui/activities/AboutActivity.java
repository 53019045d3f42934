/*
 * Shows the About screen with the app's version name and, on pause, reports how long the screen
 * was open.
 */
package com.welnonex.ui.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

/**
 * The About activity is a sub-class of {@link BaseSherlockActivity}.
 * It shows the current version of the application.
 *
 */
public class AboutActivity extends BaseSherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);

		getSupportActionBar().setTitle(R.string.about_title);

		// If the package lookup fails, appVersion stays null and the version view keeps its layout
		// text.
		String appVersion = null;
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(e, "Error getting application version");
		}
		if (appVersion != null) {
			((TextView)findViewById(R.id.about_version_text_view)).setText(getString(R.string.about_version) + " " + appVersion);
		}
	}

	@Override
	protected void onPause() {
		// The duration comes from the base activity's getDuration, given the current time in
		// milliseconds. It is reported before super.onPause.
		Stats.reportStatisticsEvent("About", "Duration", String.valueOf(getDuration(System.currentTimeMillis())));
		super.onPause();
	}
}
