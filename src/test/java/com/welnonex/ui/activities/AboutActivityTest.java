/*
 * Checks that choosing About from the home screen's menu opens a screen whose version line reads
 * the expected text. The server is stopped in finally, so a failed assertion still shuts it down.
 */
package com.welnonex.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.welnonex.AppHost;
import com.welnonex.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void aboutFromTheMenuShowsTheVersion() throws Exception {
		StubServer server = AppHost.startServer(null);
		try {
			Activity home = AppHost.launch();
			shadowOf(home).clickMenuItem(R.id.menu_about);
			// Robolectric does not create a started activity, so the intent recorded on the home
			// screen's shadow is built into a fully set-up About screen here.
			Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
			assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version_text_view)).getText().toString());
		} finally {
			server.stop();
		}
	}
}
