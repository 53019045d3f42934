package com.welnonex.communication.requests;

import com.welnonex.communication.CommunicationManager.ResponseObjectFromServer;
import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.getmetadata.GetAllChangesResponse;
import com.welnonex.communication.pojos.getmetadata.GetAllConfigChangesToSend;

/**
 * Asks for the configuration, notifications, boards and user changes newer than the times it
 * carries.
 */
public class GetAllConfigChangesRequest extends Request {

	private final GetAllConfigChangesToSend _toSend;

	public GetAllConfigChangesRequest(String devid, String uid, String token, GetAllConfigChangesToSend toSend) {
		super(devid, uid, token);
		_toSend = toSend;
		_methodURL = "user/getAllChanges";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = GetAllChangesResponse.class;
	}

	/**
	 * The request carries its own body.
	 */
	@Override
	protected ResponseObjectFromServer runRequest(Pojo pojo) {
		return super.runRequest(_toSend);
	}
}
