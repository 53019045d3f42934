/*
 * Base for server requests: it turns a request body object into JSON, hands it to
 * CommunicationManager, and parses the reply into a caller-chosen Pojo class. doRequest is the
 * entry point and runs only when _classToParseJsonResponse is set. It calls runRequest to
 * serialise the body and fetch a ResponseObjectFromServer, then
 * formResponseObjectFromRequestResult to wrap that reply and fill its Pojo. Subclasses supply
 * _methodURL, _requestMethod and the parse class through the protected fields. getBasicGetParams
 * builds the device, user and token query parameters from the public identity fields.
 */
package com.welnonex.communication;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welnonex.WelnonexApplication;
import com.welnonex.communication.CommunicationManager.ResponseObjectFromServer;
import com.welnonex.communication.CommunicationManager.ResponseObjectFromServer.RESPONSE_TYPE;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.logic.infrastructure.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class Request {
	// static fields
	private static final String DEVICE_ID_PARAM_NAME =	"devid";
	private static final String TOKEN_PARAM_NAME =		"token";
	private static final String USER_ID_PARAM_NAME =	"uid";	

	// fields
	protected String _methodURL;

	protected RequestMethod _requestMethod;

	protected Class<? extends Pojo> _classToParseJsonResponse;

	/**
	 * The identity fields default to empty strings so that getBasicGetParams never builds a pair
	 * from an unset value, unless a caller later assigns null directly.
	 */
	public String _devid = "";
	public String _token = "";
	public String _uid = "";
	
	public Request() {
		
	}
	
	/**
	 * Each null argument is ignored, so that field keeps its "" default.
	 */
	public Request(String devid, String uid, String token) {
		if (devid != null) {
			_devid = devid;
		}
		if (uid != null) {
			_uid = uid;
		}
		if (token != null) {
			_token = token;
		}
	}
	
	/**
	 * A null pojo sends a null body rather than the JSON text "null". On success the result comes
	 * from CommunicationManager.getResponse. On failure the fresh object made at the top is
	 * returned, carrying only the parse-error type.
	 */
	protected ResponseObjectFromServer runRequest(Pojo pojo) {
		ResponseObjectFromServer result = new ResponseObjectFromServer();
		
		ObjectMapper mapper = new ObjectMapper();
		String jsonToSend = null;

		try {
			if (pojo != null) {
				StringWriter stringWriter = new StringWriter();
				mapper.writeValue(stringWriter, pojo);
				jsonToSend = stringWriter.toString();
			}
			
			// This call sits inside the try, so an IOException it throws is also reported as
			// JSON_RESPONSE_PARSE_ERROR.
			result = CommunicationManager.getResponse(jsonToSend, this);
			
		} catch (JsonGenerationException e) {
			result._responseType = RESPONSE_TYPE.JSON_RESPONSE_PARSE_ERROR;
			Logger.catchAll(e);
		} catch (JsonMappingException e) {
			result._responseType = RESPONSE_TYPE.JSON_RESPONSE_PARSE_ERROR;
			Logger.catchAll(e);
		} catch (IOException e) {
			result._responseType = RESPONSE_TYPE.JSON_RESPONSE_PARSE_ERROR;
			Logger.catchAll(e);
		}
		
		return result;
	}

	
	/**
	 * Returns null if either argument is null. Otherwise it wraps the server result, and parses
	 * the body into the given class only when the type is OK. Other response types pass through
	 * unchanged with no Pojo.
	 */
	protected ResponseObjectToController formResponseObjectFromRequestResult(ResponseObjectFromServer result, Class<? extends Pojo> pojoClassToFillJson) {
		ResponseObjectToController responseObjectToController = null;
		if (result != null && pojoClassToFillJson != null) {
			responseObjectToController = new ResponseObjectToController(result);
			
			try {
				if (result.getResponseType().equals(RESPONSE_TYPE.OK)) {
					// An OK reply whose body is null or only whitespace is downgraded to a parse
					// error, for example a body of "  ".
					if ((result.getResultJson() != null) && (result.getResultJson().trim().length() != 0)) {
						StringReader stringReader = new StringReader(result.getResultJson());
						ObjectMapper mapper = new ObjectMapper();
						responseObjectToController._pojo = mapper.readValue(stringReader, pojoClassToFillJson);
					} else {
						responseObjectToController._responseType = RESPONSE_TYPE.JSON_RESPONSE_PARSE_ERROR;
					}
				}
			} catch (JsonGenerationException e) {
				Logger.catchAll(e);
				responseObjectToController._responseType = RESPONSE_TYPE.JSON_RESPONSE_PARSE_ERROR;
			} catch (JsonMappingException e) {
				Logger.catchAll(e);
				responseObjectToController._responseType = RESPONSE_TYPE.JSON_RESPONSE_PARSE_ERROR;
			} catch (IOException e) {
				Logger.catchAll(e);
				responseObjectToController._responseType = RESPONSE_TYPE.JSON_RESPONSE_PARSE_ERROR;
			}			
		}
		
		return responseObjectToController;
	}
	
	/**
	 * Returns null without contacting the server when no parse class is set, so subclasses must
	 * assign _classToParseJsonResponse before calling this.
	 */
	protected ResponseObjectToController doRequest(Pojo pojo) {
		ResponseObjectToController responseObjectToController = null;
		
		if (_classToParseJsonResponse != null) {
			ResponseObjectFromServer result = runRequest(pojo);			
			responseObjectToController = formResponseObjectFromRequestResult(result, _classToParseJsonResponse);
		}
		
		return responseObjectToController;
	}
	
	protected String getHost() {
		return WelnonexApplication.getApplication().getServer();
	}

	protected String getMethodName() {
		return _methodURL;
	}

	protected RequestMethod getRequestMethod() {
		return _requestMethod;
	}

	/**
	 * Builds a new list on each call, in the fixed order devid, uid, token.
	 */
	protected List<BasicNameValuePair> getBasicGetParams() {
		List<BasicNameValuePair> basicParameters = new LinkedList<BasicNameValuePair>();
		
		basicParameters.add(new BasicNameValuePair(DEVICE_ID_PARAM_NAME, _devid));
		basicParameters.add(new BasicNameValuePair(USER_ID_PARAM_NAME, _uid));
		basicParameters.add(new BasicNameValuePair(TOKEN_PARAM_NAME, _token));		
		
		return basicParameters;
	}

	/**
	 * Subclasses override this to add query parameters. The base returns null rather than an empty
	 * list, so callers must treat null as none.
	 */
	protected List<BasicNameValuePair> getAdditionalGetParams() {
		return null;
	}
	
	public enum RequestMethod {
		GET,
		POST,
		PUT;
	}
	
	/**
	 * Adds the parsed Pojo to a server response. getPojo is null unless the response was OK and
	 * its JSON parsed.
	 */
	public static class ResponseObjectToController extends ResponseObjectFromServer {
			protected Pojo _pojo;

			public ResponseObjectToController(
					ResponseObjectFromServer responseFromServer) {
				super(responseFromServer);
			}
			
			public Pojo getPojo() {
				return _pojo;
			}
	}
}
