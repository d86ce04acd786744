package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

/**
 * RTSP server, from behind the hidden method names (RTSPRequestMessage reads every method as 0): the request
 * on an RTSP connection (protocol 34) handed to the RTSPCore step the adapter picks for its method, with the
 * session's action listeners told first. OPTIONS answers 200; a DESCRIBE whose listener refuses the session
 * answers 403 and closes the connection.
 */
public class RTSPCoreTest
{
	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty list.
	 */
	final List<String> actions = new ArrayList<String>();
	final RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");

	RTSPRequestMessage request(String text) throws Exception
	{
		RtmpRequestMessage message = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), "_defaultVHost_", 34, false);
		byte[] bytes = text.getBytes("US-ASCII");
		return new RTSPRequestMessage(message, bytes, 0, bytes.length);
	}

	/**
	 * The listener records each callback name. With refuseDescribe set, it rejects the session
	 * inside onDescribe.
	 */
	RTPSession session(final boolean refuseDescribe)
	{
		RTPSession session = new RTPSession("7");
		session.addActionListener((IRTSPActionNotify)Proxy.newProxyInstance(IRTSPActionNotify.class.getClassLoader(), new Class<?>[] { IRTSPActionNotify.class }, (proxy, method, args) ->
		{
			actions.add(method.getName());
			if (refuseDescribe && method.getName().equals("onDescribe"))
				((RTPSession)args[0]).rejectSession();
			return null;
		}));
		return session;
	}

	@Test
	public void optionsAnswers200() throws Exception
	{
		RTSPResponseMessages responses = new RTSPResponseMessages(response);
		RTSPCore.options(session(false), request("OPTIONS rtsp://127.0.0.1/live/camera RTSP/1.0\r\nCSeq: 1\r\n\r\n"), responses);
		assertEquals("[onOptions]", actions.toString());
		assertEquals(1, responses.getMessageCount());
		assertEquals(200, responses.getMessages().get(0).getResponseCode());
		// OPTIONS leaves the connection open. This reads the close flag of the response list.
		assertFalse(responses.isDidClose());
	}

	@Test
	public void describeOfARefusedSessionAnswers403AndCloses() throws Exception
	{
		RTPSession session = session(true);
		RTSPResponseMessages responses = new RTSPResponseMessages(response);
		RTSPCore.describe(session, request("DESCRIBE rtsp://127.0.0.1/live/camera RTSP/1.0\r\nCSeq: 2\r\n\r\n"), responses);
		assertEquals("[onDescribe]", actions.toString());
		assertEquals(1, responses.getMessageCount());
		assertEquals(403, responses.getMessages().get(0).getResponseCode());
		// The close is read off the shared response message, not off the response list.
		assertTrue(response.isDidClose());
		// rejectSession leaves the session invalid.
		assertFalse(session.isSessionValid());
	}
}
