/*
 * Checks that finishing a group still in preview mode goes through the server. The home screen
 * must first list the four seeded rings, with ring 4 in preview. The finish screen is then started
 * for ring 4, and its name field must fill with the ring's title. Its create button must close the
 * screen, show a confirming toast and take the ring out of preview mode.
 */
package com.welnonex.ui.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.welnonex.AppHost;
import com.welnonex.library.R;
import com.welnonex.ring.RingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FinishGroupCreationActivityTest {

	/** The seed's "Yoga class" (ring 4) is a group in preview; the ring screen's banner finishes it. */
	@Test
	public void finishingAGroupReachesTheServer() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			LorActivity home = (LorActivity) AppHost.launch();
			final ListView rings = (ListView) home.findViewById(R.id.lor_list_view);
			assertTrue(AppHost.waitFor(() -> rings.getAdapter() != null && rings.getAdapter().getCount() == 4));
			assertTrue(RingsManager.getInstance().getRing(4).inPreviewMode());

			// The home screen is the context. The test waits until the started intent is recorded
			// on its shadow, because Robolectric only records it and creates nothing.
			FinishGroupCreationActivity.startForGroupCreation(home, 4);
			assertTrue(AppHost.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
			Intent intent = shadowOf(home).getNextStartedActivity();
			FinishGroupCreationActivity screen = Robolectric.buildActivity(FinishGroupCreationActivity.class, intent).setup().get();
			final EditText publicTitle = (EditText) screen.findViewById(R.id.ring_name_edit_text);
			assertTrue(AppHost.waitFor(() -> publicTitle.getText().toString().equals("Yoga class")));

			screen.findViewById(R.id.create_group_button).performClick();
			assertTrue(AppHost.waitFor(() -> screen.isFinishing()));
			// The toast is read through its view's texts as a list of strings, and the expected
			// sentence must be one of them.
			assertTrue(AppHost.texts(ShadowToast.getLatestToast().getView()).contains("The group Yoga class is shared with its members."));
			assertTrue(AppHost.waitFor(() -> !RingsManager.getInstance().getRing(4).inPreviewMode()));
		} finally {
			server.stop();
		}
	}
}
