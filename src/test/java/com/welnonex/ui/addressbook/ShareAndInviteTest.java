/*
 * Tests sharing a ring's link by SMS and inviting friends by email, each to a single device
 * contact that has both a phone and an email. Each test checks the intent handed to the other app
 * and the invitations the stub server recorded. startApp seeds the server, adds the contact,
 * launches the home screen and waits until ring 3 is known. pickAndSend ticks the one contact,
 * presses Next and returns the intent the screen starts.
 */
package com.welnonex.ui.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.welnonex.AppHost;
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

import java.util.List;

import stubdevice.DeviceContacts;
import stubserver.StubServer;

/** Sharing a ring's link and inviting friends, to a contact of the stand-in address book. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndInviteTest {

	private StubServer _server;
	private LorActivity _home;

	@Before
	public void startApp() throws Exception {
		_server = AppHost.startServer("stubs/seed.json");
		DeviceContacts.add("Danny Rose", new String[] { "+15550403" }, new String[] { "danny@example.com" });
		_home = (LorActivity) AppHost.launch();
		// Polling for ring 3 waits until the seeded rings have loaded, so the share test's lookup
		// of ring 1 finds it.
		assertTrue(AppHost.waitFor(() -> RingsManager.getInstance().getRing(3) != null));
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	/** Ticks the only contact of the screen's list and presses Next; returns what the screen starts. */
	private Intent pickAndSend(ABGroupMessageActivity screen) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.contacts_list_view);
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 1));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(AppHost.clickText(screen.getWindow().getDecorView(), screen.getString(R.string.menu_next)));
		// The next activity can start after the click returns, so peekNextStartedActivity, which
		// leaves the intent in place, is polled before getNextStartedActivity takes it.
		assertTrue(AppHost.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null));
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void shareBySmsMakesTheRingsLinkAndSendsIt() throws Exception {
		// share opens a dialog of choices; the test takes the first row and then expects an smsto
		// intent.
		ShareWithLinkFromAddressBookActivity.share(_home, 1, "sharebutton", null);
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.spinner_list_view);
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		ShareWithLinkFromAddressBookActivity screen = Robolectric.buildActivity(ShareWithLinkFromAddressBookActivity.class,
				shadowOf(_home).getNextStartedActivity()).setup().get();
		Intent sms = pickAndSend(screen);

		// The link is read after the send, once the share flow has filled it in.
		String link = RingsManager.getInstance().getRing(1).ringInfo().sharelink;
		assertNotNull(link);
		// The prefix shows the link was made by the stub server on its own port.
		assertTrue(link.startsWith("http://127.0.0.1:" + _server.port() + "/r/"));
		assertEquals("smsto:+15550403", sms.getDataString());
		// The SMS body is the app's template filled with the ring's title and the new link.
		assertEquals(String.format(screen.getString(R.string.swl_text_sms), "Family", link), sms.getStringExtra("sms_body"));
		assertTrue(screen.isFinishing());
		List<JsonNode> invitations = _server.invitations();
		// Two invitations are recorded: the first lists the contact, the second carries the ring
		// id 1.
		assertEquals(2, invitations.size());
		// Emails are null here because only the contact's phone was sent by SMS.
		assertEquals("{\"name\":\"Danny Rose\",\"emails\":null,\"phones\":[\"+15550403\"]}", invitations.get(0).get("others").get(0).toString());
		assertEquals(1, invitations.get(1).get("ringid").asInt());
	}

	@Test
	public void inviteByEmailReachesTheServerAndTheMailApp() throws Exception {
		shadowOf(_home).clickMenuItem(R.id.menu_invite_friends_email);
		InviteFromAddressBookActivity screen = Robolectric.buildActivity(InviteFromAddressBookActivity.class,
				shadowOf(_home).getNextStartedActivity()).setup().get();
		Intent mail = pickAndSend(screen);

		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(screen.getString(R.string.invite_friends_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("\"Danny Rose\"<danny@example.com>", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The invitation can reach the server after the mail intent is started, so its count is
		// polled.
		assertTrue(AppHost.waitFor(() -> _server.invitations().size() == 1));
		JsonNode invitation = _server.invitations().get(0);
		// An invitation made outside any ring carries ring id 0.
		assertEquals(0, invitation.get("ringid").asInt());
		// Here phones are null and emails hold the contact's address, the reverse of the SMS
		// share.
		assertEquals("{\"name\":\"Danny Rose\",\"emails\":[\"danny@example.com\"],\"phones\":null}", invitation.get("others").get(0).toString());
	}
}
