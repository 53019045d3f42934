/*
 * Downloads one image of a ring at a chosen size with a single HTTP GET and wraps the outcome in a
 * small result object that keeps a connection failure apart from a missing picture.
 */
package com.welnonex.communication.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welnonex.WelnonexApplication;
import com.welnonex.logic.infrastructure.Logger;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetRingImageRequest {

	private static final String METHOD_NAME = "ring/getRingImage";
	private static final String USER_ID_PARAM_NAME = "uid";
	private static final String DEVICE_ID_PARAM_NAME = "devid"; 
	private static final String TOKEN_PARAM_NAME = "token";

	private static final String RING_ID_PARAM_NAME = "ringid";
	private static final String IMAGE_INDEX_PARAM_NAME = "imageindex"; 
	private static final String IMAGE_SIZE_PARAM_NAME = "imagesize"; 

	/**
	 * The constant names go into the query as written, because the enum does not override
	 * toString, so thumbnail sends imagesize=thumbnail.
	 */
	public enum ImageSize
	{
		thumbnail,
		full
	}

	/**
	 * Only the enclosing request sets these fields; a connection error leaves the bitmap null, and
	 * a success may still carry a null bitmap when the body could not be decoded.
	 */
	public static final class GetRingImageRequestResponse
	{
		private Bitmap _bitmap = null;
		private boolean _isConnectionError = false;

		public Bitmap getBitmap()
		{
			return _bitmap;
		}

		public boolean getIsConnectionError()
		{
			return _isConnectionError;
		}
	}

	public final GetRingImageRequestResponse sendGetRingImageRequest(String devId, String userId, String token, int ringId, int imageIndex, ImageSize imageSize)
	{
		HttpClient httpClient = new DefaultHttpClient();

		final String getUrl = 
				WelnonexApplication.getApplication().getServer() + 
				METHOD_NAME + "?" +
				USER_ID_PARAM_NAME + "=" + userId + "&" + 
				DEVICE_ID_PARAM_NAME + "=" + devId + "&" + 
				TOKEN_PARAM_NAME + "=" + token + "&" +
				RING_ID_PARAM_NAME + "=" + ringId + "&" +
				IMAGE_INDEX_PARAM_NAME + "=" + imageIndex + "&" +
				IMAGE_SIZE_PARAM_NAME + "=" + imageSize;

		final HttpGet getRequest = new HttpGet(getUrl);

		GetRingImageRequestResponse getRingImageRequestResponse;
		// The status code is not read here, so any body that arrives is handed straight to the
		// decoder.
		try 
		{
			HttpResponse response = httpClient.execute(getRequest);
			final Bitmap responseBitmap = BitmapFactory.decodeStream(response.getEntity().getContent());

			getRingImageRequestResponse = new GetRingImageRequestResponse();
			getRingImageRequestResponse._bitmap = responseBitmap;
		}
		catch (IOException e)
		{
			getRingImageRequestResponse = new GetRingImageRequestResponse();
			getRingImageRequestResponse._isConnectionError = true;

			Logger.catchAll(e);
		}

		return getRingImageRequestResponse;
	}
}
