package com.welnonex.service.callbacks;

import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.Pojo;

/**
 * Told of a controller's result or error, on a background thread.
 */
public abstract class IOnDataObjectReady {

	public abstract void onDataObjectReady(Pojo dataObject);

	public abstract void onErrorResponse(ErrorData errorData);

	/**
	 * Whether a result about the given id is for this listener; by default every one is.
	 */
	public boolean shouldNotifyThisListener(Integer id) {
		return true;
	}
}
