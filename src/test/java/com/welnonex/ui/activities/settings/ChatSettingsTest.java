/*
 * Checks that switching off a chat board's notifications from its settings screen reaches the
 * board and is still off after the board is read again from the stub server. The test opens the
 * board from the home screen and reaches settings through the board's menu. It clicks the check
 * box, refreshes the board, then builds a second settings screen from the same intent. The server
 * is stopped in finally, so a failed assertion does not leave it running.
 */
package com.welnonex.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.welnonex.AppHost;
import com.welnonex.board.Board;
import com.welnonex.board.Board.BoardType;
import com.welnonex.library.R;
import com.welnonex.ui.activities.board.BoardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {

	@Test
	public void chatNotificationsSwitchedOffStayOff() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			Activity home = AppHost.launchHome();
			// Under Robolectric this start is only recorded; the next line takes the recorded
			// intent and builds the activity from it.
			BoardActivity.start(home, 7, BoardType.CHAT, "test");
			BoardActivity chat = Robolectric.buildActivity(BoardActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
			Board board = chat.getWelnonexService().boardsManager().getBoard(BoardType.CHAT, 7);
			// Waiting for the seeded three posts makes sure the board has loaded before its menu
			// is used.
			assertTrue(AppHost.waitFor(() -> board.getPostsCount() == 3));

			shadowOf(chat).clickMenuItem(R.id.chat_settings_item);
			Intent toSettings = shadowOf(chat).getNextStartedActivity();
			ChatSettingsActivity settings = Robolectric.buildActivity(ChatSettingsActivity.class, toSettings).setup().get();
			assertEquals("Avi Levi", settings.getSupportActionBar().getTitle());
			CheckBox notifications = (CheckBox) settings.findViewById(R.id.board_notifications_check_box);
			assertTrue(notifications.isChecked());
			notifications.performClick();
			// The change is polled for, not asserted at once, because it can reach the board after
			// the click returns.
			assertTrue(AppHost.waitFor(() -> !board.isNotificationsOn()));

			// the board read again from the server keeps the setting
			AtomicBoolean readAgain = new AtomicBoolean();
			// The listener is added before the refresh so the refresh's event cannot be missed;
			// any board event sets the flag.
			chat.getWelnonexService().boardsManager().addBoardsListener((type, id) -> readAgain.set(true));
			chat.getWelnonexService().boardsManager().refreshBoard(BoardType.CHAT, 7);
			assertTrue(AppHost.waitFor(readAgain::get));
			// Reusing the same settings intent opens the same board, so its check box shows the
			// state read back after the refresh.
			ChatSettingsActivity again = Robolectric.buildActivity(ChatSettingsActivity.class, toSettings).setup().get();
			assertFalse(((CheckBox) again.findViewById(R.id.board_notifications_check_box)).isChecked());
		} finally {
			server.stop();
		}
	}
}
