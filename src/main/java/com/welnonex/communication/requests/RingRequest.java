/*
 * Base for requests about one ring: it keeps the ring id and sends it as the decimal "ringid"
 * query parameter.
 */
package com.welnonex.communication.requests;

import com.welnonex.communication.Request;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * A request about one ring, named by the "ringid" parameter.
 */
public abstract class RingRequest extends Request {

	private final int _ringId;

	protected RingRequest(String devid, String uid, String token, int ringId) {
		super(devid, uid, token);
		_ringId = ringId;
	}

	@Override
	protected List<BasicNameValuePair> getAdditionalGetParams() {
		// A new list on each call lets a subclass append to it without the list growing across
		// calls.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ringid", String.valueOf(_ringId)));
		return params;
	}
}
