package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class H264SEIMessagesTest
{
	@Test
	public void seiMessagesAreReadAndWrittenBack()
	{
		byte[] payload = {(byte)0xb5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34, 0x03};
		H264SEIMessages messages = new H264SEIMessages();
		// Payload type 4 is ITU-T T.35 registered user data.
		messages.addMessage(new H264SEIMessage(4, payload, 0, payload.length));
		byte[] nal = messages.toNALUnit();

		H264SEIMessages read = new H264SEIMessages();
		H264SEIMessages.extractSEIMessagesFromSEIUnit(read, 0, nal, 0, nal.length);
		assertEquals(1, read.getMessageCount());
		assertEquals(4, read.getMessage(0).getPayloadType());
		assertEquals(payload.length, read.getMessage(0).getPayloadLen());
		// The last payload byte survives the round trip, so the size framing kept the whole
		// payload.
		assertEquals(0x03, read.getMessage(0).getPayloadBuffer()[read.getMessage(0).getPayloadOffset() + 7]);
	}

	@Test
	public void addingAMessageMarksTheSetModified()
	{
		H264SEIMessages messages = new H264SEIMessages();
		// Type 5 is unregistered user data, whose payload begins with a 16-byte UUID.
		messages.addMessage(new H264SEIMessage(5, new byte[16], 0, 16));
		assertTrue(messages.isModified());
	}
}
