package com.welnonex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubdevice.DeviceContacts;
import stubserver.StubServer;

/**
 * Starts the app as a user would: the stand-in server with a seed (-Dseed=FILE, default
 * stubs/seed.json) and the stand-in address book (-Daddressbook=FILE, default
 * stubs/addressbook.json), then the launcher screen. Prints the screen's texts and writes
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StubServer server = AppHost.startServer(System.getProperty("seed", "stubs/seed.json"));
		DeviceContacts.load(new File(System.getProperty("addressbook", "stubs/addressbook.json")));
		try {
			Activity activity = AppHost.launch();
			final View screen = activity.getWindow().getDecorView();
			AppHost.waitFor(() -> AppHost.texts(screen).size() > 2);
			Thread.sleep(500);
			AppHost.waitFor(() -> true);
			System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
			for (String text : AppHost.texts(screen)) {
				System.out.println("  " + text);
			}
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: target/app-start.png");
		} finally {
			server.stop();
		}
	}
}
