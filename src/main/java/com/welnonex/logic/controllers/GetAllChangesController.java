/*
 * Asks the server for everything changed since the last sync and applies the answer.
 * sendGetAllChangesRequest first refreshes the service's cache, preferences and manager
 * references. It then builds a payload of locale, timezone, client version, packed device data and
 * one last-update time per change type, and queues it with this controller as handler. dataReady
 * checks the request data and response type, stores the config, notification, board and user
 * sections through those references, then passes the response to the base class. onErrorResponse
 * opens forced deactivation at most once per instance and forwards every error to the listeners.
 */
package com.welnonex.logic.controllers;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.welnonex.WelnonexApplication;
import com.welnonex.board.BoardsManager;
import com.welnonex.cache.ObjectsCache;
import com.welnonex.communication.ControllerRequestData;
import com.welnonex.communication.ErrorData;
import com.welnonex.communication.RequestsQueue;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.User;
import com.welnonex.communication.pojos.getmetadata.GetAllChangesResponse;
import com.welnonex.communication.pojos.getmetadata.GetAllChangesToSendType;
import com.welnonex.communication.pojos.getmetadata.GetAllConfigChangeResponseConfiguration;
import com.welnonex.communication.pojos.getmetadata.GetAllConfigChangesToSend;
import com.welnonex.communication.requests.GetAllConfigChangesRequest;
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.service.NotificationsManager;
import com.welnonex.service.WelnonexService;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.ui.activities.DeactivateOrForgetActivity;
import com.welnonex.user.UserManager;
import com.welnonex.utils.AppVersionsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

public class GetAllChangesController extends AsynchController {

	/**
	 * Joins the eight device fields. They are filled in this order: manufacturer, model, SDK
	 * level, carrier, density bucket, resolution, brand and display build.
	 */
	private final String STRING_SEPERATOR = "+";
	private final String DEVICE_DATA_STRING_FORMAT = "%s"+STRING_SEPERATOR +
										"%s"+STRING_SEPERATOR +
										"%s"+STRING_SEPERATOR +
										"%s"+STRING_SEPERATOR +
										"%s"+STRING_SEPERATOR + 
										"%s"+STRING_SEPERATOR +
										"%s"+STRING_SEPERATOR +
										"%s";
	
	/**
	 * Keys recognised in the server's config section. saveConfigurationToObjectCache ignores
	 * entries with any other key.
	 */
	private final String CALLER_ID_Y_KEY = "callerid_y";
	private final String CALLER_ID_HEIGHT_KEY = "callerid_height";
	private final String CAMERA_COMPRESSION_KEY = "camera_compression";
	private final String CAMERA_MAX_WIDTH_KEY = "camera_maxwidth";
	private final String CAMERA_MAX_HEIGHT_KEY = "camera_maxheight";
	private final String INITIAL_RING_STATUS  = "initial_ring_status"; 
	private final String LATEST_VERSION = "latest_version";
	
	/**
	 * Set by populateServiceRelatedRepositories on every send. dataReady uses whatever the last
	 * send captured, and it stores nothing while the preferences reference is still null.
	 */
	private SharedPreffsManager _sharedPreffsManager;
	private NotificationsManager _notificationsManager;
	private BoardsManager _boardsManager;
	private UserManager _userManager;
	
	/**
	 * Set on the first DEACTIVATE_USER error and never cleared here, so the deactivation screen
	 * opens once per controller. The lock makes the check-and-set atomic across callback threads.
	 */
	private boolean _alreadyDeactivatedUser = false;
	private ReentrantLock _reentrantLock = new ReentrantLock();

    /**
     * This class's own service and cache references, separate from the same-named base-class
     * fields. The service comes from the constructor and the cache is re-read on each send.
     */
    private WelnonexService _welnonexService;
    private ObjectsCache _objectsCache;
    
    
	/**
	 * Only the service is stored here. The managers are fetched later, at send time.
	 */
	public GetAllChangesController(WelnonexService welnonexService) {
		super();		
		_welnonexService = welnonexService;
	}
	
	
    public void sendGetAllChangesRequest( IOnDataObjectReady listener,
            User user, WelnonexService.ChangeType[] changeTypes) {

    	// Must run first, because the change-type switch below and dataReady both read the
    	// managers it fetches.
    	populateServiceRelatedRepositories();
    	
    	// A null listener keeps the existing list. Otherwise the list is replaced by one holding
    	// only this listener.
    	if(listener!=null){
    		List<IOnDataObjectReady>  callbacks = new ArrayList<IOnDataObjectReady>();
    		callbacks.add(listener);
    		this._callbacks = callbacks;
    	}
    	
		if (user != null) {
			String locale = Locale.getDefault().getLanguage();
	        // Whole hours of the current UTC offset, truncated by integer division. For +5:30,
	        // 19800000 ms / 3600000 = 5; for -3:30 the result is -3.
	        int timeZoneOffset = TimeZone.getDefault().getOffset(new Date().getTime()) / (1000 * 60 * 60);
	        // Produces "gmt+5" or "gmt-3". Zero gets a plus sign ("gmt+0"), while negative values
	        // carry their own minus sign.
	        String timezone = "gmt" + (timeZoneOffset >= 0 ? "+" : "") + timeZoneOffset + "";
	        String clientVersion = "";
	        PackageManager packageManager = _welnonexService.getPackageManager();
	        PackageInfo packageInfo = null;
	        try {
	        	packageInfo = packageManager.getPackageInfo(_welnonexService.getPackageName(), 0);
	        	clientVersion = packageInfo.versionName;
	        } catch (PackageManager.NameNotFoundException e) {			
				Logger.catchAll(e);
	        }
	        int sdkVersion = android.os.Build.VERSION.SDK_INT;
	        TelephonyManager telephonyManager = (TelephonyManager) _welnonexService.getSystemService(_welnonexService.TELEPHONY_SERVICE);
	        String manufacturer = Build.MANUFACTURER;
	        String model = Build.MODEL;
	        String device = Build.DISPLAY;
	        String product = Build.BRAND;
	        String carrier = telephonyManager.getNetworkOperatorName();
	        int density = _welnonexService.getResources().getDisplayMetrics().densityDpi;
	        String pixels; 
	        // Only the four exact density constants map to a bucket name. Any other value, such as
	        // 480 dpi, is sent as "ndpi".
	        switch (density) {
				case DisplayMetrics.DENSITY_HIGH:
					pixels = "hdpi";
					break;

				case DisplayMetrics.DENSITY_MEDIUM:
					pixels = "mdpi";
					break;

				case DisplayMetrics.DENSITY_LOW:
					pixels = "ldpi";
					break;
					
				case DisplayMetrics.DENSITY_XHIGH:
					pixels = "xhdpi";
					break;

				default:
					pixels = "ndpi";
					break;
			}
	        
	        Display display = ((WindowManager) _welnonexService.getSystemService(_welnonexService.WINDOW_SERVICE)).getDefaultDisplay();
	        int width = display.getWidth(); 
	        int height = display.getHeight();
	        // Height comes first: a display 720 wide and 1280 tall gives "1280x720".
	        String resolution = height + "x" + width;
	        
	        // Example: "maker+model+19+carrier+hdpi+1280x720+brand+build", with the SDK int
	        // written as its decimal text.
	        String deviceDataString = String.format(DEVICE_DATA_STRING_FORMAT, manufacturer, model, sdkVersion, carrier, pixels, resolution, product, device);
	        
			GetAllConfigChangesToSend getAllConfigChangesToSend = new GetAllConfigChangesToSend();
			getAllConfigChangesToSend.locale = locale;
			getAllConfigChangesToSend.timezone = timezone;
			getAllConfigChangesToSend.clientversion = clientVersion; 
			getAllConfigChangesToSend.osversion = sdkVersion + "";
			getAllConfigChangesToSend.model = deviceDataString;
			
			// One entry per requested type, kept in the same order. An empty changeTypes array
			// yields an empty changerequest.
			GetAllChangesToSendType getAllChangesToSendTypes[] = new GetAllChangesToSendType[changeTypes.length];
			
			int currentChangesToSendTypeIndex = 0;
			
			for (WelnonexService.ChangeType currentChangeType : changeTypes) {
				GetAllChangesToSendType getAllChangesToSendType = new GetAllChangesToSendType();
				// The enum name in lower case, so NOTIFS becomes "notifs".
				getAllChangesToSendType.infotype = currentChangeType.name().toLowerCase();
				
				switch (currentChangeType) {
				case CONFIG:
					// The stored config time is sent only when the service supplied a cache.
					// Without a cache, the time sent is 0.
					if(_objectsCache != null) {
						getAllChangesToSendType.lastupdate = _welnonexService.sharedPreferences().getConfigLastUpdateTime();
					} else {
						getAllChangesToSendType.lastupdate = 0;
					}
					break;
				case NOTIFS:
					getAllChangesToSendType.lastupdate = _notificationsManager.getLastUpdateTime();
					break;
				case BOARDS:
					getAllChangesToSendType.lastupdate = _boardsManager.getLastUpdateTime();
					break;
				case USER:
					getAllChangesToSendType.lastupdate = _userManager.getLastUpdateTime();
					break;
				// Unknown types are logged but still added to the array, with lastupdate left as
				// constructed.
				default:
					Logger.log(Logger.LogLevel.WARNING, "Unknown change type requested in getAllChanges:" + currentChangeType.name() );
					break;
				}
				
				getAllChangesToSendTypes[currentChangesToSendTypeIndex++] = getAllChangesToSendType;
			}
			
			getAllConfigChangesToSend.changerequest = getAllChangesToSendTypes;
			
		
			GetAllConfigChangesRequest getAllConfigChangesRequest = new GetAllConfigChangesRequest(
					user.devID, user.uid, user.devToken,
					getAllConfigChangesToSend);
			
			
			// Tags the request as ALL_CONFIG_DATA. dataReady rejects any call whose request data
			// or request type is null.
			GetAllChangesRequestData requestData = new GetAllChangesRequestData(
					ControllerRequestData.RequestType.ALL_CONFIG_DATA, getAllConfigChangesToSend);
			RequestsQueue.sendAsynchPojoRequest( getAllConfigChangesRequest, GetAllChangesController.this, requestData);


		} else {
				// With a null user nothing is sent. A general internal error goes to the listeners
				// instead, which may include the listener just registered.
				notifyListenersOfErrorResponse(new ErrorData(ErrorData.ErrorCode.INVALID_GENERAL_INTERNAL_ERROR));
		}
	}
    
	/**
	 * Any failed check below goes through onErrorResponse, which also notifies the listeners. A
	 * null pojo produces no notification at all.
	 */
	@Override
	public void dataReady(Pojo pojo, ControllerRequestData requestDataSent) {

	
		if(requestDataSent == null){
			onErrorResponse(new ErrorData(ErrorData.ErrorCode.INVALID_GENERAL_INTERNAL_ERROR));
			return;
		}
		
		 ControllerRequestData.RequestType requestTypeSent = requestDataSent.getRequestType();


		 
		if(requestTypeSent == null){
			onErrorResponse(new ErrorData(ErrorData.ErrorCode.INVALID_GENERAL_INTERNAL_ERROR));
			return;
		}


		if (pojo != null) {
			if(_sharedPreffsManager != null) {
				Class<GetAllChangesResponse> GetAllChangesClass = GetAllChangesResponse.class;
				Class<? extends Pojo> receivedResponsePojoClass = 	pojo.getClass();
				
				// isAssignableFrom also accepts subclasses of GetAllChangesResponse. Any other
				// response type is reported as an internal error.
				if(!GetAllChangesClass.isAssignableFrom(receivedResponsePojoClass)){
					onErrorResponse(new ErrorData(ErrorData.ErrorCode.INVALID_GENERAL_INTERNAL_ERROR));
					return;
				}
				
				GetAllChangesResponse getAllChangesResponse = (GetAllChangesResponse)pojo; 
				
				// Each section is applied only when present, so one response can update any subset
				// of config, notifications, boards and user.
				if(getAllChangesResponse.config != null)
				{
					// Saved before the entries are applied. This is the time the CONFIG case sends
					// on the next request.
					_welnonexService.sharedPreferences().saveConfigLastUpdateTime(getAllChangesResponse.config.lastupdate);
					
					saveConfigurationToObjectCache(getAllChangesResponse);
																	
				}
				
				if(getAllChangesResponse.notifs != null)
				{
					_notificationsManager.updateNotifications(getAllChangesResponse.notifs);
				}
				
				if(getAllChangesResponse.boards != null)
				{
					_boardsManager.updateBoardsListFromServer(getAllChangesResponse.boards);
				}
				
				if(getAllChangesResponse.user != null)
				{
					_userManager.updateUserDataFromServer(getAllChangesResponse.user);
				}
			}
			else 
			{
				// The response still reaches the listeners below, even though nothing was stored.
				Logger.log(Logger.LogLevel.ERROR, "Shared Preferences not avaialble for updating of config parameters");
			}
			
			// notify changes to listeners
			super.dataReady(pojo);
		}
	}
	
	@Override
	public void onErrorResponse(ErrorData errorData) {

		// Only DEACTIVATE_USER opens the deactivation screen. Every error, including a null one,
		// still reaches the listeners at the end.
		if(errorData != null){
			ErrorData.ErrorCode erroCode = errorData.getErrorCode();
			if(erroCode != null && erroCode.equals(ErrorData.ErrorCode.DEACTIVATE_USER)){
				try {
					_reentrantLock.lock();

					if(!_alreadyDeactivatedUser)
					{
						_alreadyDeactivatedUser = true;
						
						Intent intentForceDeactivation = new Intent(
								WelnonexApplication.getApplication(),
								DeactivateOrForgetActivity.class);

						Bundle bundle = new Bundle();
						bundle.putInt(DeactivateOrForgetActivity.DEACTIVATE_OR_FORGET_KEY, DeactivateOrForgetActivity.FORCED_DEACTIVATION);
						intentForceDeactivation.putExtras(bundle);

						// Needed because the activity is started from the application context
						// rather than from an activity.
						intentForceDeactivation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						WelnonexApplication.getApplication().startActivity(intentForceDeactivation);
					}
					
				} finally {
					_reentrantLock.unlock();
				}

			}
		}
		
		notifyListenersOfErrorResponse(errorData);
	}
    	
	/**
	 * Writes each recognised entry to shared preferences, except the latest version, which goes to
	 * AppVersionsManager. No ObjectsCache is touched.
	 */
	private void saveConfigurationToObjectCache(
			GetAllChangesResponse getAllChangesResponse) {
		
		SharedPreffsManager		sharedPreferences =	_welnonexService.sharedPreferences();

		if(getAllChangesResponse.config.config != null) {
			
			// Entries are handled independently. A null entry is skipped, and a value that fails
			// to parse is logged, so the remaining entries are still applied.
			for (int i = 0; i < getAllChangesResponse.config.config.length; i++)
			{	
				GetAllConfigChangeResponseConfiguration getAllConfigChangeResponseConfiguration = getAllChangesResponse.config.config[i];
				if(getAllConfigChangeResponseConfiguration == null ) {
					continue;
				}
				if(getAllConfigChangeResponseConfiguration.key.equals(CALLER_ID_Y_KEY))
				{	
					try {
						// Integer.valueOf throws on non-numeric text such as "12px"; the catch
						// below logs it and moves on.
						int callerIDTop = Integer.valueOf(getAllConfigChangeResponseConfiguration.value);
						sharedPreferences.saveCallerIdY(callerIDTop);
					} catch (Exception e) {
						Logger.e("Text", e, "CALLER_ID_Y_KEY");
					}                	
				}
				else if(getAllConfigChangeResponseConfiguration.key.equals(CALLER_ID_HEIGHT_KEY))
				{
					try {
						int callerIDHeight = Integer.valueOf(getAllConfigChangeResponseConfiguration.value);
						sharedPreferences.saveCallerIdHeight(callerIDHeight);
					} catch (Exception e) {
						Logger.e("Text", e, "CALLER_ID_HEIGHT_KEY");
					}                	
				}
				else if(getAllConfigChangeResponseConfiguration.key.equals(CAMERA_COMPRESSION_KEY))
				{
					try {
						int cameraCompression = Integer.valueOf(getAllConfigChangeResponseConfiguration.value);
						sharedPreferences.saveCameraCompression(cameraCompression);
					} catch (Exception e) {
						Logger.e("Text", e, "CAMERA_COMPRESSION_KEY");
					}                	
				}
				else if(getAllConfigChangeResponseConfiguration.key.equals(CAMERA_MAX_WIDTH_KEY))
				{
					try {
						int cameraMaxWidth = Integer.valueOf(getAllConfigChangeResponseConfiguration.value);
						sharedPreferences.saveCameraMaxWidth(cameraMaxWidth);
					} catch (Exception e) {
						Logger.e("Text", e, "CAMERA_MAX_WIDTH_KEY");
					}                	
				}
				else if(getAllConfigChangeResponseConfiguration.key.equals(CAMERA_MAX_HEIGHT_KEY))
				{
					try {
						int cameraMaxHeight = Integer.valueOf(getAllConfigChangeResponseConfiguration.value);
						sharedPreferences.saveCameraMaxHeight(cameraMaxHeight);
					} catch (Exception e) {
						Logger.e("Text", e, "CAMERA_MAX_HEIGHT_KEY");
					}                	
				}
				else if(getAllConfigChangeResponseConfiguration.key.equals(LATEST_VERSION))
				{
					try
					{
						// The value may hold two comma-separated versions. With "120,45", the
						// contact box build uses 45 and any other build uses 120; a single "120"
						// gives 120 in both.
						String[] splitedVersion = getAllConfigChangeResponseConfiguration.value.split(",");
						String parsedValue;
						//ContactBox is in 2nd index
						if(splitedVersion.length > 1 && WelnonexApplication.isContactBox())
						{
							parsedValue = splitedVersion[1];
						}
						else
						{
							parsedValue = splitedVersion[0];
						}
						// A parse failure is caught below, and AppVersionsManager is left
						// unchanged.
						int latestVersion = Integer.valueOf(parsedValue);
						
						//Firing an update to the AppVersionsManager to act accordingly
						AppVersionsManager.getInstance().updateLatestVersion(latestVersion);
					}
					catch (Exception e) 
					{
						Logger.e(e, "Failed to parse LATEST_VERSION");
					} 
				}
				else if(getAllConfigChangeResponseConfiguration.key.equals(INITIAL_RING_STATUS))
				{	
					try {
						int initialRingStatus = Integer.valueOf(getAllConfigChangeResponseConfiguration.value);
						
						sharedPreferences.saveInitialRingStatus(initialRingStatus);
						
					} catch (Exception e) {
						Logger.e("Failed to store config", e, "INITIAL_RING_STATUS");
					}                	
				}
				else
				{
					// Unrecognised keys are ignored.
					continue;
				}
			} 
		}
	}
    
    /**
     * Re-read from the service on every send, so replacements made in the service are picked up by
     * the next request.
     */
    private void populateServiceRelatedRepositories() {
    	_objectsCache = _welnonexService.cache();   
        _sharedPreffsManager = _welnonexService.sharedPreferences(); 
        _notificationsManager = _welnonexService.notificationsManager();
        _boardsManager = _welnonexService.boardsManager();
        _userManager = _welnonexService.userManager(); 
    }
	
    
	/**
	 * Request data handed to RequestsQueue. Both constructors forward only the request type to
	 * ControllerRequestData.
	 */
	public static class GetAllChangesRequestData extends ControllerRequestData
	{
		public GetAllChangesRequestData(RequestType requestType,  GetAllConfigChangesToSend request) {
			super(requestType);
		}
		
		public GetAllChangesRequestData(RequestType requestType) {
			super(requestType);
		}
	}
}
