package com.welnonex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Hears each incoming SMS and hands its sender's number to WelnonexService for caller ID.
 */
public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages != null && messages.length > 0 && messages[0] != null) {
			WelnonexService.startServiceForIncomingSms(context, messages[0].getOriginatingAddress());
		}
	}
}
