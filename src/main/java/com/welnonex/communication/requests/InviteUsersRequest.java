package com.welnonex.communication.requests;

import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.ServerResponseResponse;

/**
 * Tells the server whom the user invites to the app (an Invitees).
 */
public class InviteUsersRequest extends Request {

	public InviteUsersRequest(String devid, String uid, String token) {
		super(devid, uid, token);
		_methodURL = "user/inviteUsers";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = ServerResponseResponse.class;
	}
}
