package com.welnonex.ring;

import android.graphics.Bitmap;

import com.welnonex.WelnonexApplication;
import com.welnonex.communication.ControllerRequestData;
import com.welnonex.communication.ErrorData;
import com.welnonex.communication.RequestsQueue;
import com.welnonex.communication.pojos.LOR;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.RingEntries;
import com.welnonex.communication.pojos.RingEntry;
import com.welnonex.communication.pojos.RingEntryContact;
import com.welnonex.communication.pojos.RingInfo;
import com.welnonex.communication.pojos.RingMetadata;
import com.welnonex.communication.pojos.User;
import com.welnonex.communication.pojos.share.ContactsFromRings;
import com.welnonex.communication.pojos.share.Invitees;
import com.welnonex.communication.pojos.share.ShareOtherInvitee;
import com.welnonex.communication.requests.AddContactsFromRingsRequest;
import com.welnonex.communication.requests.AddRingEntriesRequest;
import com.welnonex.communication.requests.DeleteRingRequest;
import com.welnonex.communication.requests.GetLORRequest;
import com.welnonex.communication.requests.GetRingImageRequest;
import com.welnonex.communication.requests.GetRingRequest;
import com.welnonex.communication.requests.ShareAsCURRequest;
import com.welnonex.communication.requests.UpdateRingRequest;
import com.welnonex.db.OfflineDataManager;
import com.welnonex.filesystem.FileSystemManager;
import com.welnonex.logic.controllers.AsynchController;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.service.WelnonexBackgroundTask;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.service.callbacks.RingsRequestListener;
import com.welnonex.user.UserManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's rings: reads them from the local database, and brings the list of rings and each
 * changed ring from the server into it, then tells the listeners.
 */
public class RingsManager extends AsynchController {

	private static RingsManager _instance;

	private final OfflineDataManager _offlineDataManager;
	private final UserManager _userManager;
	private final List<LorUpdateListener> _lorListeners = new CopyOnWriteArrayList<LorUpdateListener>();
	private final List<RingContactsUpdateListener> _ringContactsListeners = new CopyOnWriteArrayList<RingContactsUpdateListener>();
	/** Rings asked for and not answered yet; touched only on the requests queue's thread. */
	private int _ringsPending;
	/** Ring page images as downloaded, in the app's files. */
	private final FileSystemManager _ringImages = new FileSystemManager(WelnonexApplication.getApplication(), true, false, false, true);

	public RingsManager(OfflineDataManager offlineDataManager, UserManager userManager) {
		_offlineDataManager = offlineDataManager;
		_userManager = userManager;
		_instance = this;
	}

	public static RingsManager getInstance() {
		return _instance;
	}

	/**
	 * Null when the ring is not in the local database.
	 */
	public Ring getRing(int ringId) {
		RingInfo ringInfo = _offlineDataManager.getRingInfoWithoutProperties(String.valueOf(ringId));
		return ringInfo == null ? null : new Ring(ringInfo);
	}

	/**
	 * A ring contact with all its properties, or null when it is not stored.
	 */
	public RingEntryContact getContact(int contactId) {
		return _offlineDataManager.getRingEntryContact(contactId);
	}

	public RingInfo getRingInfo(int ringId) {
		Ring ring = getRing(ringId);
		return ring == null ? null : ring.ringInfo();
	}

	public void addLorUpdateListener(LorUpdateListener listener) {
		_lorListeners.add(listener);
	}

	public void removeLorUpdateListener(LorUpdateListener listener) {
		_lorListeners.remove(listener);
	}

	public void addRingContactsListener(RingContactsUpdateListener listener) {
		_ringContactsListeners.add(listener);
	}

	public void removeRingContactsListener(RingContactsUpdateListener listener) {
		_ringContactsListeners.remove(listener);
	}

	/**
	 * Hands the stored list of rings to the listener, off the caller's thread.
	 */
	public void getLor(final LorUpdateListener listener) {
		new WelnonexBackgroundTask(new Runnable() {
			@Override
			public void run() {
				listener.onLorChanged(_offlineDataManager.getLor());
			}
		}, "Get LOR").start();
	}

	public void getRingContacts(final int ringId, final RingContactsUpdateListener listener) {
		getRingContacts(ringId, listener, false);
	}

	/**
	 * Hands the ring's entries and contacts to the listener, off the caller's thread; with
	 * message properties, each contact carries its mobile numbers and e-mail addresses.
	 */
	public void getRingContacts(final int ringId, final RingContactsUpdateListener listener, final boolean withMessageProperties) {
		new WelnonexBackgroundTask(new Runnable() {
			@Override
			public void run() {
				RingInfo ringInfo = withMessageProperties
						? _offlineDataManager.getRingInfoGroupMessageProperties(String.valueOf(ringId))
						: _offlineDataManager.getRingInfoWithoutProperties(String.valueOf(ringId));
				listener.onRingContactsChanged(new RingContacts(ringInfo == null ? null : ringInfo.ringentries));
			}
		}, "Get Ring Contacts").start();
	}

	/**
	 * Asks the server for the list of rings, signing the device in first when it is not yet.
	 */
	public void sendGetLORRequest() {
		User user = _userManager.getUser();
		if (user == null) {
			_userManager.register(new IOnDataObjectReady() {
				@Override
				public void onDataObjectReady(Pojo dataObject) {
					sendGetLORRequest();
				}

				@Override
				public void onErrorResponse(ErrorData errorData) {
					RingsManager.this.onErrorResponse(errorData);
				}
			});
			return;
		}
		RequestsQueue.sendAsynchPojoRequest(new GetLORRequest(user.devID, user.uid, user.devToken), this,
				new ControllerRequestData(ControllerRequestData.RequestType.LOR));
	}

	/**
	 * Asks the server to remove the ring from the user's rings; once it has, the ring leaves the
	 * local database and the listeners hear the new list of rings.
	 */
	public void sendDeleteRingRequest(final int ringId, final IOnDataObjectReady listener) {
		User user = _userManager.getUser();
		RequestsQueue.sendAsynchPojoRequest(new DeleteRingRequest(user.devID, user.uid, user.devToken, ringId), null,
				new AsynchController() {
					@Override
					public void dataReady(Pojo pojo) {
						if (_offlineDataManager.deleteRing(ringId)) {
							notifyLorListeners();
							listener.onDataObjectReady(pojo);
						} else {
							listener.onErrorResponse(new ErrorData(ErrorData.ErrorCode.DELETE_RING_FAILED_SAVING_TO_DB_CACHE));
						}
					}

					@Override
					public void onErrorResponse(ErrorData errorData) {
						listener.onErrorResponse(errorData);
					}
				});
	}

	/**
	 * Asks the server to add copies of the chosen contacts of the user's rings to the ring; once it
	 * has, the rings are brought again, so the ring's listeners hear its new contacts.
	 */
	public void sendAddContactsFromRingsRequest(int ringId, ContactsFromRings contactsFromRings, IOnDataObjectReady listener) {
		User user = _userManager.getUser();
		RequestsQueue.sendAsynchPojoRequest(new AddContactsFromRingsRequest(user.devID, user.uid, user.devToken, ringId),
				contactsFromRings, ringChangedController(listener));
	}

	/**
	 * Asks the server to add the new entries, with their contacts, to the ring; then as above.
	 */
	public void sendAddRingEntriesRequest(int ringId, RingEntry[] entries, IOnDataObjectReady listener) {
		User user = _userManager.getUser();
		RingEntries ringEntries = new RingEntries();
		ringEntries.ringentries = entries;
		RequestsQueue.sendAsynchPojoRequest(new AddRingEntriesRequest(user.devID, user.uid, user.devToken, ringId),
				ringEntries, ringChangedController(listener));
	}

	private AsynchController ringChangedController(final IOnDataObjectReady listener) {
		return new AsynchController() {
			@Override
			public void dataReady(Pojo pojo) {
				sendGetLORRequest();
				listener.onDataObjectReady(pojo);
			}

			@Override
			public void onErrorResponse(ErrorData errorData) {
				listener.onErrorResponse(errorData);
			}
		};
	}

	/**
	 * Asks the server to share the ring with its contacts (a null public title keeps its title),
	 * with the invitees given, and, with createLink, to give it a share link. The ring the server
	 * answers is stored before the listener hears it.
	 */
	public void sendShareAsCURRequest(int ringId, String publicTitle, boolean shareWithAll, boolean createLink,
			ContactsFromRings contactsFromRings, ShareOtherInvitee[] others, final IOnDataObjectReady listener) {
		User user = _userManager.getUser();
		Invitees invitees = new Invitees();
		invitees.fromrings = contactsFromRings;
		invitees.others = others;
		RequestsQueue.sendAsynchPojoRequest(new ShareAsCURRequest(user.devID, user.uid, user.devToken, ringId,
				publicTitle, shareWithAll, createLink), invitees, new AsynchController() {
			@Override
			public void dataReady(Pojo pojo) {
				if (_offlineDataManager.saveRing((RingInfo) pojo)) {
					notifyLorListeners();
					listener.onDataObjectReady(pojo);
				} else {
					listener.onErrorResponse(new ErrorData(ErrorData.ErrorCode.INVALID_GENERAL_INTERNAL_ERROR));
				}
			}

			@Override
			public void onErrorResponse(ErrorData errorData) {
				listener.onErrorResponse(errorData);
			}
		});
	}

	/**
	 * A list of rings drops the rings it no longer has and asks for each ring that is newer than
	 * the stored one; each ring that comes back is stored. Listeners hear once all are in.
	 */
	@Override
	public void dataReady(Pojo pojo, ControllerRequestData requestData) {
		if (requestData.getRequestType() == ControllerRequestData.RequestType.LOR) {
			RingMetadata[] rings = ((LOR) pojo).ringsMetadata;
			Set<Integer> ringIds = new HashSet<Integer>();
			User user = _userManager.getUser();
			for (RingMetadata ring : rings == null ? new RingMetadata[0] : rings) {
				ringIds.add(ring.id);
				if (_offlineDataManager.getRingLastUpdate(ring.id) < ring.lastupdate) {
					_ringsPending++;
					RequestsQueue.sendAsynchPojoRequest(new GetRingRequest(user.devID, user.uid, user.devToken, ring.id), this,
							new ControllerRequestData(ControllerRequestData.RequestType.RING_DATA));
				}
			}
			LOR stored = _offlineDataManager.getLor();
			for (RingMetadata ring : stored == null ? new RingMetadata[0] : stored.ringsMetadata) {
				if (!ringIds.contains(ring.id)) {
					_offlineDataManager.deleteRing(ring.id);
				}
			}
			if (_ringsPending == 0) {
				notifyLorListeners();
			}
			return;
		} else if (!_offlineDataManager.saveRing((RingInfo) pojo)) {
			Logger.log(Logger.LogLevel.ERROR, "Failed to save ring " + ((RingInfo) pojo).id);
		} else {
			for (RingContactsUpdateListener listener : _ringContactsListeners) {
				if (listener.getRingIdToListenTo() == ((RingInfo) pojo).id) {
					getRingContacts(listener.getRingIdToListenTo(), listener);
				}
			}
		}
		ringArrived();
	}

	/**
	 * The stored list stays as it was; listeners hear it again.
	 */
	@Override
	public void onErrorResponse(ErrorData errorData) {
		Logger.e("Rings update failed", errorData);
		ringArrived();
	}

	private void ringArrived() {
		if (_ringsPending > 0) {
			_ringsPending--;
		}
		if (_ringsPending == 0) {
			notifyLorListeners();
		}
	}

	private void notifyLorListeners() {
		LOR lor = _offlineDataManager.getLor();
		for (LorUpdateListener listener : _lorListeners) {
			listener.onLorChanged(lor);
		}
	}

	/**
	 * Hands the ring's page image kept on the device to the listener, off the caller's thread; a
	 * missing one is the error RINGIMAGE_NOT_IN_FS.
	 */
	public void getRingImageFromCache(final int ringId, final int imageIndex, final GetRingImageRequest.ImageSize imageSize, final RingsRequestListener listener) {
		new WelnonexBackgroundTask(new Runnable() {
			@Override
			public void run() {
				String name = "ring_" + ringId + "_" + imageIndex + "_" + imageSize;
				Bitmap bitmap = _ringImages.getBitmap(name);
				if (bitmap == null) {
					listener.onRingRequestError(new ErrorData(ErrorData.ErrorCode.RINGIMAGE_NOT_IN_FS));
				} else {
					listener.onRingRequestSuccess(bitmap, _ringImages.getBitmapPath(name), imageIndex);
				}
			}
		}, "Get Ring Image From Cache").start();
	}

	/**
	 * Downloads the ring's page image and keeps it on the device, off the caller's thread.
	 */
	public void sendGetRingImageRequest(final int ringId, final int imageIndex, final GetRingImageRequest.ImageSize imageSize, final RingsRequestListener listener) {
		new WelnonexBackgroundTask(new Runnable() {
			@Override
			public void run() {
				User user = _userManager.getUser();
				GetRingImageRequest.GetRingImageRequestResponse response = new GetRingImageRequest().sendGetRingImageRequest(user.devID, user.uid, user.devToken, ringId, imageIndex, imageSize);
				String name = "ring_" + ringId + "_" + imageIndex + "_" + imageSize;
				if (response.getBitmap() == null) {
					listener.onRingRequestError(new ErrorData(response.getIsConnectionError()
							? ErrorData.ErrorCode.RINGIMAGE_CONNECTION_ERROR : ErrorData.ErrorCode.GOT_NULL_OBJECT_CODE));
				} else if (!_ringImages.saveBitmap(name, response.getBitmap())) {
					listener.onRingRequestError(new ErrorData(ErrorData.ErrorCode.RINGIMAGE_SAVING_TO_FS_ERROR));
				} else {
					listener.onRingRequestSuccess(response.getBitmap(), _ringImages.getBitmapPath(name), imageIndex);
				}
			}
		}, "Get Ring Image").start();
	}

	/**
	 * Sends the ring's new titles, notes and status; null leaves one as it is. The ring the server
	 * answers is stored before the listener hears it.
	 */
	public void sendUpdateRingRequest(String ringId, String publicTitle, String privateTitle, String notes, String status, IOnDataObjectReady listener) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("title", publicTitle);
		fields.put("privatetitle", privateTitle);
		fields.put("info", notes);
		fields.put("status", status);
		updateRing(ringId, fields, listener);
	}

	/**
	 * Sends whether the ring's contacts are named on incoming calls and messages (caller ID).
	 */
	public void sendUpdateRingSettingsRequest(int ringId, boolean generateCallerId, IOnDataObjectReady listener) {
		updateRing(String.valueOf(ringId), Collections.singletonMap("generatecallerid", generateCallerId ? "1" : "0"), listener);
	}

	private void updateRing(String ringId, Map<String, String> fields, final IOnDataObjectReady listener) {
		User user = _userManager.getUser();
		RequestsQueue.sendAsynchPojoRequest(new UpdateRingRequest(user.devID, user.uid, user.devToken, ringId, fields), null, new AsynchController() {
			@Override
			public void dataReady(Pojo pojo) {
				if (!_offlineDataManager.saveRing((RingInfo) pojo)) {
					Logger.log(Logger.LogLevel.ERROR, "Failed to save ring " + ((RingInfo) pojo).id);
				}
				listener.onDataObjectReady(pojo);
			}

			@Override
			public void onErrorResponse(ErrorData errorData) {
				listener.onErrorResponse(errorData);
			}
		});
	}
}
