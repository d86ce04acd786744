package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import com.lanteza.wms.amf.AMFObj;

/** The dvr live repeater player writes the repeater items as RTMP messages. */
public class DvrLiveRepeaterPlayerTest
{
	@Test
	public void aTimecodeFrom24BitsUpIsSentInTheExtendedTimecodeField()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] body = new byte[] { 1, 2, 3 };
		// 2^24 ms, about 4.6 hours into the dvr stream, on a new chunk stream (an absolute timecode)
		long timecode = 0x1000000L;
		int written = new DvrLiveRepeaterPlayer().packetOutput(out, body, 0, body.length, new byte[0], 0, 0, timecode, 9, new AMFObj(6), new byte[64], 128);

		byte[] expected = new byte[] {
			6, (byte)0xFF, (byte)0xFF, (byte)0xFF,		// type 0 header of chunk stream 6, timecode in the extended field
			0, 0, 3, 9,									// size, type
			1, 0, 0, 0,									// source id
			1, 0, 0, 0,									// extended timecode
			1, 2, 3 };
		assertArrayEquals(expected, Arrays.copyOf(out.toByteArray(), out.size()));
		assertEquals(expected.length, written);
	}
}
