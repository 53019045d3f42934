package com.welnonex.communication.requests;

import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.RingInfo;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for one ring with its entries, contacts and properties.
 */
public class GetRingRequest extends Request {

	private final int _ringId;

	public GetRingRequest(String devid, String uid, String token, int ringId) {
		super(devid, uid, token);
		_ringId = ringId;
		_methodURL = "ring/getRing";
		_requestMethod = RequestMethod.GET;
		_classToParseJsonResponse = RingInfo.class;
	}

	@Override
	protected List<BasicNameValuePair> getAdditionalGetParams() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ringid", String.valueOf(_ringId)));
		return params;
	}
}
