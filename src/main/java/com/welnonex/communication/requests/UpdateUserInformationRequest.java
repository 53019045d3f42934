package com.welnonex.communication.requests;

import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.ServerResponseResponse;

/**
 * Sends the user's new names and e-mail operations (an UpdateUserInformationToSend body).
 */
public class UpdateUserInformationRequest extends Request {

	public UpdateUserInformationRequest(String devid, String uid, String token) {
		super(devid, uid, token);
		_methodURL = "user/updateUserInformation";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = ServerResponseResponse.class;
	}
}
