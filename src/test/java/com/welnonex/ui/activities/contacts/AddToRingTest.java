package com.welnonex.ui.activities.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.welnonex.AppHost;
import com.welnonex.communication.pojos.Property;
import com.welnonex.communication.pojos.RingEntry;
import com.welnonex.communication.pojos.RingEntryContact;
import com.welnonex.library.R;
import com.welnonex.ring.RingsManager;
import com.welnonex.ui.activities.LorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AddToRingTest {

	private StubServer _server;
	private LorActivity _home;

	@Before
	public void startApp() throws Exception {
		_server = AppHost.startServer("stubs/seed.json");
		_home = (LorActivity) AppHost.launch();
		final ListView rings = (ListView) _home.findViewById(R.id.lor_list_view);
		assertTrue(AppHost.waitFor(() -> rings.getAdapter() != null && rings.getAdapter().getCount() == 3));
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	/** The titles of the ring's contacts as stored on the device. */
	static List<String> titles(int ringId) {
		List<String> titles = new ArrayList<String>();
		for (RingEntry entry : RingsManager.getInstance().getRing(ringId).ringInfo().ringentries) {
			for (RingEntryContact contact : entry.contacts) {
				titles.add(contact.title);
			}
		}
		return titles;
	}

	static RingEntryContact contact(int ringId, String title) {
		for (RingEntry entry : RingsManager.getInstance().getRing(ringId).ringInfo().ringentries) {
			for (RingEntryContact contact : entry.contacts) {
				if (title.equals(contact.title)) {
					return RingsManager.getInstance().getContact(contact.id);
				}
			}
		}
		return null;
	}

	/** Opened as the ring screen's add popup opens it, for the Family ring. */
	private AddContactActivity openAddContact() throws Exception {
		Intent intent = new Intent(_home, AddContactActivity.class).putExtra("add_contact_origin", "new")
				.putExtra("sharingStatus", 0).putExtra("ringID", 1);
		AddContactActivity screen = Robolectric.buildActivity(AddContactActivity.class, intent).setup().get();
		assertTrue(AppHost.waitFor(screen::isBoundToWelnonexService));
		return screen;
	}

	@Test
	public void newContactReachesTheServerAndTheRing() throws Exception {
		AddContactActivity screen = openAddContact();
		((EditText) screen.findViewById(R.id.add_contact_name)).setText("Yael Mizrahi");
		((EditText) screen.findViewById(R.id.add_contact_phone)).setText("+15550999");
		((EditText) screen.findViewById(R.id.add_contact_email)).setText("yael@example.com");
		screen.findViewById(R.id.add_contact_save).performClick();

		assertTrue(AppHost.waitFor(screen::isFinishing));
		assertTrue(AppHost.waitFor(() -> titles(1).contains("Yael Mizrahi")));
		List<String> values = new ArrayList<String>();
		for (Property property : contact(1, "Yael Mizrahi").properties) {
			values.add(property.type + " " + property.value);
		}
		assertEquals(2, values.size());
		assertTrue(values.contains("21013 +15550999"));
		assertTrue(values.contains("31020 yael@example.com"));
		assertEquals(5, titles(1).size());
	}
}
