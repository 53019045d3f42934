/*
 * Checks SMS caller ID. A hand-built SMS broadcast goes through the app's receiver to the service.
 * Only a message from a ring contact that the address book does not name should become an incoming
 * row naming the ring. Number normalisation with a country code is checked on its own.
 */
package com.welnonex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Telephony;

import com.welnonex.AppHost;
import com.welnonex.logic.infrastructure.PushTest;
import com.welnonex.recents.RecentItem;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;
import com.welnonex.utils.PhoneUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;

import stubdevice.DeviceContacts;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SmsCallerIdTest {

	/** An empty SMS-DELIVER PDU from a national number, as the radio hands it to the system. */
	private static byte[] pdu(String number) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(0x04);
		// The address length is the digit count before any padding.
		out.write(number.length());
		out.write(0x81);
		// Digits go in pairs with each pair swapped, an odd count padded with F: "5550101" becomes
		// "5550101F", then bytes 0x55, 0x05, 0x01 and 0xF1.
		String digits = number.length() % 2 == 0 ? number : number + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0);
		out.write(0);
		out.write(new byte[] { 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00 }, 0, 7);
		out.write(0);
		return out.toByteArray();
	}

	/** The SMS comes in; the receiver hands it to the service, which looks the number up. */
	private static void smsFrom(WelnonexService service, String number) throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { pdu(number) }).putExtra("format", "3gpp"));
		Intent[] toService = new Intent[1];
		// Waits for the service intent carrying this number; other service intents read on the way
		// are dropped.
		assertTrue(AppHost.waitFor(() -> (toService[0] = PushTest.startedService(WelnonexService.class)) != null
				&& number.equals(toService[0].getStringExtra("number"))));
		service.onStartCommand(toService[0], 0, 1);
	}

	@Test
	public void smsFromARingContactOnlyBecomesARecentsRowNamingTheRing() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			BaseSherlockActivity home = (BaseSherlockActivity) AppHost.launchHome();
			WelnonexService service = home.getWelnonexService();

			// an unknown number, and a ring contact's number that the address book names, make none
			DeviceContacts.add("Grandma Ruth", new String[] { "+15550103" }, new String[0]);
			smsFrom(service, "5559999");
			smsFrom(service, "5550103");
			smsFrom(service, "5550101");
			// beside the boards' rows of the first sync
			assertTrue(AppHost.waitFor(() -> AppHost.recents(service, RecentItem.RecentEventType.INCOMING_SMS).size() > 0));
			List<RecentItem> rows = AppHost.recents(service, RecentItem.RecentEventType.INCOMING_SMS);
			// Only the message from 5550101 makes a row, with the contact's name above the ring's.
			assertEquals(1, rows.size());
			RecentItem row = rows.get(0);
			assertEquals("Avi Levi", row.getFirstLine());
			assertEquals("Family", row.getSecondLine());
		} finally {
			server.stop();
		}
	}

	@Test
	public void numbersAreNormalisedWithTheCountryCode() {
		assertEquals("+15550101", PhoneUtil.getNormalizedNumber("555-0101", "US"));
		// A number already in international form keeps its own code whatever the region.
		assertEquals("+15550101", PhoneUtil.getNormalizedNumber("+1 555 0101", "IL"));
		// The leading 0 of the national number is dropped once the country code is added.
		assertEquals("+97235550101", PhoneUtil.getNormalizedNumber("03-555-0101", "IL"));
		// Text with no number normalises to null.
		assertEquals(null, PhoneUtil.getNormalizedNumber("call me", "US"));
	}
}
