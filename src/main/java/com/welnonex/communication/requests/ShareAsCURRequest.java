package com.welnonex.communication.requests;

import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.RingInfo;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares a ring with its contacts, and with the Invitees sent; the server answers the changed
 * ring.
 */
public class ShareAsCURRequest extends Request {

	private final int _ringId;
	private final String _publicTitle;
	private final boolean _shareWithAll;
	private final boolean _createLink;

	/**
	 * A null public title keeps the ring's title; createLink asks for the ring's share link.
	 */
	public ShareAsCURRequest(String devid, String uid, String token, int ringId, String publicTitle,
			boolean shareWithAll, boolean createLink) {
		super(devid, uid, token);
		_ringId = ringId;
		_publicTitle = publicTitle;
		_shareWithAll = shareWithAll;
		_createLink = createLink;
		_methodURL = "ring/shareAsCUR";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = RingInfo.class;
	}

	@Override
	protected List<BasicNameValuePair> getAdditionalGetParams() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ringid", String.valueOf(_ringId)));
		if (_publicTitle != null) {
			params.add(new BasicNameValuePair("publictitle", _publicTitle));
		}
		params.add(new BasicNameValuePair("sharewithall", String.valueOf(_shareWithAll)));
		params.add(new BasicNameValuePair("createlink", String.valueOf(_createLink)));
		return params;
	}
}
