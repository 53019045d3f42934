/*
 * Tests the profile editing screen against a stub server. The screen is opened from the home menu,
 * its first name and e-mail rows are edited, and Done validates the input, sends the changes and
 * finishes. The server's requests are checked through the log, and a second open shows what the
 * server now returns. Each test starts its own server and stops it in a finally block.
 */
package com.welnonex.ui.activities.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnonex.AppHost;
import com.welnonex.WelnonexApplication;
import com.welnonex.communication.pojos.User;
import com.welnonex.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EditMeActivityTest {

	/** From the home screen's menu, once the home screen has signed in. */
	private static Activity openEditMe() throws Exception {
		// The home screen has to be up before its menu item can start the edit screen.
		Activity home = AppHost.launchHome();
		shadowOf(home).clickMenuItem(R.id.menu_edit_me);
		Activity editMe = Robolectric.buildActivity(EditMeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The name field becomes enabled once the user's data has loaded, so callers get a screen
		// that is ready to edit.
		assertTrue(AppHost.waitFor(() -> editMe.findViewById(R.id.edit_me_user_first_name_edit_text).isEnabled()));
		return editMe;
	}

	/**
	 * Each child of the e-mail container is one row, and the index counts every child the
	 * container still holds.
	 */
	private static TextView emailRow(Activity editMe, int index) {
		LinearLayout rows = (LinearLayout) editMe.findViewById(R.id.edit_me_user_email_container);
		return (TextView) rows.getChildAt(index).findViewById(R.id.userEditEmailText);
	}

	private static void removeRow(Activity editMe, int index) {
		LinearLayout rows = (LinearLayout) editMe.findViewById(R.id.edit_me_user_email_container);
		rows.getChildAt(index).findViewById(R.id.userEditEmailDelete).performClick();
	}

	/** Taps the action bar's Done, the menu item's own view. */
	private static void done(Activity editMe) {
		find(editMe.getWindow().getDecorView(), editMe.getString(R.string.edit_me_done)).performClick();
	}

	/**
	 * Searches depth first and returns the first TextView whose text equals the label exactly, or
	 * null if none does. A missing Done label therefore fails with a NullPointerException in done.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static List<String> dialogTexts() {
		// Returns the texts of the most recently shown dialog.
		return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	@Test
	public void aNameAndAnAddedEmailReachTheServerAndComeBack() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			Activity editMe = openEditMe();
			((TextView) editMe.findViewById(R.id.edit_me_user_first_name_edit_text)).setText("Dana-Lee");
			// The seed user has two addresses, so the added row is child 2.
			editMe.findViewById(R.id.add_email_button).performClick();
			emailRow(editMe, 2).setText("dana@home.example.com");
			// a row added and left blank adds nothing
			editMe.findViewById(R.id.add_email_button).performClick();
			// After Done, the request log must hold the new address and must not hold an empty
			// one.
			done(editMe);
			assertTrue(AppHost.waitFor(() -> editMe.isFinishing()));
			assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("\"addr\":\"dana@home.example.com\"")));
			assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("\"addr\":\"\"")));

			// Reopening shows the server's copy: the new first name, the unchanged last name and
			// all three addresses.
			List<String> shown = AppHost.texts(openEditMe().getWindow().getDecorView());
			assertTrue(shown.toString(), shown.containsAll(List.of("Dana-Lee", "Levi", "dana@example.com",
					"dana@acme.example.com", "dana@home.example.com")));
		} finally {
			server.stop();
		}
	}

	@Test
	public void checksTheAddressesThenSendsChangesAndDeletesByTheirIds() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			Activity editMe = openEditMe();
			emailRow(editMe, 0).setText("not-an-email");
			// An invalid address stops Done with the wrong-address dialog instead of saving.
			done(editMe);
			assertTrue(dialogTexts().contains(editMe.getString(R.string.wrong_email_address_title)));
			ShadowDialog.getLatestDialog().dismiss();

			removeRow(editMe, 1);
			// Removing the second row is allowed. Removing the last row left shows the
			// at-least-one dialog, and that row stays visible.
			removeRow(editMe, 0);
			assertTrue(dialogTexts().contains(editMe.getString(R.string.you_must_have_at_least)));
			ShadowDialog.getLatestDialog().dismiss();
			assertEquals(View.VISIBLE, ((View) emailRow(editMe, 0).getParent()).getVisibility());

			// The removed second row still holds child 1, so the added row is child 2, and it is
			// removed again at once.
			editMe.findViewById(R.id.add_email_button).performClick();
			removeRow(editMe, 2);
			emailRow(editMe, 0).setText("dana@new.example.com");
			assertFalse(editMe.isFinishing());
			done(editMe);
			assertTrue(AppHost.waitFor(() -> editMe.isFinishing()));

			// After Done, the stored user keeps only the address with id 1, now changed, and its
			// main email field matches it.
			User user = WelnonexApplication.getPreferneces().getUser();
			assertEquals(1, user.getEmails().size());
			assertEquals(1, user.getEmails().get(0).id);
			assertEquals("dana@new.example.com", user.getEmails().get(0).addr);
			assertEquals("dana@new.example.com", user.email);
		} finally {
			server.stop();
		}
	}
}
