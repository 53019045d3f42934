/*
 * Tests push handling through the app's receiver and intent service against a stub server. A chat
 * message push makes a notification whose tap opens that message's chat, and the chat is
 * refreshed. A registration push sends the new ID to the server. Another test checks the
 * foreground test against a cached process. Started services are taken from Robolectric's queue
 * and run by hand.
 */
package com.welnonex.logic.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.ListView;

import com.welnonex.AppHost;
import com.welnonex.board.Board.BoardType;
import com.welnonex.library.R;
import com.welnonex.service.WelnonexService;
import com.welnonex.ui.activities.board.BoardActivity;
import com.welnonex.utils.IntentsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** The next service the app started with this class, skipping others. */
	public static Intent startedService(Class<?> serviceClass) {
		Application app = RuntimeEnvironment.getApplication();
		// Each call removes the intent it reads from the queue, so intents for other services
		// skipped here are lost to later calls.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(serviceClass.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** A broadcast as the system's push service sends it, handed on as the receiver hands it. */
	private static void deliverPush(Intent push) {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(push.addCategory(app.getPackageName()));
		// Lets the receiver run, which is expected to start the intent service.
		shadowOf(Looper.getMainLooper()).idle();
		// The intent service is built from that started intent and given one start command to
		// handle the push.
		Robolectric.buildService(GCMIntentService.class, startedService(GCMIntentService.class)).create().startCommand(0, 1);
	}

	@Test
	public void chatMessageMakesANotificationThatOpensTheChat() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			WelnonexService service = AppHost.launchHome().getWelnonexService();
			NotificationManager notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
			deliverPush(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Gil Peretz: hi")
					.putExtra("eventtype", "CP").putExtra("bid", "8"));
			// The first push's notification must exist before the second push is sent.
			assertTrue(AppHost.waitFor(() -> shadowOf(notificationManager).getAllNotifications().size() == 1));
			deliverPush(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Avi Levi: see you at five")
					.putExtra("eventtype", "CP").putExtra("bid", "7").putExtra("sound", "default"));

			// each notification opens its own message's chat
			assertTrue(AppHost.waitFor(() -> shadowOf(notificationManager).getAllNotifications().size() == 2));
			// Maps each notification's text to the intent its tap would send, to check which chat
			// each opens.
			Map<String, Intent> opens = new HashMap<String, Intent>();
			for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
				opens.put(shadowOf(notification).getContentText().toString(), shadowOf(notification.contentIntent).getSavedIntent());
			}
			// Board IDs come from each push's "bid" extra and are read back as longs.
			assertEquals(8, opens.get("Gil Peretz: hi").getLongExtra("board_id", 0));
			Intent open = opens.get("Avi Levi: see you at five");
			assertEquals(7, open.getLongExtra("board_id", 0));
			assertEquals(BoardActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(BoardType.CHAT, open.getSerializableExtra("board_type"));

			// the messages' chats are read again
			for (Intent refresh = startedService(WelnonexService.class); refresh != null; refresh = startedService(WelnonexService.class)) {
				// Each refresh request the app started is handed to the service by hand.
				service.onStartCommand(refresh, 0, 1);
			}
			// Chat 7's board must end up with three posts.
			assertTrue(AppHost.waitFor(() -> service.boardsManager().getBoard(BoardType.CHAT, 7).getPostsCount() == 3));

			BoardActivity chat = Robolectric.buildActivity(BoardActivity.class, open).setup().get();
			// The chat opened from the notification is titled "Avi Levi" and lists those three
			// posts.
			assertEquals("Avi Levi", chat.getSupportActionBar().getTitle());
			assertEquals(3, ((ListView) chat.findViewById(R.id.board_list_view)).getAdapter().getCount());
		} finally {
			server.stop();
		}
	}

	@Test
	public void theAppsOwnTaskInTheBackgroundIsNotInFront() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager activityManager = app.getSystemService(ActivityManager.class);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The app's task has a board screen on top, but its process is marked cached, and the
		// check must still answer false.
		task.topActivity = new ComponentName(app, BoardActivity.class);
		shadowOf(activityManager).setTasks(List.of(task));
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(activityManager).setProcesses(List.of(process));
		assertFalse(IntentsUtil.isWelnonexInForeground(app));
	}

	@Test
	public void registrationIdReachesTheServer() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			// The first service the app started is expected to be the push registration request.
			Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
			WelnonexService service = AppHost.launchHome().getWelnonexService();
			// The registration broadcast hands the ID on, and the service intent it leads to is
			// run so the ID reaches the server for user u1.
			deliverPush(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
			Intent[] toService = new Intent[1];
			assertTrue(AppHost.waitFor(() -> (toService[0] = startedService(WelnonexService.class)) != null));
			service.onStartCommand(toService[0], 0, 1);
			assertTrue(AppHost.waitFor(() -> "reg-42".equals(server.pushId("u1"))));
		} finally {
			server.stop();
		}
	}
}
