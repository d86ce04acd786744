package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class AACUtilsTest
{
	@Test
	public void audioSpecificConfigOfAnFfmpegFile()
	{
		// the esds decoder specific info of a 44.1 kHz mono AAC LC track made with ffmpeg
		AACFrame frame = AACUtils.decodeAACCodecConfig(new byte[] {0x12, 0x08, 0x56, (byte)0xe5, 0x00}, 0);
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(44100, frame.getSampleRate());
		assertEquals(1, frame.getChannels());
		assertEquals(1024, frame.getSampleCount());

		byte[] config = new byte[2];
		AACUtils.encodeAACCodecConfig(frame, config, 0);
		assertArrayEquals(new byte[] {0x12, 0x08}, config);
	}

	@Test
	public void adtsHeaderWrittenAndReadBack()
	{
		AACFrame frame = AACUtils.decodeAACCodecConfig(new byte[] {0x11, (byte)0x90}, 0); // 48 kHz stereo LC
		// The ADTS frame length includes the 7-byte header: 7 + 371 = 378.
		frame.setSize(7 + 371);
		byte[] adts = new byte[7];
		AACUtils.frameToDTSBuffer(frame, adts, 0);

		AACFrame read = AACUtils.decodeFrame(adts, 0);
		assertEquals(48000, read.getSampleRate());
		assertEquals(2, read.getChannels());
		assertEquals(2, read.getProfileObjectType());
		assertEquals(378, read.getSize());
		assertTrue(read.isErrorBitsAbsent());
		// 3 is the ADTS sampling index of 48 kHz and 4 that of 44.1 kHz; 2 is the channel count.
		assertTrue(AACUtils.compareFrameParams(adts, 0, 3, 2));
		assertFalse(AACUtils.compareFrameParams(adts, 0, 4, 2));
		// No 0xFFF sync word at the start, so nothing is decoded.
		assertNull(AACUtils.decodeFrame(new byte[] {0x12, 0x34, 0, 0, 0, 0, 0}, 0));
	}
}
