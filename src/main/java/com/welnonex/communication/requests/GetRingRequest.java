package com.welnonex.communication.requests;

import com.welnonex.communication.pojos.RingInfo;

/**
 * Asks for one ring with its entries, contacts and properties.
 */
public class GetRingRequest extends RingRequest {

	public GetRingRequest(String devid, String uid, String token, int ringId) {
		super(devid, uid, token, ringId);
		_methodURL = "ring/getRing";
		_requestMethod = RequestMethod.GET;
		_classToParseJsonResponse = RingInfo.class;
	}
}
