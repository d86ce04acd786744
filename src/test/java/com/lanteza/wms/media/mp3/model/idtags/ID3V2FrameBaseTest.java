package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ID3V2FrameBaseTest
{
	@Test
	public void anUnterminatedTextStopsAtTheEndOfItsOwnFrame() throws Exception
	{
		// two text frames, each body: encoding byte + "ab" / "cd" without a null terminator
		byte[] tag = new byte[] {
			'T', 'X', 'T', '1', 0, 0, 0, 3, 0, 0, 3, 'a', 'b',
			'T', 'X', 'T', '2', 0, 0, 0, 3, 0, 0, 3, 'c', 'd' };

		ID3DeserializeFrameResult result = ID3V2FrameBase.deserializeFrame(tag, 0, tag.length);

		assertEquals(13, result.len);
		assertEquals("ab", ((ID3V2FrameTextInformation)result.frame).getValue());
	}
}
