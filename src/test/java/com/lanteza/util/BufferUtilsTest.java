package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BufferUtilsTest
{
	@Test
	public void packsNetworkOrderUnlessLittleEndianIsAsked()
	{
		byte[] b = new byte[8];
		BufferUtils.intToByteArray(0x123456, b, 1, 3);
		// The three low bytes go in at offset 1, most significant first; the other bytes stay
		// zero.
		assertEquals("0012345600000000", BufferUtils.encodeHexString(b));
		assertEquals(0x123456, BufferUtils.byteArrayToInt(b, 1, 3));
		BufferUtils.intToByteArray(0x0102, b, 4, 2, true);
		assertEquals(0x0102, BufferUtils.byteArrayToInt(b, 4, 2, true));
		// Read without the little-endian flag, the stored bytes 02 01 give 0x0201.
		assertEquals(0x0201, BufferUtils.byteArrayToInt(b, 4, 2));
		assertEquals(0xFFFFFFFFFFL, BufferUtils.byteArrayToLong(BufferUtils.longToByteArray(0xFFFFFFFFFFL), 0, 8));
		assertArrayEquals(new byte[] {0, 0, 1, 0}, BufferUtils.intToByteArray(256));
	}

	@Test
	public void base64KeepsLinesShortUnlessToldNotTo()
	{
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)i;
		String broken = Base64.encodeBytes(data);
		String oneLine = Base64.encodeBytes(data, Base64.DONT_BREAK_LINES);
		// 100 bytes encode to 136 characters, so breaking after 76 adds exactly one newline.
		assertEquals(oneLine.length() + 1, broken.length());
		assertEquals('\n', broken.charAt(76));
		assertArrayEquals(data, Base64.decode(broken));
		assertEquals("aGk=", Base64.encodeBytes("hi".getBytes(), Base64.DONT_BREAK_LINES));
	}
}
