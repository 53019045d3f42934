/*
 * Drives the forget-device flow against a seeded server: the home screen signs in, a menu entry
 * opens the confirm screen, and its button confirms. Afterwards the device must have lost the
 * ring, the stored user and the recents rows, and the app must head back to the rings list screen.
 * The server must also refuse a ring-list request made with the old uid and device token.
 */
package com.welnonex.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.welnonex.AppHost;
import com.welnonex.WelnonexApplication;
import com.welnonex.communication.pojos.User;
import com.welnonex.library.R;
import com.welnonex.service.WelnonexService;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DeactivateOrForgetActivityTest {

	@Test
	public void forgettingThisDeviceClearsTheLocalRingsAndTheServerForgetsIt() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			BaseSherlockActivity home = (BaseSherlockActivity) AppHost.launchHome();
			WelnonexService service = home.getWelnonexService();
			assertNotNull(service.ringsManager().getRing(1));
			// Kept before forgetting, because the stored user is cleared afterwards while its uid
			// and token are still needed for the final server request.
			User before = WelnonexApplication.getPreferneces().getUser();
			// the first sync's rows of the ring's board and of the chat
			assertTrue(AppHost.waitFor(() -> service.recentsManager().getCursor().getCount() == 2));

			shadowOf(home).clickMenuItem(R.id.menu_forget_device);
			BaseSherlockActivity screen = Robolectric.buildActivity(DeactivateOrForgetActivity.class,
					shadowOf(home).getNextStartedActivity()).setup().get();
			assertTrue(AppHost.waitFor(() -> screen.isBoundToWelnonexService()));
			// The confirm click comes only after the wait for the service binding above has
			// passed.
			screen.findViewById(R.id.deactivate_or_forget_confirm_button).performClick();
			assertTrue(AppHost.waitFor(() -> screen.isFinishing()));

			assertNull(service.ringsManager().getRing(1));
			assertNull(WelnonexApplication.getPreferneces().getUser());
			assertEquals(0, service.recentsManager().getCursor().getCount());
			assertEquals(LorActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			// Built by hand from the server's port and the old credentials, outside the app. The
			// test expects status 422, not a ring list, and this is the only check made on the
			// server side.
			HttpURLConnection oldSignIn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
					+ "/ring/getLOR?uid=" + before.uid + "&token=" + before.devToken).openConnection();
			assertEquals(422, oldSignIn.getResponseCode());
		} finally {
			server.stop();
		}
	}
}
