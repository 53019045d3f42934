/*
 * Exercises the board screen against the seeded server. The tests cover a chat's title and posts,
 * sending a text post and reading it back, a failed send retried, an image post opening its
 * viewer, and reaching a chat from the recents screen. Each test except the last opens its board
 * through openBoard, which launches the home screen and builds the board from the intent that
 * BoardActivity.start records there. posts finds the board's list, and lastRow builds a fresh view
 * of its last row each time it is called, so repeated checks see the adapter's current data.
 */
package com.welnonex.ui.activities.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonex.AppHost;
import com.welnonex.WelnonexApplication;
import com.welnonex.board.Board.BoardType;
import com.welnonex.library.R;
import com.welnonex.service.WelnonexService.ChangeType;
import com.welnonex.ui.activities.recents.RecentsActivity;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardTest {

	/** The board screen as the app starts it, once the home screen has signed the device in. */
	private static BoardActivity openBoard(long boardId, BoardType boardType) throws Exception {
		Activity home = AppHost.launchHome();
		// Under Robolectric a started activity is not created. The intent is read back from the
		// home screen's shadow and built into a set-up screen.
		BoardActivity.start(home, boardId, boardType, "test");
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(BoardActivity.class, intent).setup().get();
	}

	private static ListView posts(Activity board) {
		return (ListView) board.findViewById(R.id.board_list_view);
	}

	private static View lastRow(ListView posts) {
		// getView with a null convertView inflates a new row for the last position. With an empty
		// adapter the position would be -1.
		return posts.getAdapter().getView(posts.getAdapter().getCount() - 1, null, posts);
	}

	@Test
	public void chatShowsItsSeededPosts() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			BoardActivity chat = openBoard(7, BoardType.CHAT);
			ListView posts = posts(chat);
			assertTrue(AppHost.waitFor(() -> posts.getAdapter().getCount() == 3));
			assertEquals("Avi Levi", chat.getSupportActionBar().getTitle());
			List<String> texts = AppHost.texts(posts.getAdapter().getView(1, null, posts));
			// Only the first two texts of the row are compared, the sender and the body. Any later
			// texts in the row are ignored.
			assertEquals(Arrays.asList("Avi Levi", "Can you pick Noa up at five?"), texts.subList(0, 2));
		} finally {
			server.stop();
		}
	}

	@Test
	public void textPostIsSentAndReadThenOnTheServer() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			BoardActivity chat = openBoard(7, BoardType.CHAT);
			ListView posts = posts(chat);
			assertTrue(AppHost.waitFor(() -> posts.getAdapter().getCount() == 3));
			((EditText) chat.findViewById(R.id.board_post_edit_text)).setText("On my way");
			chat.findViewById(R.id.board_send_button).performClick();
			// Checked without waiting: the new row is there at once, and the next line expects it
			// to be still marked as sending.
			assertEquals(4, posts.getAdapter().getCount());
			assertTrue(AppHost.texts(lastRow(posts)).contains(chat.getString(R.string.sending)));
			assertTrue(AppHost.waitFor(() -> !AppHost.texts(lastRow(posts)).contains(chat.getString(R.string.sending))));
			// Once sending is gone, the row's first text must be the sender shown for this
			// device's user.
			assertEquals("Dana Levi", AppHost.texts(lastRow(posts)).get(0));

			// read again from the server, the post is there
			chat.getWelnonexService().boardsManager().refreshBoard(BoardType.CHAT, 7);
			BoardActivity again = Robolectric.buildActivity(BoardActivity.class, chat.getIntent()).setup().get();
			assertTrue(AppHost.waitFor(() -> posts(again).getAdapter().getCount() == 4
					&& AppHost.texts(lastRow(posts(again))).contains("On my way")));
		} finally {
			server.stop();
		}
	}

	@Test
	public void failedPostIsSentAgainOnRetry() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			BoardActivity chat = openBoard(7, BoardType.CHAT);
			ListView posts = posts(chat);
			assertTrue(AppHost.waitFor(() -> posts.getAdapter().getCount() == 3));
			String serverUrl = WelnonexApplication.getPreferneces().getServerUrl();
			// The stored server URL is pointed where the send cannot succeed, so the post ends
			// marked as failed. The real URL was saved first so it can be restored before the
			// retry.
			WelnonexApplication.getPreferneces().saveServerUrl("http://127.0.0.1:1/");
			((EditText) chat.findViewById(R.id.board_post_edit_text)).setText("Sure");
			chat.findViewById(R.id.board_send_button).performClick();
			assertTrue(AppHost.waitFor(() -> AppHost.texts(lastRow(posts)).contains(chat.getString(R.string.failed))));

			WelnonexApplication.getPreferneces().saveServerUrl(serverUrl);
			// The URL is restored first, then the failed row is tapped. The dialog's left button
			// is pressed as the retry.
			lastRow(posts).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.left_button_image_view).performClick();
			assertTrue(AppHost.waitFor(() -> AppHost.texts(lastRow(posts)).contains("Sure")
					&& !AppHost.texts(lastRow(posts)).contains(chat.getString(R.string.failed))
					&& !AppHost.texts(lastRow(posts)).contains(chat.getString(R.string.sending))));
			// Still four rows: the retry sends the same post again instead of adding one.
			assertEquals(4, posts.getAdapter().getCount());
		} finally {
			server.stop();
		}
	}

	@Test
	public void imagePostOpensTheViewerWithItsShareItem() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			BoardActivity board = openBoard(1, BoardType.RING);
			ListView posts = posts(board);
			assertTrue(AppHost.waitFor(() -> posts.getAdapter().getCount() == 3
					&& lastRow(posts).findViewById(R.id.post_image).hasOnClickListeners()));
			lastRow(posts).findViewById(R.id.post_image).performClick();
			Intent intent = shadowOf(board).getNextStartedActivity();
			assertEquals(BoardImageViewerActivity.class.getName(), intent.getComponent().getClassName());
			// The post key travels as a string extra, so it is compared with a string.
			assertEquals("13", intent.getStringExtra("post_key"));

			BoardImageViewerActivity viewer = Robolectric.buildActivity(BoardImageViewerActivity.class, intent).setup().get();
			assertTrue(AppHost.waitFor(() -> ((ImageView) viewer.findViewById(R.id.board_post_image)).getDrawable() != null));
			assertEquals(320, ((ImageView) viewer.findViewById(R.id.board_post_image)).getDrawable().getIntrinsicWidth());
			assertEquals("Family", ((TextView) viewer.findViewById(R.id.title_text_view)).getText().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void chatReachedFromItsRecentsRow() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			BaseSherlockActivity home = (BaseSherlockActivity) AppHost.launch();
			ListView rings = (ListView) home.findViewById(R.id.lor_list_view);
			assertTrue(AppHost.waitFor(() -> rings.getAdapter() != null && rings.getAdapter().getCount() >= 3
					&& home.getWelnonexService().userManager().getUser() != null));
			// the sync the service runs when it starts signed in
			home.getWelnonexService().sendGetAllChangesRequest(null, ChangeType.values());
			// The board must hold its three seeded posts before the menu is used.
			assertTrue(AppHost.waitFor(() -> home.getWelnonexService().boardsManager().getBoard(BoardType.CHAT, 7).getPostsCount() == 3));

			shadowOf(home).clickMenuItem(R.id.menu_recents);
			Activity recents = Robolectric.buildActivity(RecentsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
			ListView rows = (ListView) recents.findViewById(R.id.recents_list_view);
			// Two recents rows are expected, matching the two rows checked by the forget-device
			// test after the first sync.
			assertTrue(AppHost.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2));
			View chatRow = rows.getAdapter().getView(0, null, rows);
			assertEquals(Arrays.asList("Avi Levi", "She has practice until then."), AppHost.texts(chatRow).subList(0, 2));
			assertTrue(AppHost.texts(chatRow).contains("1"));
			chatRow.performClick();
			Intent toChat = shadowOf(recents).getNextStartedActivity();
			assertEquals(BoardActivity.class.getName(), toChat.getComponent().getClassName());
			// The row's click must carry the chat's id and type. getLongExtra's default of 0 would
			// fail the check if the id were missing.
			assertEquals(7, toChat.getLongExtra("board_id", 0));
			assertEquals(BoardType.CHAT, toChat.getSerializableExtra("board_type"));
		} finally {
			server.stop();
		}
	}
}
