// Stand-in for the GCM client library's receiver (com.google.android.gcm), which no registry
// serves; written from the app's calls, not the library. It hands each push broadcast the system
// delivers (a message, or the answer to a registration) to the app's intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		GCMBaseIntentService.runIntentInService(context, intent, getGCMIntentServiceClassName(context));
	}

	/**
	 * The intent service that handles the broadcasts; by default the package's GCMIntentService.
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
