package com.welnonex.ring;

import com.welnonex.communication.ControllerRequestData;
import com.welnonex.communication.ErrorData;
import com.welnonex.communication.RequestsQueue;
import com.welnonex.communication.pojos.LOR;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.RingInfo;
import com.welnonex.communication.pojos.RingMetadata;
import com.welnonex.communication.pojos.User;
import com.welnonex.communication.requests.GetLORRequest;
import com.welnonex.communication.requests.GetRingRequest;
import com.welnonex.communication.requests.UpdateRingRequest;
import com.welnonex.db.OfflineDataManager;
import com.welnonex.logic.controllers.AsynchController;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.service.WelnonexBackgroundTask;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.user.UserManager;

import java.util.HashSet;
import java.util.List;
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
	 * Changes the ring on the server (null values stay as they are); the ring the server answers
	 * is stored before the listener hears it.
	 */
	public void sendUpdateRingRequest(String ringId, String publicTitle, String privateTitle, String notes,
			String status, final IOnDataObjectReady listener) {
		User user = _userManager.getUser();
		if (user == null) {
			listener.onErrorResponse(new ErrorData(ErrorData.ErrorCode.NO_USER));
			return;
		}
		RequestsQueue.sendAsynchPojoRequest(new UpdateRingRequest(user.devID, user.uid, user.devToken, ringId,
				publicTitle, privateTitle, notes, status), null, new AsynchController() {
			@Override
			public void dataReady(Pojo pojo) {
				if (!_offlineDataManager.saveRing((RingInfo) pojo)) {
					Logger.log(Logger.LogLevel.ERROR, "Failed to save updated ring " + ((RingInfo) pojo).id);
				}
				listener.onDataObjectReady(pojo);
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
}
