package com.welnonex.communication.requests;

import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.RingInfo;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes a ring's public title, the user's private title, its notes and its status; a null value
 * leaves that one as it is. The server answers the whole ring as it now stands.
 */
public class UpdateRingRequest extends Request {

	private final String _ringId;
	private final String _publicTitle;
	private final String _privateTitle;
	private final String _notes;
	private final String _status;

	public UpdateRingRequest(String devid, String uid, String token, String ringId, String publicTitle,
			String privateTitle, String notes, String status) {
		super(devid, uid, token);
		_ringId = ringId;
		_publicTitle = publicTitle;
		_privateTitle = privateTitle;
		_notes = notes;
		_status = status;
		_methodURL = "ring/updateRing";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = RingInfo.class;
	}

	@Override
	protected List<BasicNameValuePair> getAdditionalGetParams() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ringid", _ringId));
		addIfSet(params, "title", _publicTitle);
		addIfSet(params, "privatetitle", _privateTitle);
		addIfSet(params, "info", _notes);
		addIfSet(params, "status", _status);
		return params;
	}

	private static void addIfSet(List<BasicNameValuePair> params, String name, String value) {
		if (value != null) {
			params.add(new BasicNameValuePair(name, value));
		}
	}
}
