package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.lanteza.wms.amf.AMFObj;

public class SmoothStreamerLiveRepeaterPlayerTest
{
	@Test
	public void timecodeBeyond24BitsIsSentAsExtendedTimecodeInEveryChunk()
	{
		SmoothStreamerLiveRepeaterPlayer player = new SmoothStreamerLiveRepeaterPlayer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = {(byte)0xa1, (byte)0xa2};
		byte[] data = {(byte)0xb1, (byte)0xb2};

		// about 5.3 hours in: the timecode needs 25 bits; chunk size 2 splits the message in two chunks
		int len = player.packetOutput(out, header, 0, 2, data, 0, 2, 0x1234567L, 9, new AMFObj(5), new byte[16], 2);

		byte[] expected = {
			0x05, (byte)0xff, (byte)0xff, (byte)0xff, 0x00, 0x00, 0x04, 0x09, 0x01, 0x00, 0x00, 0x00,
			0x01, 0x23, 0x45, 0x67,
			(byte)0xa1, (byte)0xa2,
			(byte)0xc5,
			0x01, 0x23, 0x45, 0x67,
			(byte)0xb1, (byte)0xb2};
		assertArrayEquals(expected, out.toByteArray());
		assertEquals(expected.length, len);
	}
}
