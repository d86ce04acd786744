package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ID3V2FrameSynchronizedTextTest
{
	@Test
	public void theTimecodeThatEndsTheBodyIsKept() throws Exception
	{
		byte[] body = new byte[] {
			3, 'e', 'n', 'g', 2, 1,
			'l', 'a', 0, 0, 0, 0x03, (byte)0xE8,
			'l', 'b', 0, 0, 0, 0x07, (byte)0xD0 };
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText("SYLT", 0);

		frame.deserializeBody(body, 0, body.length);

		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals(2000L, frame.getContentDescriptors().get(1).getTimecode());
		assertEquals("lb", frame.getContentDescriptors().get(1).getValue());
	}
}
