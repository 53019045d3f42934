package com.welnonex.communication.requests;

import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.RingInfo;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Changes a ring's fields on the server; a field given as null stays as it is. The server answers
 * the whole ring as it now is.
 */
public class UpdateRingRequest extends Request {

	private final List<BasicNameValuePair> _params = new ArrayList<BasicNameValuePair>();

	public UpdateRingRequest(String devid, String uid, String token, String ringId, Map<String, String> fields) {
		super(devid, uid, token);
		_params.add(new BasicNameValuePair("ringid", ringId));
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (field.getValue() != null) {
				_params.add(new BasicNameValuePair(field.getKey(), field.getValue()));
			}
		}
		_methodURL = "ring/updateRing";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = RingInfo.class;
	}

	@Override
	protected List<BasicNameValuePair> getAdditionalGetParams() {
		return _params;
	}
}
