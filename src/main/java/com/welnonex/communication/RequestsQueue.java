/*
 * Every request shares one worker thread, so requests run in the order they were queued and a slow
 * one holds back the rest. deliver turns each response into a single controller call on that
 * worker. The first overload sends a body and calls dataReady without request data; the second
 * sends none and hands the ControllerRequestData back.
 */
package com.welnonex.communication;

import com.welnonex.communication.CommunicationManager.ResponseObjectFromServer.RESPONSE_TYPE;
import com.welnonex.communication.Request.ResponseObjectToController;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.logic.controllers.AsynchController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests one at a time off the caller's thread and hands each reply, or its error, to the
 * controller that sent it.
 */
public class RequestsQueue {

	/**
	 * One thread, first in first out: a board read queued after a post waits for the post's reply.
	 */
	private static final ExecutorService _queue = Executors.newSingleThreadExecutor();

	public static void sendAsynchPojoRequest(final Request request, final Pojo pojoToSend, final AsynchController controller) {
		_queue.execute(new Runnable() {
			@Override
			public void run() {
				// The controller is called on this worker thread, so a caller that needs the main
				// thread must post there itself.
				deliver(request.doRequest(pojoToSend), controller, null, false);
			}
		});
	}

	public static void sendAsynchPojoRequest(final Request request, final AsynchController controller, final ControllerRequestData requestData) {
		_queue.execute(new Runnable() {
			@Override
			public void run() {
				deliver(request.doRequest(null), controller, requestData, true);
			}
		});
	}

	private static void deliver(ResponseObjectToController response, AsynchController controller,
			ControllerRequestData requestData, boolean withRequestData) {
		// A missing response or response type still reaches the controller, as an internal error.
		if (response == null || response.getResponseType() == null) {
			controller.onErrorResponse(new ErrorData(ErrorData.ErrorCode.INVALID_GENERAL_INTERNAL_ERROR));
		} else if (response.getResponseType() == RESPONSE_TYPE.OK) {
			if (withRequestData) {
				controller.dataReady(response.getPojo(), requestData);
			} else {
				controller.dataReady(response.getPojo());
			}
		} else if (response.getResponseType() == RESPONSE_TYPE.KNOWN_ERROR_FROM_SERVER) {
			controller.onErrorResponse(response.getErrorData());
		} else if (response.getResponseType() == RESPONSE_TYPE.CONNECTION_ERROR) {
			controller.onErrorResponse(new ErrorData(ErrorData.ErrorCode.CONNECTION_ERROR));
		} else {
			// Any other response type is reported as a JSON parsing error.
			controller.onErrorResponse(new ErrorData(ErrorData.ErrorCode.JSON_PARSING_ERROR));
		}
	}
}
