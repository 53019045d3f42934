/*
 * Handles push messages from the GCM library. Each message is read from its extras and reported to
 * stats. Then, by event type and by the ring or board id, a WelnonexService refresh is started. If
 * notifications are enabled in preferences, a system notification is posted that opens a board,
 * LorActivity or NotificationActivity when tapped. Notification ids come from a counter kept in
 * SharedPreferences. When the app is later opened from such a notification,
 * doWhateverNeededWhenOpenedUponNotificationIfApplicable reads the extras set here, reports the
 * open and clears every notification.
 */
package com.welnonex.logic.infrastructure;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.welnonex.WelnonexApplication;
import com.welnonex.board.Board;
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger.LogLevel;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.logic.infrastructure.stats.StatsParams;
import com.welnonex.service.WelnonexBackgroundTask;
import com.welnonex.service.WelnonexService;
import com.welnonex.ui.activities.LorActivity;
import com.welnonex.ui.activities.NotificationActivity;
import com.welnonex.ui.activities.board.BoardActivity;
import com.welnonex.utils.IntentsUtil;

/**
 * Handles GCM push messages: starts data refreshes through WelnonexService, then posts a system
 * notification whose tap target depends on the event type.
 */
public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Event-type codes compared with the eventtype extra. The routing below checks only CP, BP, RE
	 * and SC; any other code gets no type-specific refresh and opens NotificationActivity.
	 */
	private static final String CONTACT_ADDED = "CA";
	private static final String USER_JOINED = "UJ";
	private static final String CHAT_POST = "CP";
	private static final String BOARD_POST = "BP";
	private static final String RING_EDITED = "RD";
	private static final String RING_SHARED = "SC";
	private static final String RING_READY = "RE";
	private static final String CONTACT_UPDATED = "CU";
	private static final String CONTACT_DELETED = "CD";
	private static final String RING_ANY_CHANGE = "RC";
	/**
	 * SharedPreferences key holding the last id handed out by generateNewNotificationId.
	 */
	private static final String LAST_NOTIFICATION_KEY = "lastNotificationKey";
	/**
	 * Keys of the extras the push message carries.
	 */
	static private final String EXTRA_MESSAGE_KEY = "message";
	static private final String EXTRA_BADGE_KEY = "badge";
	static private final String EXTRA_FROM_KEY = "from";
	static private final String EXTRA_SOUND_KEY = "sound";
	static private final String EXTRA_COLLAPSE_KEY = "collapse_key";
	static private final String EXTRA_RING_ID_KEY = "rid";
	static private final String EXTRA_BOARD_ID_KEY = "bid";
	static private final String EXTRA_MSG_KEY = "msg";
	static private final String EXTRA_EVENTTYPE_KEY = "eventtype";

	@Override
	protected void onError(Context context, String errorId) {
		Logger.log(LogLevel.DEBUG, "GCMIntentService: onError");
	}

	@Override
	protected String[] getSenderIds(Context context) {
		// Registers for pushes from a single sender, whose id comes from the application.
		return new String[] { WelnonexApplication.getApplication().getPushSenderId() };
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		Logger.log(LogLevel.DEBUG, "GCMIntentService: onMessage");

		// Any exception thrown below, such as a missing eventtype making equals throw, is logged
		// by the outer catch and nothing more happens.
		try {
			Bundle extras = intent.getExtras();

			String msg;
			String sound;
			String ringId;
			String boardId;
			String notification_type;

			// If the intent has no extras, getString is called on null and throws, so the method
			// returns before anything is reported.
			try {
				msg = extras.getString(EXTRA_MESSAGE_KEY);
				extras.getString(EXTRA_BADGE_KEY);
				extras.getString(EXTRA_FROM_KEY);
				sound = extras.getString(EXTRA_SOUND_KEY);
				extras.getString(EXTRA_COLLAPSE_KEY);
				ringId = extras.getString(EXTRA_RING_ID_KEY);
				boardId = extras.getString(EXTRA_BOARD_ID_KEY);
				extras.getString(EXTRA_MSG_KEY);
				notification_type = extras.getString(EXTRA_EVENTTYPE_KEY);
			} catch (Exception ex) {
				Logger.e(ex, "Error getting extra's from notification intent");
				return;
			}

			StatsParams notificationReceivedParams = new StatsParams();
			notificationReceivedParams.put("Notification", notification_type);
			Stats.reportSilentStatisticsEvent("Notification Received", notificationReceivedParams);

			// A missing or non-numeric rid leaves 0, which the checks below treat as no ring. For
			// example, "42" gives 42 and "abc" gives 0. The same holds for bid.
			long iRing = 0;
			try {
				iRing = Long.parseLong(ringId);
			} catch (Exception ex) {

			}

			long iBoard = 0;
			try {
				iBoard = Long.parseLong(boardId);
			} catch (Exception ex) {

			}

			/*
			 * Launch a service to retrieve the relevant data...
			 */
			if (iRing > 0 && (!WelnonexApplication.isContactBox()) && notification_type.equals(BOARD_POST)) {
				// Only a BP message with a positive ring id, outside contact-box mode, refreshes
				// that ring's board.
				WelnonexService.startServiceForBoardUpdate(context, iRing);
			} else if (notification_type.equals(CHAT_POST) && iBoard > 0) {
				// A CP message refreshes the chat board only when bid parsed to a positive id.
				WelnonexService.startServiceForChatUpdate(context, iBoard);
			} else if (notification_type.equals(RING_READY) || notification_type.equals(RING_SHARED)) {
				WelnonexService.startServiceForRecievingARing(context);
			}

			// When the app is in the foreground, a generic refresh runs as well, whatever the
			// event type.
			if (IntentsUtil.isWelnonexInForeground(context)) {
				WelnonexService.startServiceForGenericNotification(context);
			}

			// The refreshes above have already started, so turning notifications off still keeps
			// data in sync; it only suppresses what the user sees.
			if (!WelnonexApplication.getPreferneces().getNotificationsEnabledSetting()) {
				return;
			}

			// The title is the app name, and the push message is both the text and the ticker.
			// Auto-cancel removes the notification once it is tapped.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(WelnonexApplication.getApplication().getResources().getString(R.string.app_name)).setContentText(msg)
					.setAutoCancel(true).setTicker(msg);

			// A null or blank sound name sets no sound on the builder. A name the sounds manager
			// can't map is logged and also sets no sound.
			if (sound != null && !sound.trim().equals("")) {
				Uri soundUri = WelnonexApplication.getSoundsManager().getSoundUri(sound);
				if (soundUri != null) {
					mBuilder.setSound(soundUri);
				} else {
					Logger.log(LogLevel.ERROR, "The server sent a sound that I do not recognize! - " + sound);
				}
			}

			// In contact-box mode a BP message shows nothing; it also got no board refresh above.
			if (WelnonexApplication.isContactBox() && notification_type.equals(BOARD_POST)) {
				return;
			}

			// A launcher MAIN intent in a new task; the class set below picks the screen the tap
			// opens.
			Intent notifintent = new Intent(Intent.ACTION_MAIN);
			notifintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notifintent.addCategory(Intent.CATEGORY_LAUNCHER);

			// CP opens the chat board whose id came from bid. The opened_from_notification_type
			// extra, set on every branch, is what the open handler below looks for.
			if (notification_type.equals(CHAT_POST)) {
				notifintent.setClass(getApplicationContext(), BoardActivity.class);
				notifintent.putExtra("board_id", iBoard);
				notifintent.putExtra("board_type", Board.BoardType.CHAT);
				notifintent.putExtra("opened_from", "notification");
				notifintent.putExtra("opened_from_notification_type", notification_type);
			} else if (iRing > 0 && notification_type.equals(BOARD_POST)) {
				notifintent.setClass(getApplicationContext(), BoardActivity.class);
				notifintent.putExtra("board_id", iRing);
				notifintent.putExtra("board_type", Board.BoardType.RING);
				notifintent.putExtra("opened_from", "notification");
				notifintent.putExtra("opened_from_notification_type", notification_type);
			} else if (notification_type.equals(RING_READY) || notification_type.equals(RING_SHARED)) {
				notifintent.setClass(getApplicationContext(), LorActivity.class);
				notifintent.putExtra("opened_from_notification_type", notification_type);
			} else {
				notifintent.setClass(getApplicationContext(), NotificationActivity.class);
				notifintent.putExtra("opened_from_notification_type", notification_type);
			}

			// Intents that differ only in extras would share one PendingIntent; a new request code
			// for each notification keeps its own extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context, generateNewNotificationId(), notifintent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(contentIntent);

			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// A positive ring id is used as the notification id, so a newer push for the same ring
			// replaces the older one. The cast to int keeps only the low 32 bits. Other pushes
			// take a fresh counter id and stack, and the counter then advances twice per push:
			// from 5, the request code gets 6 and the notification 7.
			if (iRing > 0) {
				mNotificationManager.notify((int) iRing, mBuilder.build());
			} else {
				mNotificationManager.notify(generateNewNotificationId(), mBuilder.build());
			}
		} catch (Exception e) {
			Logger.e(e, "Error creating GCM Notification");
		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Logger.log(LogLevel.DEBUG, "GCMIntentService: onRegistered");
		// Hands the new registration id to WelnonexService.
		WelnonexService.startServiceForPushRegistration(context, regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Logger.log(LogLevel.DEBUG, "GCMIntentService: onUnregistered");
	}

	@Override
	protected boolean onRecoverableError(Context context, String regId) {
		Logger.log(LogLevel.DEBUG, "GCMIntentService: onRecoverableError");
		// Returning true asks the GCM base service to retry.
		return true;
	}

	/**
	 * Reads the stored counter (0 if unset), adds one, stores it with a synchronous commit and
	 * returns it, so the first call returns 1. Once it passes Integer.MAX_VALUE, Java int
	 * arithmetic wraps it to a negative value.
	 */
	public static int generateNewNotificationId() {
		SharedPreferences settings = WelnonexApplication.getApplication().getSharedPreferences(
				SharedPreffsManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		int notificationId = settings.getInt(LAST_NOTIFICATION_KEY, 0);
		notificationId = notificationId + 1;
		SharedPreferences.Editor e = settings.edit();
		e.putInt(LAST_NOTIFICATION_KEY, notificationId);
		e.commit();

		return notificationId;

	}

	/**
	 * Does its work on a WelnonexBackgroundTask. It acts only when the bundle is non-null and
	 * holds opened_from_notification_type, which every intent built in onMessage sets. It then
	 * starts a generic refresh, reports the open with that type and clears all notifications.
	 */
	public static void doWhateverNeededWhenOpenedUponNotificationIfApplicable(final Bundle bundle) {
		new WelnonexBackgroundTask(new Runnable() {

			@Override
			public void run() {
				if (bundle != null) {
					String openedFromNotificationType = bundle.getString("opened_from_notification_type");
					if (openedFromNotificationType != null) {
						WelnonexService.startServiceForGenericNotification(WelnonexApplication.getApplication());
						Stats.reportStatisticsEvent("Open Upon Notification", "Notification", openedFromNotificationType);
						clearAllNotifications();
					}
				}
			}
		}, "reportToStatsOpenUponNotificationIfApplicable").start();
	}

	/**
	 * Cancels every notification this app has posted, ring notifications included.
	 */
	public static void clearAllNotifications() {
		NotificationManager mNotificationManager = (NotificationManager) WelnonexApplication.getApplication().getSystemService(
				Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();

	}

}
