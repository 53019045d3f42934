package com.welnonex;

import android.app.Application;

import com.welnonex.communication.pojos.User;
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.library.R;
import com.welnonex.service.SoundsManager;
import com.welnonex.utils.DeviceUtils;

/**
 * The application: reachable from anywhere, it names the app mode and where the server is.
 */
public abstract class WelnonexApplication extends Application {

	public enum AppMode {
		CONTACTBOX
	}

	private static WelnonexApplication _application;
	private static SharedPreffsManager _preferences;
	private static SoundsManager _soundsManager;

	@Override
	public void onCreate() {
		super.onCreate();
		_application = this;
		_preferences = new SharedPreffsManager(this);
		_soundsManager = new SoundsManager();
	}

	public static WelnonexApplication getApplication() {
		return _application;
	}

	public static boolean isContactBox() {
		return getApplication().getAppMode() == AppMode.CONTACTBOX;
	}

	public static SharedPreffsManager getPreferneces() {
		return _preferences;
	}

	public static SoundsManager getSoundsManager() {
		return _soundsManager;
	}

	/**
	 * The signed-in user's numeric id, as board posts name their senders and ring contacts that
	 * are users carry it; -1 before sign-in.
	 */
	public static long getAppUserId() {
		User user = getPreferneces().getUser();
		return user == null ? -1 : user.userId;
	}

	/**
	 * Who this device and user are, for problem reports.
	 */
	public static String getUserDataAsString() {
		User user = getPreferneces().getUser();
		return "Device ID: " + DeviceUtils.getDeviceUniqueId() + "\nUser ID: " + (user == null ? "" : user.uid)
				+ "\nVersion: " + DeviceUtils.getClientVersion() + "\nDevice: " + DeviceUtils.getDeviceString();
	}

	/**
	 * The server's base URL, ending in "/": the stored setting when there is one, else the one the
	 * app is built with.
	 */
	public String getServer() {
		String server = getPreferneces().getServerUrl();
		return server != null ? server : getString(R.string.server_url);
	}

	public String getPushSenderId() {
		return getString(R.string.push_sender_id);
	}

	public abstract AppMode getAppMode();

	public abstract String getAppModePrefix();

	public abstract String getPlayStoreLink();

	public abstract String[] getPermissions();
}
