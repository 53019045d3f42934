package com.welnonex.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welnonex.WelnonexApplication;
import com.welnonex.communication.pojos.User;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.service.Category;

import java.util.Locale;

/**
 * The app's settings and small saved values, all in one preferences file.
 */
public class SharedPreffsManager {

	public static final String PREFERENCES_NAME = "WelnonexSharedPreffs";

	private static final String DEVICE_UNIQUE_ID_KEY = "device_unique_id";
	private static final String COUNTRY_CODE_KEY = "country_code";
	private static final String SERVER_URL_KEY = "server_url";
	private static final String USER_KEY = "user";
	private static final String EDITED_CONTACT_NEEDS_UPDATE_KEY = "edited_contact_needs_update";
	private static final String BOARD_TIP_SHOWN_KEY = "board_tip_shown";
	private static final String GROUP_MESSAGE_TIP_SHOWN_KEY = "group_message_tip_shown";
	private static final String LAST_GROUPING_CATEGORY_KEY = "last_grouping_category_";
	private static final String LAST_GROUPING_GROUP_KEY = "last_grouping_group_";
	private static final String CONFIG_LAST_UPDATE_TIME_KEY = "config_last_update_time";
	private static final String CALLER_ID_Y_KEY = "callerid_y";
	private static final String CALLER_ID_HEIGHT_KEY = "callerid_height";
	private static final String CAMERA_COMPRESSION_KEY = "camera_compression";
	private static final String CAMERA_MAX_WIDTH_KEY = "camera_maxwidth";
	private static final String CAMERA_MAX_HEIGHT_KEY = "camera_maxheight";
	private static final String INITIAL_RING_STATUS_KEY = "initial_ring_status";
	private static final String LATEST_VERSION_KEY = "latest_version";
	private static final String GA_REFERRER_KEY = "ga_referrer";
	private static final String SHARING_AND_CREATION_PROPOSED_KEY = "sharing_and_creation_proposed_";

	private static final String NOTIFICATIONS_ENABLED_KEY = "notifications_enabled";

	private final SharedPreferences _preferences;

	public SharedPreffsManager(Context context) {
		_preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public String getDeviceUniqueId() {
		return _preferences.getString(DEVICE_UNIQUE_ID_KEY, null);
	}

	public void saveDeviceUniqueId(String deviceId) {
		_preferences.edit().putString(DEVICE_UNIQUE_ID_KEY, deviceId).commit();
	}

	/**
	 * The country phone numbers are read in: the saved one, else the device's locale; null when
	 * neither is known.
	 */
	public String getCountryCode() {
		String country = _preferences.getString(COUNTRY_CODE_KEY, Locale.getDefault().getCountry());
		return country == null || country.length() == 0 ? null : country.toUpperCase(Locale.US);
	}

	/**
	 * The server's base URL when set here; null means the built-in one.
	 */
	public String getServerUrl() {
		return _preferences.getString(SERVER_URL_KEY, null);
	}

	public void saveServerUrl(String serverUrl) {
		_preferences.edit().putString(SERVER_URL_KEY, serverUrl).commit();
	}

	/**
	 * The signed-in user, or null before the device is signed in.
	 */
	public User getUser() {
		String json = _preferences.getString(USER_KEY, null);
		if (json == null) {
			return null;
		}
		try {
			return new ObjectMapper().readValue(json, User.class);
		} catch (Exception e) {
			Logger.catchAll(e);
			return null;
		}
	}

	public void saveUser(User user) {
		try {
			_preferences.edit().putString(USER_KEY, user == null ? null : new ObjectMapper().writeValueAsString(user)).commit();
		} catch (Exception e) {
			Logger.catchAll(e);
		}
	}

	/**
	 * Whether a screen showing ring contacts should read them again.
	 */
	public boolean getEditedContactNeedsUpdate() {
		return _preferences.getBoolean(EDITED_CONTACT_NEEDS_UPDATE_KEY, true);
	}

	public void saveEditedContactNeedsUpdate(boolean needsUpdate) {
		_preferences.edit().putBoolean(EDITED_CONTACT_NEEDS_UPDATE_KEY, needsUpdate).commit();
	}

	public boolean getShouldShowBoardTip() {
		return !_preferences.getBoolean(BOARD_TIP_SHOWN_KEY, false);
	}

	public boolean getShouldShowGroupMessageTip() {
		return !_preferences.getBoolean(GROUP_MESSAGE_TIP_SHOWN_KEY, false);
	}

	public void saveGroupMessageTipShown() {
		_preferences.edit().putBoolean(GROUP_MESSAGE_TIP_SHOWN_KEY, true).commit();
	}

	/**
	 * The name of the category a ring's contacts were last grouped by, or null.
	 */
	public String getLastGroupingCategoryName(int ringId) {
		return _preferences.getString(LAST_GROUPING_CATEGORY_KEY + ringId, null);
	}

	/**
	 * The group that was open when the ring's contacts were last grouped by the category, or null.
	 */
	public String getLastGroupingGroupName(int ringId, Category category) {
		return _preferences.getString(LAST_GROUPING_GROUP_KEY + ringId + "_" + category.name(), null);
	}

	public void saveLastGrouping(int ringId, Category category, String groupName) {
		_preferences.edit().putString(LAST_GROUPING_CATEGORY_KEY + ringId, category.name())
				.putString(LAST_GROUPING_GROUP_KEY + ringId + "_" + category.name(), groupName).commit();
	}

	/**
	 * A new prefix for the files of one ringify session, from the same sequence the ringify queue
	 * keeps.
	 */
	public String getRingifyUniquePrefix() {
		return new RingifyRepository(WelnonexApplication.getApplication()).getRingifyUniquePrefix();
	}

	/**
	 * When the server last changed the configuration values; 0 before the first sync.
	 */
	public long getConfigLastUpdateTime() {
		return _preferences.getLong(CONFIG_LAST_UPDATE_TIME_KEY, 0);
	}

	public void saveConfigLastUpdateTime(long lastUpdateTime) {
		_preferences.edit().putLong(CONFIG_LAST_UPDATE_TIME_KEY, lastUpdateTime).commit();
	}

	public void saveCallerIdY(int callerIdY) {
		_preferences.edit().putInt(CALLER_ID_Y_KEY, callerIdY).commit();
	}

	public void saveCallerIdHeight(int callerIdHeight) {
		_preferences.edit().putInt(CALLER_ID_HEIGHT_KEY, callerIdHeight).commit();
	}

	public void saveCameraCompression(int cameraCompression) {
		_preferences.edit().putInt(CAMERA_COMPRESSION_KEY, cameraCompression).commit();
	}

	public void saveCameraMaxWidth(int cameraMaxWidth) {
		_preferences.edit().putInt(CAMERA_MAX_WIDTH_KEY, cameraMaxWidth).commit();
	}

	public void saveCameraMaxHeight(int cameraMaxHeight) {
		_preferences.edit().putInt(CAMERA_MAX_HEIGHT_KEY, cameraMaxHeight).commit();
	}

	public int getCameraCompression() {
		return _preferences.getInt(CAMERA_COMPRESSION_KEY, 0);
	}

	public int getCameraMaxWidth() {
		return _preferences.getInt(CAMERA_MAX_WIDTH_KEY, 0);
	}

	public int getCameraMaxHeight() {
		return _preferences.getInt(CAMERA_MAX_HEIGHT_KEY, 0);
	}

	public void saveInitialRingStatus(int initialRingStatus) {
		_preferences.edit().putInt(INITIAL_RING_STATUS_KEY, initialRingStatus).commit();
	}

	/**
	 * The newest version of the app the server offers.
	 */
	public void saveLatestVersion(int latestVersion) {
		_preferences.edit().putInt(LATEST_VERSION_KEY, latestVersion).commit();
	}

	/**
	 * The install referrer the store handed over when the app was installed.
	 */
	public void saveGAReferrer(String referrer) {
		_preferences.edit().putString(GA_REFERRER_KEY, referrer).commit();
	}

	/**
	 * Whether push messages show as notifications; they do until the user turns them off.
	 */
	public boolean getNotificationsEnabledSetting() {
		return _preferences.getBoolean(NOTIFICATIONS_ENABLED_KEY, true);
	}

	/**
	 * Whether finishing the preview ring was already proposed, or the ring was finished.
	 */
	public boolean getSharingAndCreationProposed(int ringId) {
		return _preferences.getBoolean(SHARING_AND_CREATION_PROPOSED_KEY + ringId, false);
	}

	public void saveSharingAndCreationProposed(int ringId) {
		_preferences.edit().putBoolean(SHARING_AND_CREATION_PROPOSED_KEY + ringId, true).commit();
	}
}
