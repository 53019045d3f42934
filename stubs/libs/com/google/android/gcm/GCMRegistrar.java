// Stand-in for the GCM client library's registrar (com.google.android.gcm), which no registry
// serves; written from the app's calls, not the library. It asks the system's push service for
// a registration (the answer comes back as a broadcast to the app's receiver) and keeps the id.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String REGISTRATION_ID_KEY = "regId";

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		try {
			context.startService(intent);
		} catch (RuntimeException e) {
			// no push service on this device: no registration
		}
	}

	/**
	 * The id the last registration gave; "" when there is none.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION_ID_KEY, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(REGISTRATION_ID_KEY, registrationId).commit();
	}
}
