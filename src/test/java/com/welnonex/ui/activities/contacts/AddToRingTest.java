/*
 * Tests the ways contacts are added to a ring, and the contacts selector those ways share. Before
 * each test, startApp starts the seeded server and the home screen and waits until ring 3 is
 * loaded; after each test, stopServer stops the server. Screens are built from intents through
 * start, which waits until they are bound to the service. pickRing goes through the ring selector
 * to the contacts selector, and openSelector waits for the selector's list to fill. Results are
 * read back either through contacts, which lists a ring's stored contacts with their properties,
 * or through the selector's result intent.
 */
package com.welnonex.ui.activities.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonex.AppHost;
import com.welnonex.communication.pojos.Property;
import com.welnonex.communication.pojos.RingEntry;
import com.welnonex.communication.pojos.RingEntryContact;
import com.welnonex.db.OfflineDataManager;
import com.welnonex.library.R;
import com.welnonex.ring.RingsManager;
import com.welnonex.ui.activities.LorActivity;
import com.welnonex.ui.adapters.ContactSelectableChecker;
import com.welnonex.ui.adapters.RingContactsSelectorAdapter;
import com.welnonex.ui.components.AddFromOtherRingsCustomization;
import com.welnonex.ui.components.RingContactsSelectorActivity;
import com.welnonex.ui.components.RingSelectorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubdevice.DeviceContacts;
import stubserver.StubServer;

/** Adding contacts to the Family ring (1) as the ring screen's add popup starts each way. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AddToRingTest {

	private StubServer _server;
	private LorActivity _home;
	/**
	 * Set by pickRing, and needed afterwards to hand the contacts selector's result back to the
	 * ring selector.
	 */
	private RingSelectorActivity _rings;

	@Before
	public void startApp() throws Exception {
		_server = AppHost.startServer("stubs/seed.json");
		_home = (LorActivity) AppHost.launch();
		// Ring 3 being present is taken as the sign that the seeded rings have been stored, before
		// any test opens a screen.
		assertTrue(AppHost.waitFor(() -> RingsManager.getInstance().getRing(3) != null));
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	/** "title: type value, ..." of each of the ring's contacts as stored on the device. */
	static List<String> contacts(int ringId) {
		List<String> contacts = new ArrayList<String>();
		// Walks the ring's entries in order and looks up each contact's stored properties by id,
		// so the lines follow the ring's own order. A ring that getRing returns null for, as after
		// a delete, throws NullPointerException here.
		for (RingEntry entry : RingsManager.getInstance().getRing(ringId).ringInfo().ringentries) {
			for (RingEntryContact contact : entry.contacts) {
				StringBuilder line = new StringBuilder(contact.title + ":");
				for (Property property : RingsManager.getInstance().getContact(contact.id).properties) {
					line.append(" " + property.type + " " + property.value);
				}
				contacts.add(line.toString());
			}
		}
		return contacts;
	}

	private <T extends Activity> T start(Class<T> screenClass, Intent intent) throws Exception {
		T screen = Robolectric.buildActivity(screenClass, intent).setup().get();
		// The cast assumes every screen started this way is a BaseSherlockActivity. Tests act on
		// the screen only after it reports the binding.
		assertTrue(AppHost.waitFor(() -> ((com.welnonex.ui.infrastructure.BaseSherlockActivity) screen).isBoundToWelnonexService()));
		return screen;
	}

	/** The contacts selector for a ring of the list, opened from the ring selector as the add popup starts it. */
	private RingContactsSelectorActivity pickRing(String title) throws Exception {
		// Ring 1 is the target. The prompts and the button label come from resources, and the
		// customization object is passed as a serializable extra.
		Intent intent = new Intent(_home, RingSelectorActivity.class).putExtra("ring_id_extra_key", 1)
				.putExtra("ring_selector_prompt_key", _home.getString(R.string.add_from_other_rings_ring_selection_title))
				.putExtra("contact_selector_prompt_key", _home.getString(R.string.add_from_other_rings_contact_selection_title))
				.putExtra("contact_selector_button_key", _home.getString(R.string.add_from_other_rings_contact_selection_button))
				.putExtra("sharingStatus", 0).putExtra("selector_customizer", new AddFromOtherRingsCustomization(1, 0));
		_rings = start(RingSelectorActivity.class, intent);
		ListView list = (ListView) _rings.findViewById(R.id.lor_list_view);
		// Exactly the other two rings must be offered, and the target ring is not among them.
		assertTrue(AppHost.waitFor(() -> AppHost.texts(list).equals(Arrays.asList("Noa's soccer", "Work"))));
		int row = AppHost.texts(list).indexOf(title);
		// The index is used as both position and id. For an unknown title indexOf gives -1, and
		// getChildAt then returns null.
		list.performItemClick(list.getChildAt(row), row, row);
		// The ring selector starts the contacts selector for a result. Peeking leaves that record
		// in place, so the test can later consume it and deliver the result against it.
		return openSelector(shadowOf(_rings).peekNextStartedActivityForResult().intent);
	}

	private RingContactsSelectorActivity openSelector(Intent intent) throws Exception {
		RingContactsSelectorActivity screen = start(RingContactsSelectorActivity.class, intent);
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.group_message_contacts_expandable_list_view);
		// A seeded contact's name appearing in the list is taken as the sign that the selector has
		// loaded.
		assertTrue(AppHost.waitFor(() -> AppHost.texts(list).contains("Tom Cohen")));
		return screen;
	}

	private static View row(Activity screen, String title) {
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.group_message_contacts_expandable_list_view);
		// Only laid-out children are searched, so a contact in a collapsed group or off screen is
		// not found and the AssertionError is thrown.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView rowTitle = (TextView) list.getChildAt(i).findViewById(R.id.group_message_contact_title);
			if (rowTitle != null && rowTitle.getText().toString().equals(title)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	@Test
	public void twoContactsOfAnotherRingReachTheServerAndTheRing() throws Exception {
		RingContactsSelectorActivity screen = pickRing("Noa's soccer");
		row(screen, "Tom Cohen").findViewById(R.id.item_layout).performClick();
		row(screen, "Eli Shapiro").findViewById(R.id.item_layout).performClick();
		// The assertion fails if clickText reports that it clicked nothing with the button's
		// label.
		assertTrue(AppHost.clickText(screen.getWindow().getDecorView(), screen.getString(R.string.add_from_other_rings_contact_selection_button)));

		assertTrue(AppHost.waitFor(screen::isFinishing));
		// Robolectric does not pass results between activities by itself, so the selector's result
		// code and intent are delivered to the ring selector by hand. They go against the request
		// it recorded, which this call consumes.
		shadowOf(_rings).receiveResult(shadowOf(_rings).getNextStartedActivityForResult().intent,
				shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertTrue(_rings.isFinishing());
		// Six lines: the four contacts the Family ring is opened with elsewhere, plus the two
		// ticked here.
		assertTrue(AppHost.waitFor(() -> contacts(1).size() == 6));
		assertTrue(contacts(1).containsAll(Arrays.asList("Tom Cohen: 21013 +15550200 31020 coach.tom@example.com",
				"Eli Shapiro: 21013 +15550203 60030 U10 Lions")));
	}

	@Test
	public void nothingTickedShowsTheError() throws Exception {
		RingContactsSelectorActivity screen = pickRing("Noa's soccer");
		assertTrue(AppHost.clickText(screen.getWindow().getDecorView(), screen.getString(R.string.add_from_other_rings_contact_selection_button)));

		// With nothing ticked, the button shows the error toast and the selector must stay open.
		assertEquals(screen.getString(R.string.please_select_some_contacts), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	/** Contacts who have the app's ring may not be picked. */
	static class NoRingHolders implements ContactSelectableChecker {
		public boolean isSelectable(RingEntryContact rec) {
			// A contact whose entry reports hasRing is not selectable. The tests below expect its
			// checkbox hidden and the contact skipped by both select-all and a group tick.
			return !rec.hasRing();
		}
	}

	@Test
	public void selectAllTicksOnlyTheContactsTheCheckerAllows() throws Exception {
		Intent intent = new Intent(_home, RingContactsSelectorActivity.class).putExtra("ring_id_extra_key", 2)
				.putExtra("selectable_checker", new NoRingHolders());
		RingContactsSelectorActivity screen = openSelector(intent);
		// INVISIBLE rather than GONE, so the hidden checkbox still keeps its space in the row.
		assertEquals(View.INVISIBLE, row(screen, "Dana Levi").findViewById(R.id.group_message_contact_check_box).getVisibility());
		screen.findViewById(R.id.group_message_select_all_container).performClick();

		// Select-all ticks only the six contacts of ring 2 that pass the checker, and the select
		// control then switches to offering select none.
		assertEquals("6 contacts selected", ((TextView) screen.findViewById(R.id.contacts)).getText().toString());
		assertEquals(screen.getString(R.string.select_none), ((TextView) screen.findViewById(R.id.select)).getText().toString());
		assertTrue(AppHost.clickText(screen.getWindow().getDecorView(), "Done"));
		int[] picked = shadowOf(screen).getResultIntent().getIntArrayExtra("contact_selector_selected_contacts_key");
		Arrays.sort(picked);
		// Sorted first, because the order of the ids in the result is not part of what is checked.
		assertArrayEquals(new int[] { 2001, 2002, 2004, 2005, 2006, 2007 }, picked);
	}

	/** The tab of the selector's group-by strip that shows the label, clicked. */
	private static void tab(Activity screen, String label) throws Exception {
		ViewGroup tabs = (ViewGroup) screen.findViewById(R.id.tab_container);
		assertTrue(AppHost.waitFor(() -> AppHost.texts(tabs).contains(label)));
		tabs.getChildAt(AppHost.texts(tabs).indexOf(label)).performClick();
		// Idling the main looper runs the work the tab click posted, so the regrouped list is laid
		// out before it is searched.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the group's checkbox, not its row. Like row, it only finds groups that are currently
	 * laid out.
	 */
	private static View groupBox(Activity screen, String name) {
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.group_message_contacts_expandable_list_view);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView groupName = (TextView) list.getChildAt(i).findViewById(R.id.group_message_group_name_text_view);
			if (groupName != null && groupName.getText().toString().equals(name)) {
				return list.getChildAt(i).findViewById(R.id.group_message_group_check_box);
			}
		}
		throw new AssertionError("no group " + name);
	}

	private static int[] done(RingContactsSelectorActivity screen) {
		assertTrue(AppHost.clickText(screen.getWindow().getDecorView(), "Done"));
		// Reads the ids the selector put in its result intent, sorted in place so callers can
		// compare them with a fixed ordered array.
		int[] picked = shadowOf(screen).getResultIntent().getIntArrayExtra("contact_selector_selected_contacts_key");
		Arrays.sort(picked);
		return picked;
	}

	@Test
	public void aGroupTickTicksOnlyTheContactsTheCheckerAllows() throws Exception {
		Intent intent = new Intent(_home, RingContactsSelectorActivity.class).putExtra("ring_id_extra_key", 2)
				.putExtra("selectable_checker", new NoRingHolders());
		RingContactsSelectorActivity screen = openSelector(intent);
		tab(screen, "By Role");
		groupBox(screen, "Parents").performClick();

		assertEquals("2 contacts selected", ((TextView) screen.findViewById(R.id.contacts)).getText().toString());
		// Ticking the group selects only those of its contacts that the checker allows, two here.
		assertArrayEquals(new int[] { 2005, 2007 }, done(screen));
	}

	/** Contacts handed to the list after it first loaded can be ticked; an empty group's box and an untitled contact break nothing. */
	@Test
	public void laterContactsEmptyGroupsAndUntitledContactsCanBeTicked() throws Exception {
		RingContactsSelectorActivity screen = openSelector(new Intent(_home, RingContactsSelectorActivity.class).putExtra("ring_id_extra_key", 2));
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.group_message_contacts_expandable_list_view);
		// The untitled contact is given only an id, to check that rows and the count cope with a
		// contact that has no title set.
		RingEntryContact untitled = new RingEntryContact(), zoe = new RingEntryContact();
		untitled.id = 2998;
		zoe.id = 2999;
		zoe.title = "Zoe Adler";
		RingContactsSelectorAdapter adapter = (RingContactsSelectorAdapter) list.getExpandableListAdapter();
		// Swaps in two groups after the list first loaded, the second with no contacts.
		// notifyDataSetChanged and the looper idle then lay out the new rows.
		adapter.setAdapterData(new ArrayList<String>(Arrays.asList("Newcomers", "Empty")),
				new ArrayList<ArrayList<RingEntryContact>>(Arrays.asList(new ArrayList<RingEntryContact>(Arrays.asList(untitled, zoe)),
						new ArrayList<RingEntryContact>())));
		adapter.notifyDataSetChanged();
		// Only the first group is expanded. The empty group's header is still a laid-out child,
		// which groupBox can find.
		list.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();

		row(screen, "Zoe Adler").findViewById(R.id.group_message_contact_check_box).performClick();
		groupBox(screen, "Empty").performClick();
		// One contact ticked: the empty group's tick adds nobody, so the singular count string is
		// shown.
		assertEquals(screen.getString(R.string.selected_contacts_count_one), ((TextView) screen.findViewById(R.id.contacts)).getText().toString());
		assertArrayEquals(new int[] { 2999 }, done(screen));
	}

	/** Omer's team is named "none": he joins the contacts with no team under Other. */
	@Test
	public void aTeamNamedNoneJoinsOther() throws Exception {
		// Writes straight to the app's database before the selector opens, so the selector reads
		// the changed team.
		OfflineDataManager db = new OfflineDataManager(RuntimeEnvironment.getApplication());
		db.open();
		assertTrue(db.getCategoriesDataManager().updateCategory(2, 60030, "U12 Tigers", 2006, "none"));
		db.close();
		RingContactsSelectorActivity screen = openSelector(new Intent(_home, RingContactsSelectorActivity.class).putExtra("ring_id_extra_key", 2));
		tab(screen, "By Team");

		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.group_message_contacts_expandable_list_view);
		// Two groups: the remaining team and Other. No group is made for the "none" value.
		assertEquals(Arrays.asList("U10 Lions", "Other"), AppHost.texts(list));
		// Other is expanded so that its contacts become child rows that texts can see.
		list.expandGroup(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppHost.texts(list).contains("Omer Katz"));
	}

	@Test
	public void newContactReachesTheServerAndTheRing() throws Exception {
		Intent intent = new Intent(_home, AddContactActivity.class).putExtra("add_contact_origin", "new")
				.putExtra("sharingStatus", 0).putExtra("ringID", 1);
		AddContactActivity screen = start(AddContactActivity.class, intent);
		((EditText) screen.findViewById(R.id.add_contact_name)).setText("Yael Mizrahi");
		((EditText) screen.findViewById(R.id.add_contact_phone)).setText("+15550999");
		((EditText) screen.findViewById(R.id.add_contact_email)).setText("yael@example.com");
		screen.findViewById(R.id.add_contact_save).performClick();

		assertTrue(AppHost.waitFor(screen::isFinishing));
		// The new contact's phone and email appear as two type and value pairs after the title.
		assertTrue(AppHost.waitFor(() -> contacts(1).contains("Yael Mizrahi: 21013 +15550999 31020 yael@example.com")));
	}

	@Test
	public void addressBookContactReachesTheServerAndTheRing() throws Exception {
		// Two address-book contacts are added. The second has no email, so its stored line carries
		// only a phone property.
		DeviceContacts.add("Adam Green", new String[] { "+15550400" }, new String[] { "adam@example.com" });
		DeviceContacts.add("Danny Rose", new String[] { "+15550403" }, new String[0]);
		Intent intent = new Intent(_home, AddFromAddressBookActivity.class).putExtra("sharingStatus", 0).putExtra("ringID", 1);
		AddFromAddressBookActivity screen = start(AddFromAddressBookActivity.class, intent);
		ListView list = (ListView) screen.findViewById(R.id.contacts_list_view);
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 2));
		// Position 1 picks the contact that the line below expects: the one with only a phone.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(AppHost.clickText(screen.getWindow().getDecorView(), screen.getString(R.string.menu_next)));

		assertTrue(AppHost.waitFor(screen::isFinishing));
		assertTrue(AppHost.waitFor(() -> contacts(1).contains("Danny Rose: 21013 +15550403")));
		// Five lines: the ring's four plus the one picked. The other address-book contact is not
		// added.
		assertEquals(5, contacts(1).size());
	}
}
