/*
 * Robolectric tests that start a local server, point the app at it and launch the launcher screen.
 * One checks that the seeded rings appear by name in the ring list; the other checks that a server
 * with no seed leads to the empty-list text.
 */
package com.welnonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.welnonex.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void homeScreenListsTheSeededRings() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			Activity activity = AppHost.launch();
			final ListView rings = (ListView) activity.findViewById(R.id.lor_list_view);
			// waitFor keeps running the main looper until the adapter holds at least the three
			// seeded rings, since the list may fill only after queued tasks run.
			assertTrue(AppHost.waitFor(() -> rings.getAdapter() != null && rings.getAdapter().getCount() >= 3));
			// The first three visible texts under the list must be these names, in this order.
			assertEquals(Arrays.asList("Family", "Noa's soccer", "Work"),
					AppHost.texts(rings).subList(0, 3));
		} finally {
			server.stop();
		}
	}

	@Test
	public void emptyListSaysSo() throws Exception {
		// A null seed gives the server no data, so the window should come to show the lor_empty
		// text.
		StubServer server = AppHost.startServer(null);
		try {
			Activity activity = AppHost.launch();
			assertTrue(AppHost.waitFor(() -> AppHost.texts(activity.getWindow().getDecorView())
					.contains(activity.getString(R.string.lor_empty))));
		} finally {
			server.stop();
		}
	}
}
