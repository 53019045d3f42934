/*
 * Sends HTTP requests described by Request objects and turns each reply into a
 * ResponseObjectFromServer marked OK, CONNECTION_ERROR or KNOWN_ERROR_FROM_SERVER. Three
 * getResponse overloads send a UTF-8 JSON string body, a JPEG file streamed in chunks, or a file
 * buffered whole and labelled as a zip. Each builds its URL with getRequestURL or
 * getRequestURLWithoutEncodingImageFormat, applies the shared timeouts and headers, writes the
 * body, then reads the reply through readResponse. Any IOException in that path lands in a catch
 * block that asks the connection for its status and error body to classify the failure.
 * useDefaultTrustManagers replaces the process-wide HTTPS socket factory, so it affects every
 * later HTTPS connection.
 */
package com.welnonex.communication;

import com.welnonex.communication.ErrorData.ErrorCode;
import com.welnonex.communication.Request.RequestMethod;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.infrastructure.Logger.LogLevel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public abstract class CommunicationManager
{
	protected static String _methodURL;
	/**
	 * Milliseconds, so 30 seconds; each overload uses it for both the connect timeout and the read
	 * timeout.
	 */
	private static final int CONNECTION_TIMEOUT = 30000;
	private static final String CONTENT_TYPE_HEADER_KEY = "Content-Type";
	private static final String CONTENT_TYPE_HEADER_VALUE = "application/json; charset=utf-8";
	private static final String CONTENT_TYPE_JEPG_IMAGE_HEADER_VALUE = "image/jpeg";
	private static final String CONTENT_TYPE_ZIP_HEADER_VALUE = "application/x-zip-compressed;name=";
	private static final String CACHE_CONTROL_HEADER_KEY = "Cache-Control";
	private static final String CACHE_CONTROL_HEADER_VALUE = "no-cache";
	private static final String ACCEPT_HEADER_KEY = "Accept";
	private static final String ACCEPT_HEADER_VALUE = "application/json";
	private static final String ENCODING = "UTF-8";

	/**
	 * Reads the whole stream as text and closes it, returning null for a null stream or on
	 * IOException. Callers treat null as an unreadable body.
	 */
	private static String readResponse(InputStream in)
	{
		try
		{
			if (in != null)
			{
				StringBuilder stringBuilder = new StringBuilder();
				// Lines are appended without their separators, so a body of "a\nb" comes back as
				// "ab". The reader uses the platform default charset, not ENCODING.
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in), 1000);
				String line = bufferedReader.readLine();
				while (line != null)
				{
					stringBuilder.append(line);
					line = bufferedReader.readLine();
				}
				in.close();

				return stringBuilder.toString();
			}
		}
		catch (IOException e)
		{
			Logger.catchAll(e);
		}

		return null;
	}

	/**
	 * Joins host and method name, then appends the basic and the additional GET parameters in that
	 * order, form-encoded as UTF-8. Example: host "h/", method "items", basic [a=1], additional
	 * [q=b c] gives "h/items?a=1&q=b+c". With no parameters the URL ends in a bare "?".
	 */
	protected static String getRequestURL(Request request)
	{
		String url = request.getHost() + request.getMethodName() + "?";
		LinkedList<NameValuePair> parameters = new LinkedList<NameValuePair>();

		List<BasicNameValuePair> basicGetParams = request.getBasicGetParams();
		if (basicGetParams != null && basicGetParams.size() > 0)
		{
			for (NameValuePair param : basicGetParams)
			{
				parameters.add(param);
			}
		}

		List<BasicNameValuePair> additionalGetParams = request.getAdditionalGetParams();
		if (additionalGetParams != null && additionalGetParams.size() > 0)
		{
			for (NameValuePair param : additionalGetParams)
			{
				parameters.add(param);
			}
		}

		url += URLEncodedUtils.format(parameters, "utf-8");
		return url;
	}

	/**
	 * Builds the same URL as getRequestURL, except that an additional parameter named exactly
	 * "imageformat" is written unencoded, right after the "?" and ahead of all encoded parameters.
	 * Example: basic [id=1], additional [imageformat=jpg] gives "h/m?imageformat=jpg&id=1". Only
	 * the additional list is checked for that name.
	 */
	protected static String getRequestURLWithoutEncodingImageFormat(Request request)
	{
		String url = request.getHost() + request.getMethodName() + "?";
		LinkedList<NameValuePair> parameters = new LinkedList<NameValuePair>();

		List<BasicNameValuePair> basicGetParams = request.getBasicGetParams();
		if (basicGetParams != null && basicGetParams.size() > 0)
		{
			for (NameValuePair param : basicGetParams)
			{
				parameters.add(param);
			}
		}

		List<BasicNameValuePair> additionalGetParams = request.getAdditionalGetParams();
		
		if (additionalGetParams != null && additionalGetParams.size() > 0)
		{
			for (NameValuePair param : additionalGetParams)
			{
				if(param.getName().equals("imageformat"))
				{
					url += param.getName() + "=" + param.getValue() + "&";
				}
				else
				{
					parameters.add(param);
				}
			}
		}

		url += URLEncodedUtils.format(parameters, "utf-8");
		return url;
	}

	/**
	 * Exceptions are only printed to standard output, so on failure the previous default factory
	 * stays installed.
	 */
	public static void useDefaultTrustManagers()
	{

		// Install a socket factory backed by the platform's default trust managers
		try
		{
			SSLContext sc = SSLContext.getInstance("SSL");
			// Null key and trust manager arguments make the context fall back to the platform's
			// default managers.
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}

	/**
	 * Sends dataParameters as a UTF-8 JSON body when it is not null, otherwise sends no body. A
	 * 422 reply is parsed into ErrorData and marked KNOWN_ERROR_FROM_SERVER; any other failure,
	 * including one where the status cannot be read, is marked CONNECTION_ERROR.
	 */
	public static ResponseObjectFromServer getResponse(String dataParameters, Request request)
	{
		ResponseObjectFromServer resultObject;
		// Tag that pairs request and response log lines, in the range 0 to 99999; it repeats every
		// 100 seconds.
		long tid = System.currentTimeMillis() % 100000;
		OutputStream outputStream = null;

		HttpURLConnection connection = null;

		resultObject = new ResponseObjectFromServer();
		try
		{

			String urlString = getRequestURL(request);
			Logger.log(LogLevel.INFO, "Request " + tid + ": " + urlString);
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(CONNECTION_TIMEOUT);
			connection.setRequestMethod(request._requestMethod.toString());
			connection.setDoInput(true);

			//If method is GET setDoOutput(false)
			if(request._requestMethod.equals(RequestMethod.GET))
			{
				// Output is enabled only for methods other than GET.
				connection.setDoOutput(false);
			}
			else
			{
				connection.setDoOutput(true);
			}
			
			connection.addRequestProperty(ACCEPT_HEADER_KEY, ACCEPT_HEADER_VALUE);
			connection.addRequestProperty(CACHE_CONTROL_HEADER_KEY, CACHE_CONTROL_HEADER_VALUE);
			connection.addRequestProperty(CONTENT_TYPE_HEADER_KEY, CONTENT_TYPE_HEADER_VALUE);
			
			if (dataParameters != null)
			{
				try
				{
					// Requesting the output stream sends the request before any reply is read, so
					// the body has to be written at this point.
					byte[] bytesToSendInPostBody = dataParameters.getBytes("UTF-8");
					outputStream = connection.getOutputStream();
					outputStream.write(bytesToSendInPostBody);
					Logger.log(LogLevel.INFO, "Request " + tid + " data: " + dataParameters);
				}
				catch (UnsupportedEncodingException e)
				{
					Logger.catchAll(e);
				}
			}

			// HttpURLConnection throws an IOException here for error statuses such as 422, which
			// sends control to the catch block.
			InputStream responseStream = connection.getInputStream();
			String result = readResponse(responseStream);
			if (result == null)
				throw new IOException("Response body could not be read");
			resultObject._resultJson = result;
			resultObject._responseType = ResponseObjectFromServer.RESPONSE_TYPE.OK;
			Logger.log(LogLevel.INFO, "Response " + tid + ": OK" + " (" + connection.getResponseCode() + " " + connection.getResponseMessage() + ")");

		}
		catch (IOException e)
		{
			// Placeholder status for when the real code cannot be read; because it is not 422,
			// such failures end as CONNECTION_ERROR.
			int responseCode = 999;
			try
			{
				responseCode = connection.getResponseCode();
				Logger.log(LogLevel.ERROR, "Response " + tid + ":" + "response code: " + connection.getResponseCode() + "; response message: " + connection.getResponseMessage() + "Exception:" + e.toString()); 
			}
			catch(IOException ex)
			{
				Logger.e(ex, "Response " + tid + ":" + "Could not event get response code from response!");
			}
			// For 422 the error body is split at its first space into an error code and an
			// optional message. Example: "E12 bad value" gives code "E12" and message "bad value";
			// "E12" or "E12 " gives code "E12" and no message.
			if (responseCode == 422)
			{
				InputStream responseStream = connection.getErrorStream();
				
				String errorResult = readResponse(responseStream);
				String errorCodeString = null;
				String errorMessageString = null;
				if (errorResult != null)
				{
					//Split result into error code [0] and message [1] if applicable
					int firstSpaceIndex = errorResult.indexOf(" ");
					if (firstSpaceIndex < 0)
					{
						// No space: the whole result is the error code
						firstSpaceIndex = errorResult.length();
					}
					// After the step above the index is at most the length, so a code string is
					// set for every non-null body.
					if (firstSpaceIndex < errorResult.length() || firstSpaceIndex == errorResult.length())
					{
						errorCodeString = errorResult.subSequence(0, firstSpaceIndex).toString();
					}
					if (firstSpaceIndex + 1 < errorResult.length())
					{
						errorMessageString = errorResult.subSequence(firstSpaceIndex + 1, errorResult.length()).toString();
					}
				}

				//Create new error data from error code
				ErrorData errorData;
				// When no message text follows the code, the ErrorData is built from the code
				// alone.
				if (errorMessageString == null)
				{
					errorData = new ErrorData(ErrorCode.getErrorCode(errorCodeString));
				}
				else
				{
					errorData = new ErrorData(ErrorCode.getErrorCode(errorCodeString), errorMessageString);
				}
				Logger.log(LogLevel.INFO, "Response " + tid + ": " + errorResult);
				resultObject._errorData = errorData;
				resultObject._responseType = ResponseObjectFromServer.RESPONSE_TYPE.KNOWN_ERROR_FROM_SERVER;
			}
			else
			{
				// Covers timeouts, unreachable hosts and every non-422 status.
				resultObject._responseType = ResponseObjectFromServer.RESPONSE_TYPE.CONNECTION_ERROR;
			}
		}
		finally
		{
			
			// Only the output stream is closed here; the response stream is closed inside
			// readResponse.
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (IOException ex)
				{
					Logger.catchAll(ex);
				}
			}
		}
		return resultObject;
	}

	/**
	 * Uploads the file at the given path as image/jpeg. Any readable error reply is marked
	 * KNOWN_ERROR_FROM_SERVER regardless of its status code, and only the first space-separated
	 * token of the body is used. The outcome is CONNECTION_ERROR only when the status itself
	 * cannot be read, or when copying the file fails.
	 */
	public static ResponseObjectFromServer getResponse(Request request, String bitmapToUploadInFS)
	{
		ResponseObjectFromServer resultObject;
		long tid = System.currentTimeMillis() % 100000;
		OutputStream outputStream = null;
		FileInputStream fileInputStream = null;

		HttpURLConnection connection = null;

		resultObject = new ResponseObjectFromServer();
		try
		{
			// The "imageformat" value has to reach the server unencoded, so this path uses the
			// variant URL builder.
			String urlString = getRequestURLWithoutEncodingImageFormat(request);
			Logger.log(LogLevel.INFO, "Request " + tid + ": " + urlString);
			
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(CONNECTION_TIMEOUT);
			connection.setRequestMethod(request._requestMethod.toString());
			connection.setDoInput(true);

			//If method is GET setDoOutput(false)
			if(request._requestMethod.equals(RequestMethod.GET))
			{
				connection.setDoOutput(false);
			}
			else
			{
				connection.setDoOutput(true);
			}
			
			connection.setRequestProperty(ACCEPT_HEADER_KEY, ACCEPT_HEADER_VALUE);
			connection.setRequestProperty(CACHE_CONTROL_HEADER_KEY, CACHE_CONTROL_HEADER_VALUE);
			connection.setRequestProperty(CONTENT_TYPE_HEADER_KEY, CONTENT_TYPE_JEPG_IMAGE_HEADER_VALUE);
			
			File file = null;
			// Building a File from a path does not check that the file exists; a missing file
			// fails later, when FileInputStream is opened, and that IOException goes to the catch
			// below.
			if (bitmapToUploadInFS != null)
			{
				try
				{
					file = new File(bitmapToUploadInFS);
				}
				catch (Exception ex)
				{
					Logger.catchAll(ex);
				}
			}

			if (file != null)
			{
				outputStream = connection.getOutputStream();
				fileInputStream = new FileInputStream(file);

				int bytesAvailable; // amount of bytes available
				int bufferSize;
				byte[] buffer;
				int maxBufferSize = 1024;
				int bytesRead;

				// Chunk size is the smaller of available() and 1024 bytes, so a 2500-byte file is
				// sent as chunks of 1024, 1024 and 452.
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize];

				// read file and write it into form...
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				// The loop stops once read returns 0 or -1, which happens when available() reports
				// no bytes and the requested chunk size becomes 0.
				while (bytesRead > 0)
				{
					try
					{
						try
						{
							outputStream.write(buffer, 0, bytesRead);
						}
						catch (OutOfMemoryError oem)
						{
							Logger.catchAll(oem);
							throw new IOException(oem);
						}
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}
					catch (Exception ex)
					{
						// Upload aborted: give back a connection error without reading a response
						Logger.catchAll(ex);
						// The early return still runs the finally block, which closes the output
						// stream and tries to close the file stream again.
						fileInputStream.close();
						resultObject._responseType = ResponseObjectFromServer.RESPONSE_TYPE.CONNECTION_ERROR;
						return resultObject;
					}
				}

				// close streams & flushes output stream
				outputStream.flush();
				// The file stream is closed before the response is read; the finally block then
				// finds it already closed.
				fileInputStream.close();
			}
			
			InputStream responseStream = connection.getInputStream();

			String result = readResponse(responseStream);
			if (result == null)
				throw new IOException("Response body could not be read");
			resultObject._resultJson = result;
			resultObject._responseType = ResponseObjectFromServer.RESPONSE_TYPE.OK;
			Logger.log(LogLevel.INFO, "Response " + tid + ": OK");

		}
		catch (IOException e)
		{
			try
			{
				// The status line is read before the error body so that it can be logged; if the
				// status cannot be read, the inner catch marks CONNECTION_ERROR instead.
				Logger.w(e, "response code: " + connection.getResponseCode() + "; response message: " + connection.getResponseMessage());
				InputStream responseStream = connection.getErrorStream();
				String errorResult = readResponse(responseStream);
				String errorCodeString = null;
				if (errorResult != null)
				{
					//Split result into error code [0] and message [1]
					String[] errorResultSplitted = errorResult.split(" ");
					// An empty body leaves the code string null. A body that starts with a space
					// yields an empty first token.
					if (errorResult != null && errorResult.length() > 0)
					{
						errorCodeString = errorResultSplitted[0];
					}
				}

				//Create new error data from error code
				ErrorData errorData = new ErrorData(ErrorCode.getErrorCode(errorCodeString));
				Logger.log(LogLevel.INFO, "Response " + tid + ": " + errorResult);
				resultObject._errorData = errorData;
				resultObject._responseType = ResponseObjectFromServer.RESPONSE_TYPE.KNOWN_ERROR_FROM_SERVER;
			}
			catch (IOException ex)
			{
				Logger.e(e, "While trying to read connection state");
				resultObject._responseType = ResponseObjectFromServer.RESPONSE_TYPE.CONNECTION_ERROR;
			}

		}
		finally
		{
			
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (IOException ex)
				{
					Logger.catchAll(ex);
				}
			}
			if (fileInputStream != null)
			{
				try
				{
					fileInputStream.close();
				}
				catch (IOException ex)
				{
					Logger.catchAll(ex);
				}
			}
		}
		return resultObject;
	}
	
	/**
	 * Sends the file's bytes with a zip content type whose name parameter is built from the
	 * current time. The body is sent even for GET, because output is always enabled. Errors are
	 * classified the same way as in the image upload.
	 */
	public static ResponseObjectFromServer getResponse(Request request, File file)
	{
		ResponseObjectFromServer resultObject;
		long tid = System.currentTimeMillis() % 100000;
		OutputStream outputStream = null;
		FileInputStream fileToSend = null;

		HttpURLConnection connection = null;

		resultObject = new ResponseObjectFromServer();
		try
		{
			String urlString = getRequestURL(request);
			Logger.log(LogLevel.INFO, "Request " + tid + ": " + urlString);
			
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(CONNECTION_TIMEOUT);
			connection.setRequestMethod(request._requestMethod.toString());
			connection.setDoOutput(true);
			connection.setDoInput(true);
			
			connection.addRequestProperty(ACCEPT_HEADER_KEY, ACCEPT_HEADER_VALUE);
			connection.addRequestProperty(CACHE_CONTROL_HEADER_KEY, CACHE_CONTROL_HEADER_VALUE);
			
			// The name has the form yy-MM-dd-HH-mm-ss followed by "-android.zip" and is quoted
			// inside the Content-Type value.
			String datePart = new SimpleDateFormat("yy-MM-dd-HH-mm-ss").format(new Date());
			String filename = datePart+"-android.zip";
			connection.addRequestProperty(CONTENT_TYPE_HEADER_KEY, CONTENT_TYPE_ZIP_HEADER_VALUE+"\""+filename+"\"");
			
			if (file != null)
			{
				outputStream = connection.getOutputStream();
				
				fileToSend = new FileInputStream(file);
				// The whole file is collected in memory and written in a single call once end of
				// file is reached, so memory use grows with the file size.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				
				// read returns -1 only at end of file; any other count, including 0, is appended
				// and the loop continues.
				while (true)
				{
					bytesRead = fileToSend.read(buffer);
					if (bytesRead == -1) //EOF reached
					{
						//File is transformed to a Byte array and written to the output stream
						outputStream.write(bos.toByteArray());
						break;
					}
					bos.write(buffer, 0, bytesRead); //write it out to the byte array
					bos.flush();
					buffer = new byte[1024];
				}
				// If the file argument is null this block is skipped and the request carries no
				// body.
				outputStream.flush();
				bos.close();
				fileToSend.close();
			}
			
			InputStream responseStream = connection.getInputStream();
			String result = readResponse(responseStream);
			if (result == null)
				throw new IOException("Response body could not be read");
			resultObject._resultJson = result;
			resultObject._responseType = ResponseObjectFromServer.RESPONSE_TYPE.OK;
			Logger.log(LogLevel.INFO, "Response " + tid + ": OK");

		}
		catch (IOException e)
		{
			// Any error reply whose status can be read becomes KNOWN_ERROR_FROM_SERVER, keyed by
			// the first space-separated token of the body; any message after it is dropped.
			try
			{
				Logger.w(e, "response code: " + connection.getResponseCode() + "; response message: " + connection.getResponseMessage());
				InputStream responseStream = connection.getErrorStream();
				String errorResult = readResponse(responseStream);
				String errorCodeString = null;
				if (errorResult != null)
				{
					//Split result into error code [0] and message [1]
					String[] errorResultSplitted = errorResult.split(" ");
					if (errorResult != null && errorResult.length() > 0)
					{
						errorCodeString = errorResultSplitted[0];
					}
				}

				//Create new error data from error code
				ErrorData errorData = new ErrorData(ErrorCode.getErrorCode(errorCodeString));
				Logger.log(LogLevel.INFO, "Response " + tid + ": " + errorResult);
				resultObject._errorData = errorData;
				resultObject._responseType = ResponseObjectFromServer.RESPONSE_TYPE.KNOWN_ERROR_FROM_SERVER;
			}
			catch (IOException ex)
			{
				Logger.e(e, "While trying to read connection state");
				resultObject._responseType = ResponseObjectFromServer.RESPONSE_TYPE.CONNECTION_ERROR;
			}

		}
		finally
		{
			
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (IOException ex)
				{
					Logger.catchAll(ex);
				}
			}
			if (fileToSend != null)
			{
				try
				{
					fileToSend.close();
				}
				catch (IOException ex)
				{
					Logger.catchAll(ex);
				}
			}
		}
		return resultObject;
	}
	
	/**
	 * Result holder filled in directly by the enclosing class: _resultJson is set only for OK, and
	 * _errorData only for KNOWN_ERROR_FROM_SERVER.
	 */
	public static class ResponseObjectFromServer
	{
		public enum RESPONSE_TYPE
		{
			OK, CONNECTION_ERROR, KNOWN_ERROR_FROM_SERVER, JSON_RESPONSE_PARSE_ERROR
		}

		protected String _resultJson;
		protected ErrorData _errorData;
		protected RESPONSE_TYPE _responseType;

		public ResponseObjectFromServer()
		{

		}

		/**
		 * Copies the three references, so both objects share one ErrorData instance; a null
		 * argument leaves every field null.
		 */
		public ResponseObjectFromServer(ResponseObjectFromServer other)
		{
			if (other != null)
			{
				_resultJson = other._resultJson;
				_errorData = other._errorData;
				_responseType = other._responseType;
			}
		}

		/**
		 * Null unless the response type is OK.
		 */
		public String getResultJson()
		{
			return _resultJson;
		}

		public ErrorData getErrorData()
		{
			return _errorData;
		}

		public RESPONSE_TYPE getResponseType()
		{
			return _responseType;
		}
	}
}
