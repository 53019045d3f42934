/*
 * Handles the install broadcast that carries a "referrer" extra. A non-null referrer is saved
 * through SharedPreffsManager, and the value is logged even when null. The same intent is then
 * passed to the AppsFlyer and Google Analytics campaign receivers, so each library also sees it.
 */
package com.welnonex.ga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.logic.infrastructure.Logger;

public class InstallReceiver extends BroadcastReceiver {

    @Override
	public void onReceive(Context context, Intent intent) {
    	
    	SharedPreffsManager sp = new SharedPreffsManager(context);
        
    	String referrer = intent.getStringExtra("referrer");
        
        if(referrer != null) {
        	sp.saveGAReferrer(referrer);
        }
        
        Logger.log(Logger.LogLevel.INFO, "Invoked with referrer: " + referrer);

        new AppsFlyerLib().onReceive(context, intent);
        
        new CampaignTrackingReceiver().onReceive(context, intent);
    }
}
