/*
 * Checks that an install referrer broadcast ends up in the app's shared preferences under
 * "ga_referrer".
 */
package com.welnonex.ga;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.welnonex.db.SharedPreffsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

	@Test
	public void theStoresReferrerBroadcastIsStored() {
		Application app = RuntimeEnvironment.getApplication();
		// Setting the package limits delivery to this app's own receivers.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=friend&utm_campaign=share"));
		// Running the main looper's pending work lets the receiver handle the broadcast before the
		// preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=friend&utm_campaign=share",
				app.getSharedPreferences(SharedPreffsManager.PREFERENCES_NAME, 0).getString("ga_referrer", null));
	}
}
