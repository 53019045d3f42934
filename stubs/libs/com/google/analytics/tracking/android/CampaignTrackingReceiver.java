// Stand-in for Google Analytics' campaign receiver, which no registry here serves; not the library.
// It only lets the app run: the install referrer handed to it goes nowhere.
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
