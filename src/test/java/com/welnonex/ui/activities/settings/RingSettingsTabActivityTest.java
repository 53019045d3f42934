/*
 * Drives the ring details screen against a stub server seeded from JSON, checking its texts, page
 * thumbnails, tabs, title edits and caller-id setting. home waits until the ring list has filled,
 * so RingsManager already holds the ring that openRing reads into the intent. page pulls a
 * thumbnail bitmap out of the horizontal scroller and clickTab taps a tab found by its label.
 * serverRing fetches a ring's JSON straight from the server, so tests can check what was stored
 * there rather than what the screen shows.
 */
package com.welnonex.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.welnonex.AppHost;
import com.welnonex.WelnonexApplication;
import com.welnonex.communication.pojos.User;
import com.welnonex.library.R;
import com.welnonex.ring.RingsManager;
import com.welnonex.ui.activities.contacts.RingContactsActivity;
import com.welnonex.ui.activities.ring.EditRingActivity;
import com.welnonex.ui.activities.ring.ImageViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubServer;

/**
 * Native graphics mode gives real bitmaps, so the widths and pixel values read in these tests come
 * from decoded images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RingSettingsTabActivityTest {

	/** The home screen, once it shows the rings from the server. */
	private static Activity home() throws Exception {
		Activity home = AppHost.launch();
		ListView rings = (ListView) home.findViewById(R.id.lor_list_view);
		// openRing looks the ring up in RingsManager, so the list must be non-empty first; without
		// the wait getRing could return null and the intent line would throw.
		assertTrue(AppHost.waitFor(() -> rings.getAdapter() != null && rings.getAdapter().getCount() > 0));
		return home;
	}

	/** The ring's details screen, started as the ring screen starts it. */
	private static ActivityController<RingSettingsTabActivity> openRing(Activity home, int ringId) {
		Intent intent = new Intent(home, RingSettingsTabActivity.class);
		intent.putExtra("ring_extra_key", RingsManager.getInstance().getRing(ringId).ringInfo());
		intent.putExtra("ring_settings_tab", RingSettingsTabActivity.SettingsScreenFragments.RING_DETAILS);
		return Robolectric.buildActivity(RingSettingsTabActivity.class, intent).setup();
	}

	private static Bitmap page(Activity screen, int index) {
		ViewGroup pages = (ViewGroup) screen.findViewById(R.id.horisontal_scroller_image_container);
		// Returns null, rather than throwing, while the container is not yet inflated or holds too
		// few pages, so callers can poll it with waitFor; index is zero based, so 1 is the second
		// page.
		if (pages == null || pages.getChildCount() <= index) {
			return null;
		}
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) pages.getChildAt(index).findViewById(R.id.horisontal_scroller_item_image_view)).getDrawable();
		// A page whose image is not yet set also gives null, keeping the poll going.
		return drawable == null ? null : drawable.getBitmap();
	}

	/** Taps the action bar tab with the title. */
	private static void clickTab(Activity screen, String title) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText finds the label's view, whose parent is the tab that takes the click;
		// if no view matches, get(0) throws IndexOutOfBoundsException.
		screen.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
	}

	private static String serverRing(StubServer server, int ringId) throws Exception {
		User user = WelnonexApplication.getPreferneces().getUser();
		// Uses the stored user's uid and device token; the raw body is returned so tests can
		// search it for a JSON fragment.
		URL url = new URL("http://127.0.0.1:" + server.port() + "/ring/getRing?uid=" + user.uid + "&token=" + user.devToken + "&ringid=" + ringId);
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void detailsShowTheSeededRingsTitleNoteAndPages() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			RingSettingsTabActivity screen = openRing(home(), 1).get();
			// Waiting for the second page makes sure the details have loaded before their texts
			// are read.
			assertTrue(AppHost.waitFor(() -> page(screen, 1) != null));
			assertTrue(AppHost.texts(screen.findViewById(R.id.lor_content)).containsAll(Arrays.asList("Family", "Our family",
					screen.getString(R.string.ring_details_shared_with_no_one), "Page 1", "Page 2")));
			// The thumbnail is 60 pixels wide, a quarter of the 240 that
			// tappingAPageShowsItFullSize expects in the full-size viewer.
			assertEquals(60, page(screen, 1).getWidth());
		} finally {
			server.stop();
		}
	}

	@Test
	public void usersTabListsTheRingsUsers() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			RingSettingsTabActivity screen = openRing(home(), 1).get();
			clickTab(screen, "Users");
			// The Users list view exists only after the tab is shown, so the test waits for the
			// view itself before casting it.
			assertTrue(AppHost.waitFor(() -> screen.findViewById(R.id.ring_users_list_view) != null));
			ListView users = (ListView) screen.findViewById(R.id.ring_users_list_view);
			AppHost.waitFor(() -> users.getChildCount() == 2);
			// Two rows are expected, and the first row joins two names.
			assertEquals(Arrays.asList("Dana Levi, Avi Levi", "Ruth Levi"), AppHost.texts(users));
		} finally {
			server.stop();
		}
	}

	@Test
	public void editingTheTitleReachesTheServerTheDetailsTheRingScreenAndTheHomeScreen() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			Activity home = home();
			ListView rings = (ListView) home.findViewById(R.id.lor_list_view);
			// The ring screen is opened and paused first, so it sits behind the details screen;
			// resuming it later shows whether it picked up the new title.
			rings.performItemClick(rings.getChildAt(0), 0, 0);
			ActivityController<RingContactsActivity> ring = Robolectric.buildActivity(RingContactsActivity.class,
					shadowOf(home).getNextStartedActivity()).setup().pause();
			ActivityController<RingSettingsTabActivity> controller = openRing(home, 1);
			RingSettingsTabActivity screen = controller.get();
			// Clicking the view with id 1 starts EditRingActivity for a result, which the next
			// line takes from the shadow.
			screen.findViewById(1).performClick();
			Intent editIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
			EditRingActivity edit = Robolectric.buildActivity(EditRingActivity.class, editIntent).setup().get();
			// The edit screen must be bound to the service before the save click.
			assertTrue(AppHost.waitFor(() -> edit.isBoundToWelnonexService()));
			((EditText) edit.findViewById(R.id.edit_ring_title)).setText("Levi family");
			((EditText) edit.findViewById(R.id.edit_ring_note)).setText("Sunday lunch");
			edit.findViewById(1).performClick();
			// The screen finishes once the save completes; RESULT_OK and the privatetitle on the
			// server then confirm that it succeeded.
			assertTrue(AppHost.waitFor(() -> edit.isFinishing()));
			assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
			assertTrue(serverRing(server, 1).contains("\"privatetitle\":\"Levi family\""));

			// Pausing, delivering the result and resuming follows the lifecycle of returning from
			// an activity, so the details screen's result handling and its onResume both run.
			controller.pause();
			shadowOf(screen).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
			controller.resume();
			assertTrue(AppHost.texts(screen.findViewById(R.id.lor_content)).containsAll(Arrays.asList("Levi family", "Sunday lunch")));

			// Destroying the details screen before resuming the ring screen leaves the ring screen
			// on top, as after going back.
			controller.pause().stop().destroy();
			ring.resume();
			assertEquals("Levi family", ring.get().getSupportActionBar().getTitle());
			// The home list updates asynchronously, so it is polled.
			assertTrue(AppHost.waitFor(() -> AppHost.texts(home.findViewById(R.id.lor_list_view)).contains("Levi family")));
		} finally {
			server.stop();
		}
	}

	@Test
	public void tappingAPageShowsItFullSize() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			RingSettingsTabActivity screen = openRing(home(), 1).get();
			assertTrue(AppHost.waitFor(() -> page(screen, 1) != null));
			((ViewGroup) screen.findViewById(R.id.horisontal_scroller_image_container)).getChildAt(1).performClick();
			Intent intent = shadowOf(screen).getNextStartedActivity();
			ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
			ImageView image = (ImageView) viewer.findViewById(R.id.image_viewer_image);
			// The full-size bitmap can arrive after the viewer starts, so the test polls until it
			// is 240 wide.
			assertTrue(AppHost.waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 240));
			// Reading a pixel inside the 240-pixel-wide image shows the bitmap's content was
			// decoded, not just its size.
			assertEquals(0xFF90CAF9, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(120, 160));
		} finally {
			server.stop();
		}
	}

	@Test
	public void tabsAndEditFollowTheSharingStatusAndPermissions() throws Exception {
		File seed = File.createTempFile("rings", ".json");
		// Three rings for one user, each with a different mix of sharingstatus, status and
		// permissions, so each test screen covers one combination.
		Files.writeString(seed.toPath(), "{\"users\": [{\"uid\": \"u1\", \"rings\": [1, 2, 3]}], \"rings\": ["
				+ "{\"id\": 1, \"title\": \"Club\", \"privatetitle\": \"My club\", \"sharingstatus\": 4, \"usedbynum\": 4},"
				+ "{\"id\": 2, \"title\": \"City news\", \"sharingstatus\": 5, \"editPermission\": 0, \"settingsPermission\": 0},"
				+ "{\"id\": 3, \"title\": \"Diary\", \"sharingstatus\": 1, \"status\": 5, \"settingsPermission\": 0}]}");
		StubServer server = AppHost.startServer(seed.getPath());
		try {
			Activity home = home();
			RingSettingsTabActivity club = openRing(home, 1).get();
			// Ring 1, with no permission fields, gets three tabs.
			assertEquals(3, club.getSupportActionBar().getTabCount());
			assertTrue(AppHost.texts(club.findViewById(R.id.lor_content)).containsAll(Arrays.asList("My club", "Club",
					"Shared with all ring members, used by 3 others")));
			// Ring 1 has no editPermission field and shows the view with id 1.
			assertNotNull(club.findViewById(1));

			RingSettingsTabActivity cityNews = openRing(home, 2).get();
			// Ring 2, with settingsPermission 0, gets a single tab.
			assertEquals(1, cityNews.getSupportActionBar().getTabCount());
			assertTrue(AppHost.texts(cityNews.findViewById(R.id.lor_content)).contains("Public ring"));
			// Ring 2 has editPermission 0 and shows no view with id 1.
			assertNull(cityNews.findViewById(1));

			RingSettingsTabActivity diary = openRing(home, 3).get();
			// Ring 3 also has settingsPermission 0 and gets one tab; its status of 5 goes with the
			// in-preview text.
			assertEquals(1, diary.getSupportActionBar().getTabCount());
			assertTrue(AppHost.texts(diary.findViewById(R.id.lor_content)).contains(diary.getString(R.string.ring_details_in_preview)));
			// Ring 3 has no editPermission field, so the view with id 1 is expected here as for
			// ring 1.
			assertNotNull(diary.findViewById(1));
		} finally {
			server.stop();
			// The temporary seed file is removed only after the server that read it has stopped.
			seed.delete();
		}
	}

	@Test
	public void pagesOnceDownloadedShowWithoutTheServer() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			Activity home = home();
			ActivityController<RingSettingsTabActivity> first = openRing(home, 1);
			assertTrue(AppHost.waitFor(() -> page(first.get(), 1) != null));
			// The first screen is destroyed and the server stopped, so the second screen can get
			// its pages only from what the app kept after the first download.
			first.pause().stop().destroy();
			server.stop();

			RingSettingsTabActivity again = openRing(home, 1).get();
			assertTrue(AppHost.waitFor(() -> page(again, 1) != null));
			// The same 60-pixel width as the downloaded thumbnail shows that the kept image is
			// what is displayed.
			assertEquals(60, page(again, 1).getWidth());
		} finally {
			server.stop();
		}
	}

	@Test
	public void changingCallerIdReachesTheServer() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			RingSettingsTabActivity screen = openRing(home(), 1).get();
			clickTab(screen, "Settings");
			assertTrue(AppHost.waitFor(() -> screen.findViewById(R.id.ring_settings_check_box) != null));
			// Checking the starting state first means the later match can come only from the
			// click.
			assertFalse(serverRing(server, 1).contains("\"generatecallerid\":true"));
			screen.findViewById(R.id.ring_settings_check_box).performClick();
			assertTrue(AppHost.waitFor(() -> {
				// serverRing declares checked exceptions, so the condition catches them and treats
				// a failed request as not yet true.
				try {
					return serverRing(server, 1).contains("\"generatecallerid\":true");
				} catch (Exception e) {
					return false;
				}
			}));
		} finally {
			server.stop();
		}
	}
}
