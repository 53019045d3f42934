package com.welnonex.communication.requests;

import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.ServerResponseResponse;

/**
 * Hands the server the id push messages for this device go to (a PushRegistration body).
 */
public class RegisterPushRequest extends Request {

	public RegisterPushRequest(String devid, String uid, String token) {
		super(devid, uid, token);
		_methodURL = "user/registerPush";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = ServerResponseResponse.class;
	}
}
