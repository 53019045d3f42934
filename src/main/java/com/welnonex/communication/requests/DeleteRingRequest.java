/*
 * Posts to ring/deleteRing, with RingRequest supplying the ringid parameter; the reply carries no
 * data.
 */
package com.welnonex.communication.requests;

import com.welnonex.communication.pojos.ServerResponseResponse;

/**
 * Removes a ring from the user's rings.
 */
public class DeleteRingRequest extends RingRequest {

	public DeleteRingRequest(String devid, String uid, String token, int ringId) {
		super(devid, uid, token, ringId);
		_methodURL = "ring/deleteRing";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = ServerResponseResponse.class;
	}
}
