package com.welnonex.communication.requests;

import com.welnonex.communication.CommunicationManager;
import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.ringify.RingifyResponse;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads one photographed page (a JPEG file) of a ring being ringified.
 */
public class RingifyUploadImageRequest extends Request {

	private final int _ringId;
	private final int _imageIndex;
	private final String _imagePath;

	public RingifyUploadImageRequest(String devid, String uid, String token, int ringId, int imageIndex, String imagePath) {
		super(devid, uid, token);
		_ringId = ringId;
		_imageIndex = imageIndex;
		_imagePath = imagePath;
		_methodURL = "ring/ringifyUploadImage";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = RingifyResponse.class;
	}

	/**
	 * The page's file is the body; there is no JSON to send.
	 */
	@Override
	protected CommunicationManager.ResponseObjectFromServer runRequest(Pojo pojo) {
		return CommunicationManager.getResponse(this, _imagePath);
	}

	@Override
	protected List<BasicNameValuePair> getAdditionalGetParams() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Already percent-encoded: the upload puts "imageformat" into the URL as it is.
		params.add(new BasicNameValuePair("imageformat", "image%2fjpeg"));
		params.add(new BasicNameValuePair("ringid", String.valueOf(_ringId)));
		params.add(new BasicNameValuePair("imageindex", String.valueOf(_imageIndex)));
		return params;
	}
}
