/*
 * Drives the sync of all changes end to end against a stub server seeded from JSON. Each test
 * signs in through the home screen, then syncs through the service with a callback whose answer,
 * data or error, is caught for checking. The tests cover config and user data applied at sign-in
 * and on a later service start, and the deactivation screen a server error opens. They also cover
 * asking only for the given types and only for what is newer, and how config values are parsed.
 */
package com.welnonex.logic.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.welnonex.AppHost;
import com.welnonex.WelnonexApplication;
import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.User;
import com.welnonex.communication.pojos.getmetadata.GetAllChangesResponse;
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.library.R;
import com.welnonex.recents.RecentItem.RecentEventType;
import com.welnonex.service.WelnonexService;
import com.welnonex.service.WelnonexService.ChangeType;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.ui.activities.DeactivateOrForgetActivity;
import com.welnonex.ui.activities.LorActivity;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GetAllChangesControllerTest {

	/** The home screen, once it has signed in and listed the rings; its service. */
	private static WelnonexService signIn(int rings) throws Exception {
		// The service is ready for a sync only once the list shows the expected count, the service
		// is bound and a user is known.
		BaseSherlockActivity home = (BaseSherlockActivity) AppHost.launch();
		ListView list = (ListView) home.findViewById(R.id.lor_list_view);
		assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rings
				&& home.isBoundToWelnonexService() && home.getWelnonexService().getAppUser() != null));
		return home.getWelnonexService();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(SharedPreffsManager.PREFERENCES_NAME, 0);
	}

	/** The sync's answer, or its error. */
	private static Object sync(WelnonexService service, ChangeType... types) throws Exception {
		// Either callback fills the reference, and the wait ends on the first answer of either
		// kind.
		AtomicReference<Object> answer = new AtomicReference<Object>();
		service.sendGetAllChangesRequest(new IOnDataObjectReady() {
			public void onDataObjectReady(Pojo dataObject) { answer.set(dataObject); }
			public void onErrorResponse(ErrorData errorData) { answer.set(errorData); }
		}, types);
		assertTrue(AppHost.waitFor(() -> answer.get() != null));
		return answer.get();
	}

	@Test
	public void theFirstSignInAndEachLaterStartApplyTheConfigAndTheUsersData() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			// a new install signs in during its first list of rings and syncs then
			WelnonexService first = signIn(4);
			// The first sync's config has arrived once compression reads 80, and its board data
			// once recents hold a board row.
			assertTrue(AppHost.waitFor(() -> prefs().getInt("camera_compression", 0) == 80));
			assertTrue(AppHost.waitFor(() -> AppHost.recents(first, RecentEventType.BOARD).size() > 0));
			// Clearing the setting and zeroing the config time forces the next start's sync to
			// bring the config again.
			prefs().edit().remove("camera_compression").commit();
			WelnonexApplication.getPreferneces().saveConfigLastUpdateTime(0);

			// A stale saved user with a zeroed update time lets the next sync overwrite the first
			// name.
			User stale = WelnonexApplication.getPreferneces().getUser();
			stale.firstName = "Old";
			stale.lastupdate = 0;
			WelnonexApplication.getPreferneces().saveUser(stale);

			// Creating a new service is the later start, and it syncs without any screen.
			Robolectric.buildService(WelnonexService.class).create();
			assertTrue(AppHost.waitFor(() -> "Dana".equals(WelnonexApplication.getPreferneces().getUser().firstName)));
			assertTrue(AppHost.waitFor(() -> prefs().getInt("camera_compression", 0) == 80));
			// Other config values from the seed arrive in the same sync.
			assertEquals(1600, prefs().getInt("camera_maxwidth", 0));
			assertEquals(5, prefs().getInt("latest_version", 0));
		} finally {
			server.stop();
		}
	}

	@Test
	public void serverErrorTwoOpensTheForcedDeactivation() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			WelnonexService service = signIn(4);
			User forgotten = WelnonexApplication.getPreferneces().getUser();
			// With an unknown device token, the stub server answers a config sync with the
			// deactivate error.
			forgotten.devToken = "forgotten";
			WelnonexApplication.getPreferneces().saveUser(forgotten);

			assertEquals(ErrorData.ErrorCode.DEACTIVATE_USER, ((ErrorData) sync(service, ChangeType.CONFIG)).getErrorCode());
			Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(DeactivateOrForgetActivity.class.getName(), opened.getComponent().getClassName());
			// The service itself opens the deactivation screen, with 3 in its mode extra.
			assertEquals(3, opened.getIntExtra("deactivate_or_forget_key", 0));

			BaseSherlockActivity forced = Robolectric.buildActivity(DeactivateOrForgetActivity.class, opened).setup().get();
			assertTrue(AppHost.waitFor(() -> forced.isBoundToWelnonexService()));
			// Confirming there removes the saved user and sends the app back to the ring list.
			forced.findViewById(R.id.deactivate_or_forget_confirm_button).performClick();
			assertNull(WelnonexApplication.getPreferneces().getUser());
			assertEquals(LorActivity.class.getName(), shadowOf(forced).getNextStartedActivity().getComponent().getClassName());
		} finally {
			server.stop();
		}
	}

	@Test
	public void asksOnlyForTheTypesGivenAndOnlyForWhatIsNewer() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			WelnonexService service = signIn(4);
			// the sign-in's sync has brought everything; then the config is asked for anew
			assertTrue(AppHost.waitFor(() -> service.notificationsManager().getLastUpdateTime() > 0
					&& WelnonexApplication.getPreferneces().getConfigLastUpdateTime() > 0));
			// Zeroing only the config time makes the config the one thing due.
			WelnonexApplication.getPreferneces().saveConfigLastUpdateTime(0);
			// Asking for the user type alone brings no config, even though it is due, and no user,
			// which is unchanged.
			GetAllChangesResponse changes = (GetAllChangesResponse) sync(service, ChangeType.USER);
			assertNull(changes.user);
			assertNull(changes.config);

			// Asking for every type brings the five config entries, but nothing newer for
			// notifications or the user.
			changes = (GetAllChangesResponse) sync(service, ChangeType.values());
			assertEquals(5, changes.config.config.length);
			assertNull(changes.notifs);
			assertNull(changes.user);

			// Straight after, the config is up to date too, so nothing comes back.
			changes = (GetAllChangesResponse) sync(service, ChangeType.values());
			assertNull(changes.config);
			assertNull(changes.notifs);
			assertNull(changes.user);
		} finally {
			server.stop();
		}
	}

	@Test
	public void aSingleLatestVersionServesAllAndABadValueIsSkipped() throws Exception {
		File seed = File.createTempFile("seed", ".json");
		// Values come as strings: "7" and "40" parse to numbers, while "high" does not.
		Files.writeString(seed.toPath(), "{\"config\": {\"latest_version\": \"7\", \"camera_compression\": \"high\", \"callerid_y\": \"40\"}}");
		StubServer server = AppHost.startServer(seed.getPath());
		try {
			// This seed has no rings, so sign-in waits for an empty list.
			sync(signIn(0), ChangeType.CONFIG);
			assertEquals(7, prefs().getInt("latest_version", 0));
			assertEquals(40, prefs().getInt("callerid_y", 0));
			// The unparsable value is not stored, while the others still are.
			assertTrue(!prefs().contains("camera_compression"));
		} finally {
			server.stop();
			seed.delete();
		}
	}
}
