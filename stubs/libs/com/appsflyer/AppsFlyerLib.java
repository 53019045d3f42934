// Stand-in for the AppsFlyer attribution library, which no registry here serves; not the library.
// It only lets the app run: the install referrer handed to it goes nowhere.
package com.appsflyer;

import android.content.Context;
import android.content.Intent;

public class AppsFlyerLib {

	public void onReceive(Context context, Intent intent) {
	}
}
