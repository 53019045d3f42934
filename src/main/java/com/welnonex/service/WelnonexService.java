package com.welnonex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welnonex.WelnonexApplication;
import com.welnonex.board.BoardsManager;
import com.welnonex.db.OfflineDataManager;
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.recents.RecentsManager;
import com.welnonex.ring.LorUpdateListener;
import com.welnonex.ring.RingContactsUpdateListener;
import com.welnonex.ring.RingsManager;
import com.welnonex.service.callbacks.ICategoryListener;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.user.UserManager;

import java.util.ArrayList;
import java.util.List;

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
	private BoardsManager _boardsManager;
	private RecentsManager _recentsManager;

	@Override
	public void onCreate() {
		super.onCreate();
		_sharedPreffsManager = WelnonexApplication.getPreferneces();
		_offlineDataManager = new OfflineDataManager(this);
		_offlineDataManager.open();
		_userManager = new UserManager(_sharedPreffsManager);
		_ringsManager = new RingsManager(_offlineDataManager, _userManager);
		_boardsManager = new BoardsManager();
		_recentsManager = new RecentsManager(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	@Override
	public void onDestroy() {
		_offlineDataManager.close();
		_recentsManager.close();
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

	public BoardsManager boardsManager() {
		return _boardsManager;
	}

	public RecentsManager recentsManager() {
		return _recentsManager;
	}

	/**
	 * Brings the list of rings and each changed ring from the server into the local database.
	 */
	public void sendGetLORRequest() {
		_ringsManager.sendGetLORRequest();
	}

	/**
	 * Changes a ring's public title, private title, notes and status on the server; null values
	 * stay as they are.
	 */
	public void sendUpdateRingRequest(String ringId, String publicTitle, String privateTitle, String notes,
			String status, IOnDataObjectReady listener) {
		_ringsManager.sendUpdateRingRequest(ringId, publicTitle, privateTitle, notes, status, listener);
	}

	public void getLor(LorUpdateListener listener) {
		_ringsManager.getLor(listener);
	}

	public void getRingContacts(String ringId, RingContactsUpdateListener listener) {
		_ringsManager.getRingContacts(Integer.valueOf(ringId), listener);
	}

	/**
	 * The ring's contacts with their mobile numbers and e-mail addresses.
	 */
	public void getRingGroupMessageProperties(String ringId, RingContactsUpdateListener listener) {
		_ringsManager.getRingContacts(Integer.valueOf(ringId), listener, true);
	}

	/**
	 * The categories the ring's contacts can be grouped by, off the caller's thread.
	 */
	public void getRingCategories(final int ringId, final ICategoryListener listener) {
		new WelnonexBackgroundTask(new Runnable() {
			@Override
			public void run() {
				List<Category> categories = new ArrayList<Category>();
				List<Integer> types = _offlineDataManager.getValidCategoriesForRing(ringId);
				for (Integer type : types == null ? new ArrayList<Integer>() : types) {
					categories.add(Category.fromType(type));
				}
				listener.onReceivedCategoriesList(categories);
			}
		}, "Get Ring Categories").start();
	}

	/**
	 * The ring's contacts filed under each category value, off the caller's thread.
	 */
	public void getCategoriesMapForRing(final int ringId, final ICategoryListener listener) {
		new WelnonexBackgroundTask(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onReceivedCategories(_offlineDataManager.getCategoryToRecsMap(ringId));
				}
			}
		}, "Get Ring Categories Map").start();
	}
}
