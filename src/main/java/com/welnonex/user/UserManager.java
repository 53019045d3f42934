package com.welnonex.user;

import com.welnonex.communication.ErrorData;
import com.welnonex.communication.RequestsQueue;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.User;
import com.welnonex.communication.pojos.share.Invitees;
import com.welnonex.communication.pojos.share.ShareOtherInvitee;
import com.welnonex.communication.requests.InviteUsersRequest;
import com.welnonex.communication.requests.RegisterRequest;
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.controllers.AsynchController;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * The user of this device: signs the device in and keeps the uid and token the server gives.
 */
public class UserManager extends AsynchController {

	private final SharedPreffsManager _sharedPreffsManager;

	public UserManager(SharedPreffsManager sharedPreffsManager) {
		_sharedPreffsManager = sharedPreffsManager;
	}

	/**
	 * Null until the device is signed in.
	 */
	public User getUser() {
		return _sharedPreffsManager.getUser();
	}

	/**
	 * Signs this device in by its id; the listener hears the user or the error.
	 */
	public void register(IOnDataObjectReady listener) {
		_callbacks = new ArrayList<IOnDataObjectReady>();
		_callbacks.add(listener);
		RequestsQueue.sendAsynchPojoRequest(new RegisterRequest(DeviceUtils.getDeviceUniqueId()), null, this);
	}

	@Override
	public void dataReady(Pojo pojo) {
		_sharedPreffsManager.saveUser((User) pojo);
		super.dataReady(pojo);
	}

	/**
	 * Tells the server whom the user invites to the app; the listener, when given, hears the reply.
	 */
	public void sendInviteUsersRequest(ShareOtherInvitee[] others, final IOnDataObjectReady listener) {
		User user = getUser();
		Invitees invitees = new Invitees();
		invitees.others = others;
		RequestsQueue.sendAsynchPojoRequest(new InviteUsersRequest(user.devID, user.uid, user.devToken), invitees,
				new AsynchController() {
					@Override
					public void dataReady(Pojo pojo) {
						if (listener != null) {
							listener.onDataObjectReady(pojo);
						}
					}

					@Override
					public void onErrorResponse(ErrorData errorData) {
						Logger.e("Invite failed", errorData);
						if (listener != null) {
							listener.onErrorResponse(errorData);
						}
					}
				});
	}
}
