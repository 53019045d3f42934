package com.welnonex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonex.library.R;
import com.welnonex.recents.RecentItem;
import com.welnonex.recents.RecentItem.RecentEventType;
import com.welnonex.recents.RecentsManager;
import com.welnonex.service.WelnonexService;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubdevice.DeviceContacts;
import stubserver.StubServer;

/**
 * The host's part, for the start and the tests: the stand-in server, the app pointed at it, the
 * service bound as the system would bind it, an empty stand-in address book, and the launcher
 * started from the manifest.
 */
public class AppHost {

	public static StubServer startServer(String seedPath) throws Exception {
		StubServer server = StubServer.start(0, seedPath == null ? null : new File(seedPath));
		WelnonexApplication.getPreferneces().saveServerUrl("http://127.0.0.1:" + server.port() + "/");
		Application app = RuntimeEnvironment.getApplication();
		WelnonexService service = Robolectric.buildService(WelnonexService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WelnonexService.class), service.onBind(null));
		DeviceContacts.install();
		return server;
	}

	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	/**
	 * The launcher screen, once it lists the seeded rings.
	 */
	public static BaseSherlockActivity launchHome() throws Exception {
		BaseSherlockActivity home = (BaseSherlockActivity) launch();
		ListView rings = (ListView) home.findViewById(R.id.lor_list_view);
		assertTrue(waitFor(() -> rings.getAdapter() != null && rings.getAdapter().getCount() >= 3));
		return home;
	}

	/**
	 * Runs the main looper until the condition holds; false after ten seconds.
	 */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * The service's recents rows of the type, newest first.
	 */
	public static List<RecentItem> recents(WelnonexService service, RecentEventType type) {
		List<RecentItem> rows = new ArrayList<RecentItem>();
		try (Cursor cursor = service.recentsManager().getCursor()) {
			while (cursor.moveToNext()) {
				RecentItem row = RecentsManager.dbCursorToRecentItem(cursor);
				if (row.getType() == type) {
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/**
	 * The texts of the visible text views under the view, in order.
	 */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/**
	 * Clicks the first clickable text view under the view that shows the text (an action bar's
	 * action view, say); false when there is none.
	 */
	public static boolean clickText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isClickable()) {
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (clickText(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
