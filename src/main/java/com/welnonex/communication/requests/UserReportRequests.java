/*
 * Builds a POST request that uploads a locally stored report file to the feedback endpoint, tagged
 * with an operation taken from the feedback mode and an event id made once per instance.
 */
package com.welnonex.communication.requests;

import android.content.Context;

import com.welnonex.communication.CommunicationManager;
import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.ServerResponseResponse;
import com.welnonex.utils.FeedbackModes;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class UserReportRequests extends Request {

	protected Context _context;
	protected String _reportFile;
	protected final String METHOD_URL = "user/provideFeedback";
	protected FeedbackModes _mode;

	private final String _eventid;	
	private static final String OPERATION_PARAM_NAME = "operation"; 
	private static final String EVENTID_PARAM_NAME = "eventid"; 	

	public UserReportRequests(String devId, String userId, String token, String reportFile, Context context, FeedbackModes mode) {
		super(devId, userId, token);

		_requestMethod = RequestMethod.POST;

		_context = context;
		_reportFile = reportFile;
		_mode = mode;
		
		// The event id is the creation time in milliseconds followed by the device id, so time
		// 1000 and device "d1" give "1000d1".
		_eventid = String.valueOf(new Date().getTime()) + devId;

		_methodURL = METHOD_URL;
		_classToParseJsonResponse = ServerResponseResponse.class;
	}


	@Override
	protected CommunicationManager.ResponseObjectFromServer runRequest(Pojo data) {

		CommunicationManager.ResponseObjectFromServer res = null;
		// The report name is resolved inside the app's private files directory; if no File comes
		// back, the result stays null and nothing is sent.
		final File fileToSend = _context.getFileStreamPath(_reportFile);
		if(fileToSend != null) {

			res = CommunicationManager.getResponse(this, fileToSend);
		}
		return res;
	}

	@Override
	protected List<BasicNameValuePair> getAdditionalGetParams() {

		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		// The mode is read when these parameters are built, not at construction, while the event
		// id stays fixed for the instance.
		params.add(new BasicNameValuePair(OPERATION_PARAM_NAME, String.valueOf(_mode.getCurrentMode())));		
		params.add(new BasicNameValuePair(EVENTID_PARAM_NAME, _eventid)); 		

		return params;
	}
}
