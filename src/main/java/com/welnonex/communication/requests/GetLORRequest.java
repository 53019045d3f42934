package com.welnonex.communication.requests;

import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.LOR;

/**
 * Asks for the list of the user's rings.
 */
public class GetLORRequest extends Request {

	public GetLORRequest(String devid, String uid, String token) {
		super(devid, uid, token);
		_methodURL = "ring/getLOR";
		_requestMethod = RequestMethod.GET;
		_classToParseJsonResponse = LOR.class;
	}
}
