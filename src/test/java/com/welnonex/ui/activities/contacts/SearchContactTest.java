/*
 * Drives the contact search screen end to end against a stub server seeded from a JSON file. The
 * home screen's search menu item starts the search activity, typed text filters the results
 * grouped by ring, and a tapped result opens the contact screen. Each test gets a fresh server and
 * home screen from startApp, and stopServer shuts that server down afterwards.
 */
package com.welnonex.ui.activities.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.welnonex.AppHost;
import com.welnonex.communication.pojos.RingIdentification;
import com.welnonex.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchContactTest {

	private StubServer _server;
	private Activity _home;

	@Before
	public void startApp() throws Exception {
		_server = AppHost.startServer("stubs/seed.json");
		_home = AppHost.launchHome();
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	/** The rings found, each as "title:count". */
	private static List<String> found(ExpandableListAdapter results) {
		List<String> rings = new ArrayList<String>();
		// Group i is expected to be a RingIdentification, and its child count is the number of
		// matching contacts, so a ring with two hits reads "Noa's soccer:2".
		for (int i = 0; i < results.getGroupCount(); i++) {
			rings.add(((RingIdentification) results.getGroup(i)).title + ":" + results.getChildrenCount(i));
		}
		return rings;
	}

	/**
	 * Sets the search field held in the action bar's custom view. It then advances the main
	 * looper's clock by 300 ms, so that work the text change posted with a delay of up to that
	 * long has run before the caller checks the results.
	 */
	private static void type(SearchContactActivity search, String text) {
		((EditText) search.getSupportActionBar().getCustomView().findViewById(R.id.search_text)).setText(text);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void searchAcrossRingsFindsByPartOfANameAndOpensTheContact() throws Exception {
		shadowOf(_home).clickMenuItem(R.id.menu_search);
		SearchContactActivity search = Robolectric.buildActivity(SearchContactActivity.class,
				shadowOf(_home).getNextStartedActivity()).setup().get();
		final ExpandableListView list = (ExpandableListView) search.findViewById(R.id.search_contacts_expandable_list_view);
		// An empty term lists every contact of every ring.
		assertTrue(AppHost.waitFor(() -> list.getExpandableListAdapter().getGroupCount() >= 3));
		assertTrue(found(list.getExpandableListAdapter()).containsAll(List.of("Family:4", "Noa's soccer:7", "Work:3")));

		type(search, "LEV");
		// The check uses equals rather than containsAll, so an extra, missing or reordered ring
		// fails it. Family keeps all four contacts, the other rings shrink, and Yoga class now
		// appears.
		assertTrue(AppHost.waitFor(() -> found(list.getExpandableListAdapter())
				.equals(List.of("Family:4", "Noa's soccer:2", "Work:1", "Yoga class:1"))));

		// Only group 1 gets expanded, so the flat positions run 0 Family, 1 Noa's soccer, 2 Dana,
		// 3 Noa, and position 3 below is Noa's row. Idling the main looper lets the expansion take
		// effect before the click.
		list.expandGroup(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The soccer ring's results are ordered by title: Dana, then Noa.
		list.performItemClick(null, 3, list.getExpandableListAdapter().getChildId(1, 1));
		// The started intent carries the opening screen's tag and the contact's name, which the
		// contact screen then loads.
		Intent open = shadowOf(search).getNextStartedActivity();
		assertEquals("searchlor", open.getStringExtra("opened_from"));
		assertEquals("Noa Levi", open.getStringExtra("contact_name_key"));
		Activity contact = Robolectric.buildActivity(ViewContactActivity.class, open).setup().get();
		assertTrue(AppHost.waitFor(() -> AppHost.texts(contact.getWindow().getDecorView()).contains("+15550102")));
		// The wait above ensures the properties list has filled before its texts are compared as
		// label, value pairs.
		List<String> texts = AppHost.texts(contact.findViewById(R.id.contact_properties_list_view));
		assertEquals(List.of("Mobile", "+15550102", "Team", "U10 Lions"), texts);
	}
}
