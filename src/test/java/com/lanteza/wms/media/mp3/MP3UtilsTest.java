package com.lanteza.wms.media.mp3;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class MP3UtilsTest
{
	/** One second of a 440 Hz tone, 44.1 kHz 32 kbit/s, made with ffmpeg/libmp3lame, with an ID3v2 tag. */
	static byte[] tone() throws Exception
	{
		try (InputStream in = MP3UtilsTest.class.getResourceAsStream("tone.mp3"))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			// read returns -1 at the end of the resource, which ends the copy.
			while ((n = in.read(b)) > 0)
				out.write(b, 0, n);
			return out.toByteArray();
		}
	}

	@Test
	public void firstChainedFrameIsFoundAfterTheTag() throws Exception
	{
		byte[] mp3 = tone();
		// ID3v2 size is 10 header bytes plus a synchsafe length, 7 bits from each of bytes 6 to 9;
		// e.g. 00 00 02 01 gives 257 + 10 = 267.
		int tagSize = 10 + (((mp3[6] & 0x7f) << 21) | ((mp3[7] & 0x7f) << 14) | ((mp3[8] & 0x7f) << 7) | (mp3[9] & 0x7f));
		assertEquals(tagSize, MP3Utils.decodeFirstChunkMP3(mp3, 0, mp3.length, 0));
		assertEquals(3, MP3Utils.getLayer(mp3, tagSize, 4));
		assertEquals(MP3Utils.OBJECTTYPE_MPEG1_LAYER3, MP3Utils.layerToObjectType(3));

		// a chunk cut in the middle of a frame: the next whole frame that is followed by another
		byte[] cut = new byte[mp3.length - tagSize - 7];
		// The chunk starts 7 bytes into the first frame, so the search has to skip a partial
		// frame.
		System.arraycopy(mp3, tagSize + 7, cut, 0, cut.length);
		int offset = MP3Utils.decodeFirstChunkMP3(cut, 0, cut.length, 1);
		assertEquals((byte)0xff, cut[offset]);
		// 0xff and then the top three bits of the next byte set form the 11-bit frame sync.
		assertEquals(0xe0, cut[offset + 1] & 0xe0);
	}
}
