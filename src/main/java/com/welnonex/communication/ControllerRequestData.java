package com.welnonex.communication;

/**
 * What a controller sent, handed back with the reply so the controller knows what it answers.
 */
public class ControllerRequestData {
	public enum RequestType {
		ALL_CONFIG_DATA, REGISTER, LOR, RING_DATA, RINGIFY_PAGE, USER_REPORT
	}

	private final RequestType _requestType;

	public ControllerRequestData(RequestType requestType) {
		_requestType = requestType;
	}

	public RequestType getRequestType() {
		return _requestType;
	}
}
