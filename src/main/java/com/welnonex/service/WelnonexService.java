package com.welnonex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welnonex.WelnonexApplication;
import com.welnonex.communication.pojos.ringify.RingifySetMetaDataToSend;
import com.welnonex.db.OfflineDataManager;
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.ring.LorUpdateListener;
import com.welnonex.ring.RingsManager;
import com.welnonex.ringify.RingifyManager;
import com.welnonex.user.UserManager;

/**
 * The app's bound service: it owns the local database and the managers that the screens work
 * through.
 */
public class WelnonexService extends Service {

	public enum ChangeType {
		CONFIG, NOTIFS, BOARDS, USER
	}

	public class LocalBinder extends Binder {
		public WelnonexService getService() {
			return WelnonexService.this;
		}
	}

	private final IBinder _binder = new LocalBinder();
	private OfflineDataManager _offlineDataManager;
	private SharedPreffsManager _sharedPreffsManager;
	private UserManager _userManager;
	private RingsManager _ringsManager;
	private RingifyManager _ringifyManager;

	@Override
	public void onCreate() {
		super.onCreate();
		_sharedPreffsManager = WelnonexApplication.getPreferneces();
		_offlineDataManager = new OfflineDataManager(this);
		_offlineDataManager.open();
		_userManager = new UserManager(_sharedPreffsManager);
		_ringsManager = new RingsManager(_offlineDataManager, _userManager);
		_ringifyManager = new RingifyManager(this, _userManager, _ringsManager);
		// Jobs left from before, such as ones the server could not take then
		_ringifyManager.sendRingifyJobs();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	@Override
	public void onDestroy() {
		_offlineDataManager.close();
		super.onDestroy();
	}

	public SharedPreffsManager sharedPreferences() {
		return _sharedPreffsManager;
	}

	public UserManager userManager() {
		return _userManager;
	}

	public RingsManager ringsManager() {
		return _ringsManager;
	}

	/**
	 * Brings the list of rings and each changed ring from the server into the local database.
	 */
	public void sendGetLORRequest() {
		_ringsManager.sendGetLORRequest();
	}

	public void getLor(LorUpdateListener listener) {
		_ringsManager.getLor(listener);
	}

	/**
	 * Queues a ring made from photographed pages and sends it to the server; false when it could
	 * not be queued.
	 */
	public boolean addRingifyJob(RingifySetMetaDataToSend metadata, String[] files) {
		return _ringifyManager.addRingifyJob(metadata, files);
	}
}
