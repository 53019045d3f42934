package com.welnonex.logic.controllers;

import com.welnonex.communication.ControllerRequestData;
import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.Pojo;

/**
 * A controller whose requests run through RequestsQueue; replies and errors go on to its
 * listeners.
 */
public abstract class AsynchController extends Controller {

	public void dataReady(Pojo pojo) {
		notifyListenersOfInfoRecevied(pojo);
	}

	public void dataReady(Pojo pojo, ControllerRequestData requestData) {
		dataReady(pojo);
	}

	public void onErrorResponse(ErrorData errorData) {
		notifyListenersOfErrorResponse(errorData);
	}
}
