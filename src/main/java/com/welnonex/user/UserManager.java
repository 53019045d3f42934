package com.welnonex.user;

import com.welnonex.communication.ErrorData;
import com.welnonex.communication.RequestsQueue;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.PushRegistration;
import com.welnonex.communication.pojos.User;
import com.welnonex.communication.requests.RegisterPushRequest;
import com.welnonex.communication.pojos.userupdate.UpdateUserInformationToSend;
import com.welnonex.communication.pojos.share.Invitees;
import com.welnonex.communication.pojos.share.ShareOtherInvitee;
import com.welnonex.communication.requests.InviteUsersRequest;
import com.welnonex.communication.requests.RegisterRequest;
import com.welnonex.communication.requests.UpdateUserInformationRequest;
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.logic.controllers.AsynchController;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * The user of this device: signs the device in and keeps the uid and token the server gives.
 */
public class UserManager extends AsynchController {

	private final SharedPreffsManager _sharedPreffsManager;
	private Runnable _signedInListener;

	public UserManager(SharedPreffsManager sharedPreffsManager) {
		_sharedPreffsManager = sharedPreffsManager;
	}

	/**
	 * Runs each time the device signs in.
	 */
	public void setSignedInListener(Runnable listener) {
		_signedInListener = listener;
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

	/**
	 * Hands the server the id push messages for this device go to, signing the device in first
	 * when it is not yet.
	 */
	public void sendPushRegistration(final String regId) {
		User user = getUser();
		if (user == null) {
			register(new IOnDataObjectReady() {
				@Override
				public void onDataObjectReady(Pojo dataObject) {
					sendPushRegistration(regId);
				}

				@Override
				public void onErrorResponse(ErrorData errorData) {
					Logger.e("Push registration failed", errorData);
				}
			});
			return;
		}
		PushRegistration registration = new PushRegistration();
		registration.regid = regId;
		RequestsQueue.sendAsynchPojoRequest(new RegisterPushRequest(user.devID, user.uid, user.devToken), registration,
				new AsynchController() {
					@Override
					public void onErrorResponse(ErrorData errorData) {
						Logger.e("Push registration failed", errorData);
					}
				});
	}

	/**
	 * Sends the user's new names and e-mail operations; the listener hears the server's answer.
	 */
	public void sendUpdateUserInformationRequest(UpdateUserInformationToSend userInformation, IOnDataObjectReady listener) {
		User user = getUser();
		_callbacks = new ArrayList<IOnDataObjectReady>();
		_callbacks.add(listener);
		RequestsQueue.sendAsynchPojoRequest(new UpdateUserInformationRequest(user.devID, user.uid, user.devToken), userInformation, this);
	}

	/**
	 * When the server last changed the user's details, as this device holds them; 0 when unknown.
	 */
	public long getLastUpdateTime() {
		User user = getUser();
		return user == null ? 0 : user.lastupdate;
	}

	/**
	 * Takes the user's details the server sent; the device's sign-in stays as it is.
	 */
	public synchronized void updateUserDataFromServer(User userFromServer) {
		User user = getUser();
		if (user == null) {
			return;
		}
		user.firstName = userFromServer.firstName;
		user.lastName = userFromServer.lastName;
		user.email = userFromServer.email;
		user.phoneNumber = userFromServer.phoneNumber;
		user.emails = userFromServer.emails;
		user.lastupdate = userFromServer.lastupdate;
		_sharedPreffsManager.saveUser(user);
	}

	@Override
	public void dataReady(Pojo pojo) {
		if (pojo instanceof User) {
			_sharedPreffsManager.saveUser((User) pojo);
			if (_signedInListener != null) {
				_signedInListener.run();
			}
		}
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
