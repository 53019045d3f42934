/*
 * Sends a deactivate request for the given user and device action through RequestsQueue, with this
 * controller as the handler. Each call replaces the listener list with a new one holding only the
 * given callback. A null user sends the request with null device id, uid and token.
 */
package com.welnonex.logic.controllers;

import android.content.Context;

import com.welnonex.communication.RequestsQueue;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.User;
import com.welnonex.communication.requests.DeactivateRequest;
import com.welnonex.service.callbacks.IOnDataObjectReady;

import java.io.IOException;
import java.util.ArrayList;

public class DeactivationController extends AsynchController {

	private Context _context = null;
	
	public void deactivate(int deviceAction, Context context, User user,
			IOnDataObjectReady callback) throws IOException {

		DeactivateRequest deactivateRequest;
		this._context = context;
		this._callbacks = new ArrayList<IOnDataObjectReady>();
		
		synchronized (this._callbacks) {
			this._callbacks.add(callback);
		}
		if (user != null) {
			deactivateRequest = new DeactivateRequest(user.devID, user.uid,
					user.devToken, deviceAction);

			RequestsQueue.sendAsynchPojoRequest(deactivateRequest, null, this);	
		} else {
			deactivateRequest = new DeactivateRequest(null, null, null, deviceAction);

			RequestsQueue.sendAsynchPojoRequest(deactivateRequest, null, this);
		}
	}

	@Override
	public void dataReady(Pojo pojo) {			
		// Hands the response straight to AsynchController's handling.
		super.dataReady(pojo);
	}
}
