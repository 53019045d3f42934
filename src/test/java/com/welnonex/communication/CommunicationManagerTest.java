/*
 * Robolectric tests of CommunicationManager: how a request becomes a URL, and how a server error,
 * a refused connection and a body cut short come back as response types.
 */
package com.welnonex.communication;

import static org.junit.Assert.assertEquals;

import com.welnonex.AppHost;
import com.welnonex.WelnonexApplication;
import com.welnonex.communication.CommunicationManager.ResponseObjectFromServer;
import com.welnonex.communication.CommunicationManager.ResponseObjectFromServer.RESPONSE_TYPE;
import com.welnonex.communication.requests.GetLORRequest;
import com.welnonex.communication.requests.GetRingRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CommunicationManagerTest {

	@Test
	public void requestUrlHasBasicThenAdditionalParametersEncoded() {
		WelnonexApplication.getPreferneces().saveServerUrl("http://127.0.0.1:1/");
		// The basic parameters devid, uid and token come first, form-encoded ("dev 1" becomes
		// dev+1, "t&k" becomes t%26k), then the request's own ringid.
		assertEquals("http://127.0.0.1:1/ring/getRing?devid=dev+1&uid=u1&token=t%26k&ringid=7",
				CommunicationManager.getRequestURL(new GetRingRequest("dev 1", "u1", "t&k", 7)));
		// Null basic values become empty parameters.
		assertEquals("http://127.0.0.1:1/ring/getLOR?devid=&uid=&token=",
				CommunicationManager.getRequestURL(new GetLORRequest(null, null, null)));
	}

	@Test
	public void serverErrorsAndLostConnectionBecomeErrorData() throws Exception {
		StubServer server = AppHost.startServer(null);
		ResponseObjectFromServer result;
		try {
			// A server with no seed rejects this user and token; the reply must map to
			// DEACTIVATE_USER with the server's message.
			result = CommunicationManager.getResponse(null, new GetLORRequest("d", "nobody", "bad"));
		} finally {
			server.stop();
		}
		assertEquals(RESPONSE_TYPE.KNOWN_ERROR_FROM_SERVER, result.getResponseType());
		assertEquals(ErrorData.ErrorCode.DEACTIVATE_USER, result.getErrorData().getErrorCode());
		assertEquals("unknown or deactivated user", result.getErrorData().getMessage());
		// An error code the client does not know falls back to INVALID_GENERAL_INTERNAL_ERROR.
		assertEquals(ErrorData.ErrorCode.INVALID_GENERAL_INTERNAL_ERROR, ErrorData.ErrorCode.getErrorCode("999"));

		// The same request after the server has stopped finds nothing on that port and must come
		// back as CONNECTION_ERROR.
		result = CommunicationManager.getResponse(null, new GetLORRequest("d", "nobody", "bad"));
		assertEquals(RESPONSE_TYPE.CONNECTION_ERROR, result.getResponseType());

		// A body cut short by the connection is no OK response.
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The thread reads the request, then sends a 200 header announcing a chunk of 0x20
			// bytes, writes only a fragment of it and closes the socket.
			new Thread(() -> {
				try (Socket client = cut.accept()) {
					client.getInputStream().read(new byte[4096]);
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n20\r\n{\"lor\":".getBytes());
				} catch (IOException e) {
				}
			}).start();
			// Points the client at this socket's port, so the next request reaches the thread.
			WelnonexApplication.getPreferneces().saveServerUrl("http://127.0.0.1:" + cut.getLocalPort() + "/");
			result = CommunicationManager.getResponse(null, new GetLORRequest("d", "u", "t"));
		}
		// A chunked body cut off before its end must count as a lost connection.
		assertEquals(RESPONSE_TYPE.CONNECTION_ERROR, result.getResponseType());
	}
}
