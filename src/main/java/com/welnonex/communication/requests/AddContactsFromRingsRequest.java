package com.welnonex.communication.requests;

import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.ServerResponseResponse;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds copies of contacts of the user's other rings (a ContactsFromRings) to a ring.
 */
public class AddContactsFromRingsRequest extends Request {

	private final int _ringId;

	public AddContactsFromRingsRequest(String devid, String uid, String token, int ringId) {
		super(devid, uid, token);
		_ringId = ringId;
		_methodURL = "ring/addContactsFromRings";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = ServerResponseResponse.class;
	}

	@Override
	protected List<BasicNameValuePair> getAdditionalGetParams() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ringid", String.valueOf(_ringId)));
		return params;
	}
}
