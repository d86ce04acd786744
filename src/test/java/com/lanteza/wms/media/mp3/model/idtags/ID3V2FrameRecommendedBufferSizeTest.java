package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ID3V2FrameRecommendedBufferSizeTest
{
	@Test
	public void fieldsThatEndTheBodyAreRead() throws Exception
	{
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		byte[] full = new byte[] { 0, 0x10, 0, 1, 0, 0, 0x01, 0 };
		frame.deserializeBody(full, 0, full.length);
		assertEquals(256L, frame.getOffsetToNextTag());

		frame = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		byte[] noOffset = new byte[] { 0, 0x10, 0, 1 };
		frame.deserializeBody(noOffset, 0, noOffset.length);
		assertEquals(1, frame.getEmbeddedFlag());
	}
}
