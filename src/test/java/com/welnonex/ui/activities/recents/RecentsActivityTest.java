/*
 * Checks the recents screen, which lists recorded events with a first line, the ring's title and a
 * repeat count, and replays an event when its row is tapped. Events are added either through the
 * home service's recents manager or by acting on a contact's screen. The recents activity is then
 * started from the home menu. A seeded stub server and home screen are made before each test, and
 * the server is stopped after it.
 */
package com.welnonex.ui.activities.recents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.welnonex.AppHost;
import com.welnonex.library.R;
import com.welnonex.recents.RecentItem.RecentEventType;
import com.welnonex.ring.RingsManager;
import com.welnonex.ui.activities.contacts.ViewContactActivity;
import com.welnonex.ui.activities.LorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecentsActivityTest {

	private StubServer _server;
	private LorActivity _home;

	@Before
	public void startApp() throws Exception {
		_server = AppHost.startServer("stubs/seed.json");
		_home = (LorActivity) AppHost.launchHome();
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	/** A group SMS sent earlier to the Family ring shows in the recents; a tap on it texts them again. */
	@Test
	public void aRowsTapSendsItAgain() throws Exception {
		// Records a group SMS for ring 1, Family, with the names and with the numbers joined by ";
		// ".
		_home.getWelnonexService().recentsManager().addRecentEvent(RecentEventType.GROUP_SMS,
				RingsManager.getInstance().getRingInfo(1), "Avi Levi and Noa Levi", "+15550101; +15550102");

		shadowOf(_home).clickMenuItem(R.id.menu_recents);
		// The controller is kept so the screen can be paused and resumed later.
		ActivityController<RecentsActivity> controller = Robolectric.buildActivity(RecentsActivity.class,
				shadowOf(_home).getNextStartedActivity()).setup();
		RecentsActivity screen = controller.get();
		final ListView list = (ListView) screen.findViewById(R.id.recents_list_view);
		// the newest row, above the boards' rows of the first sync
		assertTrue(AppHost.waitFor(() -> list.getChildCount() >= 1));
		View row = list.getChildAt(0);
		// The first two texts of a row are its first and second lines.
		assertEquals(Arrays.asList("Avi Levi and Noa Levi", "Family"), AppHost.texts(row).subList(0, 2));

		// A tap replays the event as a SENDTO intent with the stored numbers.
		row.performClick();
		Intent sms = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:+15550101; +15550102", sms.getDataString());

		// Pausing and resuming reloads the list. The replay has been counted on the same top row,
		// which now shows "(2)".
		controller.pause().resume();
		assertTrue(AppHost.waitFor(() -> AppHost.texts(list.getChildAt(0)).contains("(2)")));
	}

	/** A call, a text and a mail from a contact's screen each make a row; a tap on the call's row calls again. */
	@Test
	public void aContactsCallTextAndMailMakeRows() throws Exception {
		// Dana Levi of the Family ring, opened as the ring screen opens her.
		Intent open = new Intent(_home, ViewContactActivity.class);
		open.putExtra("contactID", "1001");
		open.putExtra("ringID", 1);
		ViewContactActivity contact = Robolectric.buildActivity(ViewContactActivity.class, open).setup().get();
		final ListView properties = (ListView) contact.findViewById(R.id.contact_properties_list_view);
		// Position 0 opens a dialog whose options 0 and 1 are both used, and position 1 acts
		// directly, so three events are recorded in all.
		assertTrue(AppHost.waitFor(() -> properties.getChildCount() == 2));
		properties.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		properties.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		properties.performItemClick(null, 1, 0);

		shadowOf(_home).clickMenuItem(R.id.menu_recents);
		RecentsActivity screen = Robolectric.buildActivity(RecentsActivity.class,
				shadowOf(_home).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.recents_list_view);
		// Rows are newest first, so child 2 is the earliest action, the dialog's first option. Its
		// tap must start the tel intent for the same number.
		assertTrue(AppHost.waitFor(() -> list.getChildCount() >= 3));
		for (int i = 0; i < 3; i++) {
			assertEquals(Arrays.asList("Dana Levi", "Family"), AppHost.texts(list.getChildAt(i)).subList(0, 2));
		}
		list.getChildAt(2).performClick();
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals("tel:+15550100", call.getDataString());
	}
}
