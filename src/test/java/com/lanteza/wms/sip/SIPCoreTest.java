package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

/**
 * SIP as written, from behind the hidden method names: the SIPCore step SIPRequestAdapter picks for an INVITE
 * on a SIP connection (protocol 40) refuses it with 403, as it does every SIP request.
 */
public class SIPCoreTest
{
	@Test
	public void inviteIsRefused() throws Exception
	{
		// US-ASCII gives one byte per character, so bytes.length is the message length; the blank
		// line after CSeq ends the headers.
		byte[] bytes = "INVITE sip:camera@127.0.0.1 SIP/2.0\r\nCSeq: 1 INVITE\r\n\r\n".getBytes("US-ASCII");
		RtmpRequestMessage message = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), "_defaultVHost_", 40, false);
		SIPResponseMessages responses = new SIPResponseMessages(new RtmpResponseMessage("_defaultVHost_"));
		SIPCore.invite(new RTPSession("7"), new SIPRequestMessage(message, bytes, 0, bytes.length), responses);
		// Exactly one response is queued, and it carries the refusal.
		assertEquals(1, responses.getMessageCount());
		assertEquals(403, responses.getMessages().get(0).getResponseCode());
	}
}
