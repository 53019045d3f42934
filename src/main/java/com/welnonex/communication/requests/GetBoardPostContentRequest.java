/*
 * Fetches a board post's content from the server as a bitmap with one HTTP GET, returning null
 * when the status is not OK, the body cannot be decoded or the connection fails.
 */
package com.welnonex.communication.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welnonex.WelnonexApplication;
import com.welnonex.logic.infrastructure.Logger;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetBoardPostContentRequest {

	private static final String METHOD_NAME = "board/getPostContent";
	private static final String USER_ID_PARAM_NAME = "uid";
	private static final String DEVICE_ID_PARAM_NAME = "devid"; 
	private static final String TOKEN_PARAM_NAME = "token";

	private static final String POST_ID = "postId";

	public final Bitmap doRequest(String devId, String userId, String token, String postId)
	{
		Bitmap ret = null;
		HttpClient httpClient = new DefaultHttpClient();
		// Short tag that pairs each request log line with its response log line; a clock reading
		// of 1234567890 ms gives the tag 67890.
		long tid = System.currentTimeMillis() % 100000;

		final String getUrl = 
				WelnonexApplication.getApplication().getServer() + 
				METHOD_NAME + "?" +
				USER_ID_PARAM_NAME + "=" + userId + "&" + 
				DEVICE_ID_PARAM_NAME + "=" + devId + "&" + 
				TOKEN_PARAM_NAME + "=" + token + "&" +
				POST_ID + "=" + postId;

		final HttpGet getRequest = new HttpGet(getUrl);

		try
		{
			// the logged request leaves out the token
			Logger.log(Logger.LogLevel.INFO, "Request " + tid + ": " + METHOD_NAME + "?" + POST_ID + "=" + postId);
			HttpResponse response = httpClient.execute(getRequest);

			// A non-OK status is only logged, so the caller gets the same null as for a failed
			// decode or an IOException.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{ 
				Logger.log(Logger.LogLevel.INFO, "Response " + tid + ": " + response.getStatusLine().toString());
			}
			else
			{
				// BitmapFactory.decodeStream returns null when the body is not an image it can
				// decode.
				ret = BitmapFactory.decodeStream(response.getEntity().getContent());
			}
		}
		catch (IOException e)
		{
			Logger.e(e, "Response " + tid + ": FAILED");
		}

		return ret;
	}
}
