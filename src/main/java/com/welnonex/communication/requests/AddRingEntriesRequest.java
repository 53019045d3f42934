package com.welnonex.communication.requests;

import com.welnonex.communication.pojos.ServerResponseResponse;

/**
 * Adds new entries with their contacts (a RingEntries) to a ring.
 */
public class AddRingEntriesRequest extends RingRequest {

	public AddRingEntriesRequest(String devid, String uid, String token, int ringId) {
		super(devid, uid, token, ringId);
		_methodURL = "ring/addEntries";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = ServerResponseResponse.class;
	}
}
