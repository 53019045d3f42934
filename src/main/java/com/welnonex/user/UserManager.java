package com.welnonex.user;

import com.welnonex.communication.RequestsQueue;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.User;
import com.welnonex.communication.requests.RegisterRequest;
import com.welnonex.db.SharedPreffsManager;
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
}
