/*
 * Points the GCM library's broadcast receiver at GCMIntentService, which then handles incoming
 * push intents.
 */
package com.welnonex.logic.infrastructure;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MyGCMBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();

	}

}
