package com.lanteza.wms.util;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class StreamUtilsTest
{
	private AMFPacket packet(int type, int src, int size)
	{
		AMFPacket packet = new AMFPacket(type, src, size);
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte)i;
		packet.addData(data, 0, size);
		return packet;
	}

	@Test
	public void aPacketIsWrittenWithAFullHeaderThenDeltasAndCutIntoChunks()
	{
		AMFObj videoChannel = new AMFObj(7);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// first message on the chunk stream: format 0, absolute timecode, 300 bytes in 128 byte chunks
		int written = StreamUtils.packetOutput(out, null, packet(9, 1, 300), 1000, videoChannel, null, 128);
		byte[] b = out.toByteArray();
		// 1 byte chunk header, 11 byte message header and 300 bytes of data. 300 bytes in 128 byte
		// chunks make chunks of 128, 128 and 44, so two one-byte continuation headers are added.
		assertEquals(1 + 11 + 300 + 2, written);
		assertEquals(written, b.length);
		assertEquals(0x07, b[0] & 0xff);
		// The timecode is the 24-bit big-endian field after the chunk header.
		assertEquals(1000, ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff));
		assertEquals(300, ((b[4] & 0xff) << 16) | ((b[5] & 0xff) << 8) | (b[6] & 0xff));
		assertEquals(9, b[7]);
		assertEquals(1, b[8]);
		// The first continuation header sits after the 12 header bytes and the first 128 data
		// bytes: format 3 on channel 7, so 0xC7.
		assertEquals((3 << 6) | 7, b[12 + 128] & 0xff);
		assertEquals((byte)128, b[12 + 128 + 1]);

		// same type and size: format 2 with the 40 ms delta
		out.reset();
		StreamUtils.packetOutput(out, null, packet(9, 1, 300), 1040, videoChannel, null, 128);
		b = out.toByteArray();
		assertEquals((2 << 6) | 7, b[0] & 0xff);
		// The delta is 1040 - 1000 = 40, in the low byte of the 3-byte field.
		assertEquals(40, b[3]);

		// another size: format 1; a timecode going back: format 0 again
		out.reset();
		StreamUtils.packetOutput(out, null, packet(9, 1, 10), 1080, videoChannel, null, 128);
		assertEquals((1 << 6) | 7, out.toByteArray()[0] & 0xff);
		out.reset();
		StreamUtils.packetOutput(out, null, packet(9, 1, 10), 500, videoChannel, null, 128);
		assertEquals(7, out.toByteArray()[0] & 0xff);
	}

	@Test
	public void timecodesFromSixteenMillionOnUseTheExtendedTimestamp()
	{
		AMFObj audioChannel = new AMFObj(6);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x1000000 is 16,777,216, one past the largest 24-bit value 0xFFFFFF.
		int[] header = new int[] {8, 0, 0x1000000};
		int written = StreamUtils.directOutput(null, header, true, 1, out, audioChannel, null, 128);
		byte[] b = out.toByteArray();
		// No data: the 4 extra bytes carry the full timecode after the 11-byte header.
		assertEquals(1 + 11 + 4, written);
		// The 24-bit field is set to all ones. Bytes 12 to 15 then hold 01 00 00 00.
		assertEquals(0xff, b[1] & 0xff);
		assertEquals(0x01, b[12]);
		assertEquals(0x00, b[15]);
	}
}
