/*
 * Exercises the group message screen, which lists a ring's contacts in expandable groups, lets
 * rows or whole groups be ticked, and on Next starts an SMS or mail intent, records a recents row
 * and finishes. open builds the intent as the ring screen would and waits until the contact list
 * shows a given name, and tick and next then act on that screen. The stub server and home screen
 * come from startApp before each test, and the server is stopped after it. The tall screen
 * qualifier gives the list room, since tick and the group loops search only rows that currently
 * have views.
 */
package com.welnonex.ui.activities.group_message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonex.AppHost;
import com.welnonex.library.R;
import com.welnonex.recents.RecentItem;
import com.welnonex.recents.RecentsManager;
import com.welnonex.ring.Ring;
import com.welnonex.ring.RingsManager;
import com.welnonex.ui.activities.LorActivity;
import com.welnonex.ui.activities.group_message.GroupMessageActivity.GroupMessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class GroupMessageActivityTest {

	private StubServer _server;
	private LorActivity _home;

	@Before
	public void startApp() throws Exception {
		_server = AppHost.startServer("stubs/seed.json");
		// The home activity is kept as a LorActivity because the tests read the recents manager of
		// its service.
		_home = (LorActivity) AppHost.launchHome();
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	/** Opened as the ring screen's group-message popup opens it, for the Family ring. */
	private GroupMessageActivity open(GroupMessageType type) throws Exception {
		// Ring 1 is the Family ring, and the wait is for Ruth Levi's row.
		return open(type, 1, "Ruth Levi");
	}

	private GroupMessageActivity open(GroupMessageType type, int ringId, String contact) throws Exception {
		// The ring's info travels both as its display title and as the object itself, and the type
		// extra picks text or mail.
		Ring ring = RingsManager.getInstance().getRing(ringId);
		Intent intent = new Intent(_home, GroupMessageActivity.class);
		intent.putExtra("selecte_group_message_type_key", type);
		intent.putExtra("ringName", ring.ringInfo().getTitleForUser());
		intent.putExtra("ring_extra_key", ring.ringInfo());
		GroupMessageActivity screen = Robolectric.buildActivity(GroupMessageActivity.class, intent).setup().get();
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.group_message_contacts_expandable_list_view);
		// Returns only once the named contact's row is shown, so callers never act on a list that
		// is still empty.
		assertTrue(AppHost.waitFor(() -> AppHost.texts(list).contains(contact)));
		return screen;
	}

	/**
	 * Scans only the list's current child views for the row whose title matches exactly, and
	 * clicks its item layout to toggle the pick. A name with no row view raises an AssertionError.
	 */
	private void tick(GroupMessageActivity screen, String title) {
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.group_message_contacts_expandable_list_view);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView rowTitle = (TextView) list.getChildAt(i).findViewById(R.id.group_message_contact_title);
			if (rowTitle != null && rowTitle.getText().toString().equals(title)) {
				list.getChildAt(i).findViewById(R.id.item_layout).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	private void next(GroupMessageActivity screen) {
		// Clicks whatever view in the window shows the Next label, and fails if none does.
		assertTrue(AppHost.clickText(screen.getWindow().getDecorView(), screen.getString(R.string.menu_next)));
	}

	@Test
	public void groupSmsToTwoPickedContactsRecordsARecentsRow() throws Exception {
		GroupMessageActivity screen = open(GroupMessageType.TEXT_MESSAGE);
		tick(screen, "Avi Levi");
		tick(screen, "Noa Levi");
		next(screen);

		// The two picked numbers are joined with "; " after the smsto scheme.
		assertEquals("smsto:+15550101; +15550102", shadowOf(screen).getNextStartedActivity().getDataString());
		assertTrue(screen.isFinishing());
		// Sending also finishes the screen and adds a recents row. The first row of the cursor is
		// expected to be this send: the names joined with "and", the ring's title, and the same
		// numbers.
		Cursor recents = _home.getWelnonexService().recentsManager().getCursor();
		recents.moveToFirst();
		RecentItem row = RecentsManager.dbCursorToRecentItem(recents);
		assertEquals(RecentItem.RecentEventType.GROUP_SMS, row.getType());
		assertEquals("Avi Levi and Noa Levi", row.getFirstLine());
		assertEquals("Family", row.getSecondLine());
		assertEquals("+15550101; +15550102", row.getCommunicationData());
		recents.close();
	}

	/** In the Work ring Gil Peretz's room is "none": he is one of the Other group. */
	@Test
	public void aGroupNamedNoneJoinsOther() throws Exception {
		// Ring 3 is Work. Waiting for Gil Peretz first proves the contacts loaded before the tab
		// switch.
		GroupMessageActivity screen = open(GroupMessageType.TEXT_MESSAGE, 3, "Gil Peretz");
		ViewGroup tabs = (ViewGroup) screen.findViewById(R.id.tab_container);
		assertTrue(AppHost.waitFor(() -> AppHost.texts(tabs).contains("By Room")));
		// The tab's position among the container's texts is used as its child index.
		tabs.getChildAt(AppHost.texts(tabs).indexOf("By Room")).performClick();
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.group_message_contacts_expandable_list_view);
		// By Room regroups the list with its groups collapsed, so Gil's row vanishing marks the
		// regrouping. Afterwards only the two headers remain, and Other, group 1, holds both Dana
		// Levi and Gil Peretz.
		assertTrue(AppHost.waitFor(() -> !AppHost.texts(list).contains("Gil Peretz")));
		assertEquals(List.of("Room 12", "Other"), AppHost.texts(list));
		list.expandGroup(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppHost.texts(list).containsAll(List.of("Dana Levi", "Gil Peretz")));
	}

	/** By role, the Parents group's tick picks the parents that have an e-mail: Dana, not Avi. */
	@Test
	public void groupMailWithCcToAGroup() throws Exception {
		GroupMessageActivity screen = open(GroupMessageType.EMAIL_MESSAGE);
		ViewGroup tabs = (ViewGroup) screen.findViewById(R.id.tab_container);
		// Tabs only appear once the data arrives, so the test waits for more than one. The loop
		// then clicks each child whose texts include By Role.
		assertTrue(AppHost.waitFor(() -> tabs.getChildCount() > 1));
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (AppHost.texts(tabs.getChildAt(i)).contains("By Role")) {
				tabs.getChildAt(i).performClick();
			}
		}
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.group_message_contacts_expandable_list_view);
		assertTrue(AppHost.waitFor(() -> AppHost.texts(list).contains("Parents")));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHost.texts(list.getChildAt(i)).contains("Parents")) {
				// Ticks the whole Parents group through the check box on its header.
				list.getChildAt(i).findViewById(R.id.group_message_group_check_box).performClick();
			}
		}
		screen.findViewById(R.id.email_to_layout).performClick();
		ListView fields = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.spinner_list_view);
		// The recipient field opens a dialog list, and its item 1 switches the field to Cc, as the
		// label check confirms.
		fields.performItemClick(fields.getChildAt(1), 1, 1);
		assertEquals("Cc:", ((TextView) screen.findViewById(R.id.email_to)).getText().toString());
		next(screen);

		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Only Dana goes to Cc, formatted as a quoted name plus an address in angle brackets, and
		// the To array is absent. The recents row names just her.
		assertArrayEquals(new String[] { "\"Dana Levi\"<dana@example.com>" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Cursor recents = _home.getWelnonexService().recentsManager().getCursor();
		recents.moveToFirst();
		assertEquals("Dana Levi", RecentsManager.dbCursorToRecentItem(recents).getFirstLine());
		recents.close();
	}

	@Test
	public void nothingPickedShowsTheErrorAndAPickThenGoesOut() throws Exception {
		GroupMessageActivity screen = open(GroupMessageType.TEXT_MESSAGE);
		// With nothing ticked, Next shows the toast, starts nothing and keeps the screen open.
		// After one tick, the intent carries a single number with no separator.
		next(screen);
		assertEquals(screen.getString(R.string.please_select_some_contacts), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());

		tick(screen, "Ruth Levi");
		next(screen);
		assertEquals("smsto:+15550103", shadowOf(screen).getNextStartedActivity().getDataString());
	}
}
