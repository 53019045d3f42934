/*
 * Tests the ring screen reached from the home screen's ring list. It covers grouping tabs, the
 * contact view, toolbar popups and menu entries, search, deleting the ring, where a popup opens,
 * and a group named "none". Before each test, startApp launches the seeded home screen and waits
 * for at least three rings. openFamily taps the first row and waits until the screen lists one
 * group of four contacts. groups renders a grouping as text, so a whole grouping can be compared
 * in one assertion.
 */
package com.welnonex.ui.activities.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonex.AppHost;
import com.welnonex.communication.pojos.RingIdentification;
import com.welnonex.library.R;
import com.welnonex.ring.RingsManager;
import com.welnonex.ui.activities.LorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RingScreenTest {

	private StubServer _server;
	private LorActivity _home;
	private ListView _rings;

	@Before
	public void startApp() throws Exception {
		_server = AppHost.startServer("stubs/seed.json");
		_home = (LorActivity) AppHost.launch();
		_rings = (ListView) _home.findViewById(R.id.lor_list_view);
		// At least three rings must be listed, because the tests tap rows 0 and 2.
		assertTrue(AppHost.waitFor(() -> _rings.getAdapter() != null && _rings.getAdapter().getCount() >= 3));
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	/** Taps the first ring (Family) on the home screen and starts the screen it opens. */
	private RingContactsActivity openFamily() throws Exception {
		// Row 0 is tapped, and the ring screen is built from the intent the tap recorded on the
		// home screen.
		_rings.performItemClick(_rings.getChildAt(0), 0, 0);
		RingContactsActivity ring = Robolectric.buildActivity(RingContactsActivity.class,
				shadowOf(_home).getNextStartedActivity()).setup().get();
		final ExpandableListAdapter contacts = list(ring).getExpandableListAdapter();
		// Loading is complete once the adapter shows a single group of four contacts.
		assertTrue(AppHost.waitFor(() -> contacts.getGroupCount() == 1 && contacts.getChildrenCount(0) == 4));
		return ring;
	}

	private static ExpandableListView list(Activity ring) {
		return (ExpandableListView) ring.findViewById(R.id.ring_contacts_expandable_list_view);
	}

	/** Each group as "name: first contact, second contact...". */
	private static List<String> groups(ExpandableListAdapter adapter) {
		List<String> groups = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			StringBuilder group = new StringBuilder(adapter.getGroup(i) + ":");
			for (int j = 0; j < adapter.getChildrenCount(i); j++) {
				// Children are cast to RingEntryContact, so an adapter holding any other child
				// type would throw ClassCastException here.
				group.append(" ").append(((com.welnonex.communication.pojos.RingEntryContact) adapter.getChild(i, j)).title);
			}
			groups.add(group.toString());
		}
		return groups;
	}

	@Test
	public void contactsAreListedGroupedByCategoryAndOpened() throws Exception {
		RingContactsActivity ring = openFamily();
		assertEquals(List.of("All: Avi Levi Dana Levi Noa Levi Ruth Levi"), groups(list(ring).getExpandableListAdapter()));
		// the group message tip's arrow stands over the Message button
		View arrowSlot = (View) ring.findViewById(R.id.tip_arrow_3).getParent();
		// getLeft is measured within each view's own parent, so this compares positions inside two
		// parents, not on screen.
		assertEquals(ring.findViewById(R.id.group_message_image).getLeft(), arrowSlot.getLeft());

		final ViewGroup tabs = (ViewGroup) ring.findViewById(R.id.tab_container);
		assertTrue(AppHost.waitFor(() -> tabs.getChildCount() == 3));
		assertEquals(List.of("All", "By Role", "By Class"), AppHost.texts(tabs));
		// Tab 1 groups by role into three groups, with the contact who has no role under Other.
		tabs.getChildAt(1).performClick();
		assertTrue(AppHost.waitFor(() -> list(ring).getExpandableListAdapter().getGroupCount() == 3));
		assertEquals(List.of("Parents: Avi Levi Dana Levi", "Kids: Noa Levi", "Other: Ruth Levi"), groups(list(ring).getExpandableListAdapter()));
		tabs.getChildAt(2).performClick();
		// The whole grouping is waited for, because the first condition that holds after the click
		// must already be the class grouping.
		assertTrue(AppHost.waitFor(() -> groups(list(ring).getExpandableListAdapter())
				.equals(List.of("3B: Noa Levi", "Other: Avi Levi Dana Levi Ruth Levi"))));

		list(ring).expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		// With group 0 expanded, flat position 1 is that group's first child, the only 3B contact.
		// Position 0 would be the group header.
		list(ring).performItemClick(null, 1, 0);
		Intent open = shadowOf(ring).getNextStartedActivity();
		assertEquals(ViewContactActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Noa Levi", open.getStringExtra("contact_name_key"));
		// Her subtitle and her role each show once.
		ViewContactActivity contact = Robolectric.buildActivity(ViewContactActivity.class, open).setup().get();
		final TextView role = (TextView) contact.findViewById(R.id.contact_role_text_view);
		// The role is waited for. Once it shows, the subtitle is read without waiting.
		assertTrue(AppHost.waitFor(() -> role.getText().toString().equals("Kid")));
		assertEquals("3B", ((TextView) contact.findViewById(R.id.contact_subtitle_text_view)).getText().toString());
	}

	/** Taps the toolbar button, then the popup's entry, and gives the screen it starts. */
	private static String openFromPopup(RingContactsActivity ring, int button, int entry) {
		ring.findViewById(button).performClick();
		// Uses the most recent popup the application shadow recorded, so each call must open its
		// own popup before clicking an entry in it.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
		return shadowOf(ring).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theToolbarAndMenuOpenTheRingsOtherScreens() throws Exception {
		RingContactsActivity ring = openFamily();
		assertEquals("com.welnonex.ui.activities.group_message.GroupMessageActivity",
				openFromPopup(ring, R.id.group_message_image, R.id.text_message_layout));
		assertEquals("com.welnonex.ui.activities.contacts.AddContactActivity",
				openFromPopup(ring, R.id.add_contact_image, R.id.add_new_contact_layout));
		assertEquals("com.welnonex.ui.activities.contacts.AddFromAddressBookActivity",
				openFromPopup(ring, R.id.add_contact_image, R.id.add_contact_from_ab_layout));
		assertEquals("com.welnonex.ui.components.RingSelectorActivity",
				openFromPopup(ring, R.id.add_contact_image, R.id.add_contact_from_other_ring));
		// The share button opens a dialog rather than a popup. The looper is idled first so that
		// the dialog is shown.
		ring.findViewById(R.id.share_ring_image).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(ring.getString(R.string.swl_by_text)));
		// Menu items are clicked by numeric id: 3 opens ring settings here, 2 opens search and 13
		// deletes in the tests below.
		shadowOf(ring).clickMenuItem(3);
		assertEquals("com.welnonex.ui.activities.settings.RingSettingsTabActivity",
				shadowOf(ring).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchInTheRingListsItFirst() throws Exception {
		RingContactsActivity ring = openFamily();
		shadowOf(ring).clickMenuItem(2);
		Intent search = shadowOf(ring).getNextStartedActivity();
		// The search screen gets the searched ring's id, 1 for Family.
		assertEquals(1, search.getIntExtra("ringID", 0));
		SearchContactActivity screen = Robolectric.buildActivity(SearchContactActivity.class, search).setup().get();
		((EditText) screen.getSupportActionBar().getCustomView().findViewById(R.id.search_text)).setText("dana");
		// Moves the main looper's clock on by 300 ms, so work scheduled by the typed text within
		// that time runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		final ExpandableListAdapter found = ((ExpandableListView) screen.findViewById(R.id.search_contacts_expandable_list_view))
				.getExpandableListAdapter();
		// At least three groups, one for each ring holding a match, before their order is checked.
		assertTrue(AppHost.waitFor(() -> found.getGroupCount() >= 3));
		// Found in every ring, the searched ring comes first and the others by title.
		assertEquals("Family", ((RingIdentification) found.getGroup(0)).title);
		assertEquals("Noa's soccer", ((RingIdentification) found.getGroup(1)).title);
		assertEquals("Work", ((RingIdentification) found.getGroup(2)).title);
	}

	@Test
	public void deletingTheRingRemovesItOnTheServerAndHere() throws Exception {
		RingContactsActivity ring = openFamily();
		shadowOf(ring).clickMenuItem(13);
		// Presses the confirmation dialog's right button, after which the screen must finish and
		// ring 1 must be gone locally.
		ShadowDialog.getLatestDialog().findViewById(R.id.right_button_image_view).performClick();
		assertTrue(AppHost.waitFor(() -> ring.isFinishing()));
		assertNull(RingsManager.getInstance().getRing(1));
		assertTrue(AppHost.waitFor(() -> !AppHost.texts(_rings).contains("Family")));

		// The next list of rings from the server does not bring it back.
		_home.getWelnonexService().sendGetLORRequest();
		// The fixed sleep and the wait for Work give the fresh list time to be shown before
		// Family's absence is checked.
		Thread.sleep(500);
		assertTrue(AppHost.waitFor(() -> AppHost.texts(_rings).contains("Work")));
		assertTrue(!AppHost.texts(_rings).contains("Family"));
	}

	@Test
	public void thePopupOpensOverItsButton() throws Exception {
		RingContactsActivity ring = openFamily();
		View button = ring.findViewById(R.id.group_message_image);
		button.performClick();
		int[] at = new int[2];
		button.getLocationOnScreen(at);
		// The popup window's x layout param is its left edge. It must fall from the button's left
		// edge up to, but not including, its right edge.
		int x = ((WindowManager.LayoutParams) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().getRootView().getLayoutParams()).x;
		assertTrue(x + " outside " + at[0] + "+" + button.getWidth(), x >= at[0] && x < at[0] + button.getWidth());
	}

	/** Gil Peretz's room is "none": he is in the Other group, and Room 12 keeps its own contact. */
	@Test
	public void aGroupNamedNoneJoinsOther() throws Exception {
		// Row 2 is the third ring. Its By Room tab is found by label rather than by a fixed
		// position.
		_rings.performItemClick(_rings.getChildAt(2), 2, 0);
		RingContactsActivity ring = Robolectric.buildActivity(RingContactsActivity.class,
				shadowOf(_home).getNextStartedActivity()).setup().get();
		final ViewGroup tabs = (ViewGroup) ring.findViewById(R.id.tab_container);
		assertTrue(AppHost.waitFor(() -> AppHost.texts(tabs).contains("By Room")));
		tabs.getChildAt(AppHost.texts(tabs).indexOf("By Room")).performClick();
		// Two groups are waited for before the whole grouping is compared in order, with Other
		// last.
		assertTrue(AppHost.waitFor(() -> list(ring).getExpandableListAdapter().getGroupCount() == 2));
		assertEquals(List.of("Room 12: Sara Biton", "Other: Dana Levi Gil Peretz"), groups(list(ring).getExpandableListAdapter()));
	}
}
