package com.welnonex.communication.requests;

import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.User;

/**
 * Signs this device in; the server answers the user with its uid and token.
 */
public class RegisterRequest extends Request {

	public RegisterRequest(String devid) {
		super(devid, null, null);
		_methodURL = "user/register";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = User.class;
	}
}
