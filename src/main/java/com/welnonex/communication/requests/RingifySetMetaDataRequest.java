package com.welnonex.communication.requests;

import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.ringify.RingifyResponse;

/**
 * Sends a new ring's metadata (RingifySetMetaDataToSend); the server makes the ring, in its
 * being-ringified status, and answers its id.
 */
public class RingifySetMetaDataRequest extends Request {

	public RingifySetMetaDataRequest(String devid, String uid, String token) {
		super(devid, uid, token);
		_methodURL = "ring/ringifySetMetaData";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = RingifyResponse.class;
	}
}
