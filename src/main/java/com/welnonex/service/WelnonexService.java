package com.welnonex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welnonex.WelnonexApplication;
import com.google.android.gcm.GCMRegistrar;
import com.welnonex.board.Board.BoardType;
import com.welnonex.board.BoardsManager;
import com.welnonex.board.media.MediaRepository;
import com.welnonex.cache.ObjectsCache;
import com.welnonex.communication.pojos.User;
import com.welnonex.communication.pojos.ringify.RingifySetMetaDataToSend;
import com.welnonex.communication.pojos.userupdate.UpdateUserInformationToSend;
import com.welnonex.communication.requests.GetRingImageRequest;
import com.welnonex.db.OfflineDataManager;
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.communication.pojos.RingEntry;
import com.welnonex.communication.pojos.share.ContactsFromRings;
import com.welnonex.communication.pojos.share.ShareOtherInvitee;
import com.welnonex.logic.controllers.SearchController;
import com.welnonex.filesystem.FileProvider;
import com.welnonex.logic.controllers.GetAllChangesController;
import com.welnonex.logic.controllers.UserReportController;
import com.welnonex.recents.RecentsManager;
import com.welnonex.ring.LorUpdateListener;
import com.welnonex.ring.RingContactsUpdateListener;
import com.welnonex.ring.RingsManager;
import com.welnonex.service.callbacks.ICategoryListener;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.service.callbacks.RingsRequestListener;
import com.welnonex.ringify.RingifyManager;
import com.welnonex.user.UserManager;
import com.welnonex.utils.FeedbackModes;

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

	private static final String START_ACTION_KEY = "start_action";
	private static final String BOARD_UPDATE = "board_update";
	private static final String CHAT_UPDATE = "chat_update";
	private static final String RECEIVING_A_RING = "receiving_a_ring";
	private static final String GENERIC_NOTIFICATION = "generic_notification";
	private static final String PUSH_REGISTRATION = "push_registration";
	private static final String INCOMING_SMS = "incoming_sms";

	private final IBinder _binder = new LocalBinder();
	private OfflineDataManager _offlineDataManager;
	private SharedPreffsManager _sharedPreffsManager;
	private UserManager _userManager;
	private RingsManager _ringsManager;
	private BoardsManager _boardsManager;
	private MediaRepository _mediaRepository;
	private SearchController _searchController;
	private RingifyManager _ringifyManager;
	private ObjectsCache _objectsCache;
	private NotificationsManager _notificationsManager;
	private GetAllChangesController _getAllChangesController;
	private UserReportController _userReportController;
	private RecentsManager _recentsManager;

	@Override
	public void onCreate() {
		super.onCreate();
		_sharedPreffsManager = WelnonexApplication.getPreferneces();
		_offlineDataManager = new OfflineDataManager(this);
		_offlineDataManager.open();
		_userManager = new UserManager(_sharedPreffsManager);
		_ringsManager = new RingsManager(_offlineDataManager, _userManager);
		_mediaRepository = new MediaRepository(this);
		_recentsManager = new RecentsManager(this);
		_boardsManager = new BoardsManager(_userManager, _mediaRepository, _recentsManager);
		_searchController = new SearchController(_offlineDataManager);
		_ringifyManager = new RingifyManager(this, _userManager, _ringsManager);
		// Jobs left from before, such as ones the server could not take then
		_ringifyManager.sendRingifyJobs();
		_objectsCache = new ObjectsCache();
		_notificationsManager = new NotificationsManager();
		_getAllChangesController = new GetAllChangesController(this);
		_userReportController = new UserReportController(this, _userManager);
		// All changes are synced at each start of a signed-in device, and once a new one signs in.
		Runnable syncAllChanges = new Runnable() {
			@Override
			public void run() {
				sendGetAllChangesRequest(null, ChangeType.values());
				_userReportController.sendQueuedReports();
			}
		};
		_userManager.setSignedInListener(syncAllChanges);
		if (_userManager.getUser() != null) {
			syncAllChanges.run();
		}
		if (GCMRegistrar.getRegistrationId(this).length() == 0) {
			GCMRegistrar.register(this, WelnonexApplication.getApplication().getPushSenderId());
		}
	}

	/**
	 * A push message's ring board has news.
	 */
	public static void startServiceForBoardUpdate(Context context, long ringId) {
		context.startService(startIntent(context, BOARD_UPDATE).putExtra("board_id", ringId));
	}

	/**
	 * A push message's chat has news.
	 */
	public static void startServiceForChatUpdate(Context context, long boardId) {
		context.startService(startIntent(context, CHAT_UPDATE).putExtra("board_id", boardId));
	}

	/**
	 * A ring was shared with the user or is ready: the list of rings is read again.
	 */
	public static void startServiceForRecievingARing(Context context) {
		context.startService(startIntent(context, RECEIVING_A_RING));
	}

	public static void startServiceForGenericNotification(Context context) {
		context.startService(startIntent(context, GENERIC_NOTIFICATION));
	}

	/**
	 * Hands the push registration id to the server.
	 */
	public static void startServiceForPushRegistration(Context context, String regId) {
		context.startService(startIntent(context, PUSH_REGISTRATION).putExtra("registration_id", regId));
	}

	/**
	 * An SMS came in from the number: caller ID looks for it in the rings.
	 */
	public static void startServiceForIncomingSms(Context context, String number) {
		context.startService(startIntent(context, INCOMING_SMS).putExtra("number", number));
	}

	private static Intent startIntent(Context context, String action) {
		return new Intent(context, WelnonexService.class).putExtra(START_ACTION_KEY, action);
	}

	/**
	 * Does what the startServiceFor... call that started the service asked.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getStringExtra(START_ACTION_KEY);
		if (BOARD_UPDATE.equals(action)) {
			_boardsManager.refreshBoard(BoardType.RING, intent.getLongExtra("board_id", 0));
		} else if (CHAT_UPDATE.equals(action)) {
			_boardsManager.refreshBoard(BoardType.CHAT, intent.getLongExtra("board_id", 0));
		} else if (RECEIVING_A_RING.equals(action)) {
			sendGetLORRequest();
		} else if (GENERIC_NOTIFICATION.equals(action)) {
			sendGetAllChangesRequest(null, new ChangeType[] { ChangeType.NOTIFS, ChangeType.BOARDS });
		} else if (INCOMING_SMS.equals(action)) {
			new SmsCallerIDthread(intent.getStringExtra("number"), _offlineDataManager, this).start();
		} else if (PUSH_REGISTRATION.equals(action)) {
			_userManager.sendPushRegistration(intent.getStringExtra("registration_id"));
		}
		return START_NOT_STICKY;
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

	public ObjectsCache cache() {
		return _objectsCache;
	}

	public NotificationsManager notificationsManager() {
		return _notificationsManager;
	}

	public BoardsManager boardsManager() {
		return _boardsManager;
	}

	public MediaRepository mediaRepository() {
		return _mediaRepository;
	}

	public User getAppUser() {
		return _userManager.getUser();
	}

	/**
	 * Brings the changes of the given types that are newer than the ones held from the server.
	 */
	public void sendGetAllChangesRequest(IOnDataObjectReady listener, ChangeType[] changeTypes) {
		_getAllChangesController.sendGetAllChangesRequest(listener, _userManager.getUser(), changeTypes);
	}

	public void sendUpdateUserInformationRequest(UpdateUserInformationToSend userInformation, IOnDataObjectReady listener) {
		_userManager.sendUpdateUserInformationRequest(userInformation, listener);
	}

	/**
	 * Zips the logs into a problem report and sends it to the server.
	 */
	public void sendProblemReport(IOnDataObjectReady listener) {
		_userReportController.sendReport(new FeedbackModes(FeedbackModes.REPORT_A_PROBLEM), listener);
	}

	/**
	 * Clears this device's data: the rings, the recents, the app's files and the signed-in user.
	 */
	public void clearLocalData() {
		_offlineDataManager.close();
		_recentsManager.clear();
		FileProvider.clearApplicationData(this);
		_sharedPreffsManager.saveUser(null);
		_offlineDataManager.open();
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

	public void getContactsBySearch(String term, SearchController.OnSearchReady listener, long searchIdentifier) {
		_searchController.search(term, listener, searchIdentifier);
	}

	public void sendDeleteRingRequest(String ringId, IOnDataObjectReady listener) {
		_ringsManager.sendDeleteRingRequest(Integer.valueOf(ringId), listener);
	}

	/**
	 * Queues a ring made from photographed pages and sends it to the server; false when it could
	 * not be queued.
	 */
	public boolean addRingifyJob(RingifySetMetaDataToSend metadata, String[] files) {
		return _ringifyManager.addRingifyJob(metadata, files);
	}

	/**
	 * The ring's page image kept on the device; a missing one is an error to the listener.
	 */
	public void getRingImageFromCache(int ringId, int imageIndex, GetRingImageRequest.ImageSize imageSize, RingsRequestListener listener) {
		_ringsManager.getRingImageFromCache(ringId, imageIndex, imageSize, listener);
	}

	public void sendGetRingImageRequest(int ringId, int imageIndex, GetRingImageRequest.ImageSize imageSize, RingsRequestListener listener) {
		_ringsManager.sendGetRingImageRequest(ringId, imageIndex, imageSize, listener);
	}

	/**
	 * Null titles, notes or status stay as they are; the updated ring is stored on the device.
	 */
	public void sendUpdateRingRequest(String ringId, String publicTitle, String privateTitle, String notes, String status, IOnDataObjectReady listener) {
		_ringsManager.sendUpdateRingRequest(ringId, publicTitle, privateTitle, notes, status, listener);
	}

	public void sendUpdateRingSettingsRequest(int ringId, boolean generateCallerId, IOnDataObjectReady listener) {
		_ringsManager.sendUpdateRingSettingsRequest(ringId, generateCallerId, listener);
	}

	/**
	 * Adds copies of contacts of the user's rings to the ring, on the server.
	 */
	public void addContactsFromRings(int ringId, ContactsFromRings contactsFromRings, IOnDataObjectReady listener) {
		_ringsManager.sendAddContactsFromRingsRequest(ringId, contactsFromRings, listener);
	}

	/**
	 * Adds new entries, with their contacts, to the ring, on the server.
	 */
	public void addRingEntries(int ringId, RingEntry[] entries, IOnDataObjectReady listener) {
		_ringsManager.sendAddRingEntriesRequest(ringId, entries, listener);
	}

	/**
	 * Shares the ring with its contacts and the invitees; createLink gives the ring a share link.
	 */
	public void shareAsCUR(int ringId, String publicTitle, boolean shareWithAll, boolean createLink,
			ContactsFromRings contactsFromRings, ShareOtherInvitee[] others, IOnDataObjectReady listener) {
		_ringsManager.sendShareAsCURRequest(ringId, publicTitle, shareWithAll, createLink, contactsFromRings, others, listener);
	}

	/**
	 * Invites others to the app; the listener may be null.
	 */
	public void inviteUsers(ShareOtherInvitee[] others, IOnDataObjectReady listener) {
		_userManager.sendInviteUsersRequest(others, listener);
	}
}
