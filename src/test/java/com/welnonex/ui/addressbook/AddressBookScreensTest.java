/*
 * Tests the address-book screens reached from the home screen's menu, over three device contacts:
 * one with a phone and an email, one with only an email, one with only a phone. Before each test,
 * the server is started with no seed file and the contacts are added before the home screen
 * launches. After each test, the server is stopped. contactsOf clicks a menu item, builds the
 * screen from the intent it starts, and waits until the contact list holds the expected number of
 * rows.
 */
package com.welnonex.ui.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonex.AppHost;
import com.welnonex.library.R;
import com.welnonex.ui.activities.LorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import stubdevice.DeviceContacts;
import stubserver.StubServer;

/** The address-book screens, opened from the home screen's menu over the stand-in address book. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookScreensTest {

	private StubServer _server;
	private LorActivity _home;
	/**
	 * Row id of the phone-only contact, used to check the URI of the contact card that search
	 * opens.
	 */
	private long _dannyId;

	@Before
	public void startApp() throws Exception {
		_server = AppHost.startServer(null);
		DeviceContacts.add("Adam Green", new String[] { "+15550400" }, new String[] { "adam@example.com" });
		DeviceContacts.add("Carmel Dagan", new String[0], new String[] { "carmel@example.com" });
		_dannyId = DeviceContacts.add("Danny Rose", new String[] { "+15550403" }, new String[0]);
		_home = (LorActivity) AppHost.launch();
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	private ListView contactsOf(int menuItem, Class<? extends android.app.Activity> screenClass, int rows) throws Exception {
		shadowOf(_home).clickMenuItem(menuItem);
		Intent intent = shadowOf(_home).getNextStartedActivity();
		android.app.Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.contacts_list_view);
		// The list fills asynchronously, so its count is polled; callers cast the list's context
		// back to the screen.
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == rows));
		return list;
	}

	@Test
	public void pickedPhoneNumbersGoToTheSmsApp() throws Exception {
		// Only two of the three contacts have a phone number, and the SMS screen is expected to
		// list two rows.
		ListView list = contactsOf(R.id.menu_ab_group_sms, ABGroupMessageActivity.class, 2);
		ABGroupMessageActivity screen = (ABGroupMessageActivity) list.getContext();
		assertTrue(AppHost.texts(list).containsAll(Arrays.asList("Adam Green", "Mobile: +15550400", "Danny Rose")));
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The two item clicks tick both rows, so the counter reads 2.
		assertEquals("2 contacts selected", ((TextView) screen.findViewById(R.id.selected_contacts)).getText().toString());

		assertTrue(AppHost.clickText(screen.getWindow().getDecorView(), screen.getString(R.string.menu_next)));
		Intent sms = shadowOf(screen).getNextStartedActivity();
		assertEquals("smsto", sms.getData().getScheme());
		// The numbers are split on "; " and compared as sets, so their order in the smsto URI does
		// not matter.
		assertEquals(new HashSet<String>(Arrays.asList("+15550400", "+15550403")),
				new HashSet<String>(Arrays.asList(sms.getData().getSchemeSpecificPart().split("; "))));
	}

	@Test
	public void searchFindsByPartOfANameAndOpensTheContact() throws Exception {
		ListView list = contactsOf(R.id.menu_ab_search, ABSearchActivity.class, 3);
		ABSearchActivity screen = (ABSearchActivity) list.getContext();
		((EditText) screen.findViewById(R.id.search_text)).setText("an");
		// The query matches inside two of the three names, and the rows are checked in order.
		assertTrue(AppHost.waitFor(() -> AppHost.texts(list).equals(Arrays.asList("Carmel Dagan", "Danny Rose"))));

		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent card = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, card.getAction());
		// The card URI is the contacts content URI followed by the row id returned when that
		// contact was added.
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + _dannyId, card.getDataString());
	}
}
