/*
 * Posts to user/deactivate with the device action as the "action" query parameter. The reply is
 * parsed into a ServerResponseResponse, which holds no data.
 */
package com.welnonex.communication.requests;

import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.ServerResponseResponse;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server to deactivate the user or to forget this device (the device action).
 */
public class DeactivateRequest extends Request {

	private final int _deviceAction;

	public DeactivateRequest(String devid, String uid, String token, int deviceAction) {
		super(devid, uid, token);
		_deviceAction = deviceAction;
		_methodURL = "user/deactivate";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = ServerResponseResponse.class;
	}

	@Override
	protected List<BasicNameValuePair> getAdditionalGetParams() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The int is sent unchecked as its decimal string; for example, 1 becomes action=1.
		params.add(new BasicNameValuePair("action", String.valueOf(_deviceAction)));
		return params;
	}
}
