package com.welnonex.communication.requests;

import com.welnonex.communication.pojos.ServerResponseResponse;

/**
 * Adds copies of contacts of the user's other rings (a ContactsFromRings) to a ring.
 */
public class AddContactsFromRingsRequest extends RingRequest {

	public AddContactsFromRingsRequest(String devid, String uid, String token, int ringId) {
		super(devid, uid, token, ringId);
		_methodURL = "ring/addContactsFromRings";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = ServerResponseResponse.class;
	}
}
