/*
 * Covers the flow that photographs pages and turns them into a new ring. The camera screen takes
 * and reviews pages, passes the saved files to the new-ring screen, and the created ring then
 * shows on the home list while its pages are processed. The camera's center button alternates
 * between taking a page and moving on to the next one, and takePage and nextPage each wait for the
 * matching controls. Native graphics mode lets the camera shadow really encode the JPEG pages and
 * the tests decode them. The camera helper builds the screen and fires the preview surface
 * callbacks, so that the screen's surface setup runs before any button is used.
 */
package com.welnonex.ui.activities.ringify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonex.AppHost;
import com.welnonex.WelnonexApplication;
import com.welnonex.library.R;
import com.welnonex.communication.pojos.LOR;
import com.welnonex.ring.LorUpdateListener;
import com.welnonex.ring.RingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RingifyTest.ShadowPhotoCamera.class)
public class RingifyTest {

	/**
	 * Stand-in for the device camera: Robolectric's camera, whose pictures are a white JPEG page of
	 * the picture size the app set.
	 */
	@Implements(Camera.class)
	public static class ShadowPhotoCamera extends ShadowCamera {
		/**
		 * Encodes a white bitmap at the picture size currently set in the camera parameters, so
		 * the saved file's bounds show which size the app chose.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
			Camera.Size size = getParameters().getPictureSize();
			Bitmap page = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
			page.eraseColor(Color.WHITE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			page.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// The JPEG callback is posted to the main looper rather than called here, so the
			// picture arrives later and callers have to wait for it.
			new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(out.toByteArray(), null));
		}
	}

	@Test
	public void twoPagesTakenAndSentBecomeARingOnTheHomeScreen() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			Activity home = AppHost.launch();
			final ListView rings = (ListView) home.findViewById(R.id.lor_list_view);
			// Waits until the home list has at least three rings, the ones from the seed.
			assertTrue(AppHost.waitFor(() -> rings.getAdapter() != null && rings.getAdapter().getCount() >= 3));
			// the first session's sync stores the server's camera settings (at most 1600x1200)
			assertTrue(AppHost.waitFor(() -> WelnonexApplication.getPreferneces().getCameraMaxWidth() == 1600));
			shadowOf(home).clickMenuItem(R.id.menu_ringify);
			Intent toCamera = shadowOf(home).getNextStartedActivity();
			Activity camera = camera(toCamera);
			takePage(camera);
			nextPage(camera);
			takePage(camera);
			// The right button passes the taken pages on. The next screen starts only once they
			// are saved, hence the wait.
			camera.findViewById(R.id.camera_menu_right_item_container).performClick();
			assertTrue(AppHost.waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null));
			Intent toNewRing = shadowOf(camera).getNextStartedActivity();
			List<String> pages = toNewRing.getStringArrayListExtra("ring_taken_image_names_key");
			// Each page was saved as a file, and the list holds the file paths.
			assertEquals(2, pages.size());
			// the largest of the camera's sizes under the server's maximum
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// Only the bounds are decoded. The largest size offered, 800x600, fits within
			// 1600x1200 and is stored portrait, giving a width of 600.
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pages.get(0), bounds);
			assertEquals(600, bounds.outWidth);

			final Activity newRing = Robolectric.buildActivity(RingifyNewRingActivity.class, toNewRing).setup().get();
			// Create becomes enabled once the screen is ready. It sets RESULT_OK, which the test
			// feeds back to the camera screen by hand, and the camera then finishes.
			assertTrue(AppHost.waitFor(() -> newRing.findViewById(R.id.ringify_new_ring_create_button).isEnabled()));
			((EditText) newRing.findViewById(R.id.ringify_new_ring_title_edit_text)).setText("Class 3B parents");
			newRing.findViewById(R.id.ringify_new_ring_create_button).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(newRing).getResultCode());
			shadowOf(camera).receiveResult(toNewRing, Activity.RESULT_OK, new Intent());
			assertTrue(camera.isFinishing());

			// The new ring's row shows its title followed by the being-ringified status text.
			assertTrue(AppHost.waitFor(() -> AppHost.texts(rings).contains("Class 3B parents")));
			List<String> texts = AppHost.texts(rings);
			assertEquals(home.getString(R.string.ring_status_being_ringified), texts.get(texts.indexOf("Class 3B parents") + 1));
			final LOR[] lor = new LOR[1];
			// getLor reports the stored LOR through the listener, possibly later. The one-element
			// array carries it out of the callback, and the test waits for it.
			RingsManager.getInstance().getLor(new LorUpdateListener() {
				@Override
				public void onLorChanged(LOR stored) {
					lor[0] = stored;
				}
			});
			assertTrue(AppHost.waitFor(() -> lor[0] != null));
			// The new ring's id is found by title. Its info counts two images, and every page file
			// has been deleted.
			int newRingId = Arrays.stream(lor[0].ringsMetadata).filter(ring -> "Class 3B parents".equals(ring.title)).findFirst().get().id;
			assertEquals(2, RingsManager.getInstance().getRingInfo(newRingId).imagesnum);
			for (String page : pages) {
				assertFalse(new File(page).exists());
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void aSixthPageShowsTheLimitMessage() throws Exception {
		// No server is needed here. The loop takes a page and advances four times, so a fifth page
		// is taken after it.
		Activity camera = camera(new Intent());
		for (int page = 1; page < 5; page++) {
			takePage(camera);
			nextPage(camera);
		}
		takePage(camera);
		// Pressing the center button again, which would start a sixth page, shows the limit dialog
		// instead, and the top line still reads page 5.
		camera.findViewById(R.id.camera_menu_center_item_container).performClick();
		assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(camera.getString(R.string.ringify_max_number_of_images_msg)));
		assertEquals(camera.getString(R.string.page) + " 5",
				((TextView) camera.findViewById(R.id.camera_top_line_text_view)).getText().toString());
	}

	@Test
	public void cancelAfterAPageAsksFirst() throws Exception {
		Activity untouched = camera(new Intent());
		// With no page taken, the left button finishes the screen at once.
		untouched.findViewById(R.id.camera_menu_left_item_container).performClick();
		assertTrue(untouched.isFinishing());

		Activity camera = camera(new Intent());
		takePage(camera);
		nextPage(camera);
		// the back key asks too
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A full key press, down then up, triggers back. With a page taken, it opens a dialog and
		// keeps the screen open.
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(camera.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		camera.findViewById(R.id.camera_menu_left_item_container).performClick();
		// The left button asks the same question. The dialog's right button confirms, and the
		// screen finishes.
		Dialog question = ShadowDialog.getLatestDialog();
		assertTrue(question.isShowing());
		assertTrue(AppHost.texts(question.getWindow().getDecorView())
				.contains(camera.getString(R.string.the_images_you_captured_will_not_be_saved)));
		assertFalse(camera.isFinishing());
		question.findViewById(R.id.right_button_image_view).performClick();
		assertTrue(camera.isFinishing());
	}

	@Test
	public void pictureSizeIsTheLargestUnderTheMaximum() throws Exception {
		// The camera offers 320x240, 640x480 and 800x600; the screen is portrait.
		Activity camera = camera(new Intent().putExtra(RingifyCameraActivity.INTENT_PARAM_MAX_WIGHT, 500)
				.putExtra(RingifyCameraActivity.INTENT_PARAM_MAX_HEIGHT, 700));
		// On a portrait screen each size is turned: 480x640 fits within 500 wide by 700 high,
		// while 600x800 is too wide. So 480x640 is chosen.
		takePage(camera);
		camera.findViewById(R.id.camera_menu_right_item_container).performClick();
		assertTrue(AppHost.waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null));
		String page = shadowOf(camera).getNextStartedActivity().getStringArrayListExtra("ring_taken_image_names_key").get(0);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(page, bounds);
		assertEquals(480, bounds.outWidth);
		assertEquals(640, bounds.outHeight);
	}

	/**
	 * The camera screen as the intent starts it, with its preview surface made as the system
	 * makes it.
	 */
	private static Activity camera(Intent intent) {
		Activity camera = Robolectric.buildActivity(RingifyCameraActivity.class, intent).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.camera_surface_view))
				.getFakeSurfaceHolder();
		// Iterates over a copy of the callbacks, so a callback that adds or removes callbacks
		// during surfaceCreated does not disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		return camera;
	}

	private static void takePage(final Activity camera) throws Exception {
		camera.findViewById(R.id.camera_menu_center_item_container).performClick();
		// The retake controls showing means the picture has arrived and the page is under review.
		assertTrue(AppHost.waitFor(() -> camera.findViewById(R.id.camera_menu_retake_container).getVisibility() == View.VISIBLE));
	}

	private static void nextPage(final Activity camera) throws Exception {
		camera.findViewById(R.id.camera_menu_center_item_container).performClick();
		// The camera controls returning means the page was kept and the screen is ready for the
		// next one.
		assertTrue(AppHost.waitFor(() -> camera.findViewById(R.id.camera_manu_camera_container).getVisibility() == View.VISIBLE));
	}
}
