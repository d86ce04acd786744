package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitReaderTest
{
	@Test
	public void readsFieldsExpGolombAndSignedValuesThatTheWriterPut()
	{
		byte[] buf = new byte[4];
		BitWriter w = new BitWriter(buf);
		w.putInt(3, 5);       // 101
		w.putInt(5, 0x06);    // ue(5) = 00110
		w.putInt(4, 0x0E);    // -2 in 4 bits
		w.putInt(3, 0x02);    // se: ue(1) = 010 -> +1
		assertEquals(15, w.count());

		// Two bytes cover the 15 bits written, so the reader sees 16 bits and the last bit is
		// never read.
		BitReader r = new BitReader(buf, 0, 2);
		assertEquals(16, r.remaining());
		assertEquals(5, r.peekInt(3));
		assertEquals(5, r.getInt(3));
		assertEquals(5, r.readExpGolomb());
		assertEquals(-2, r.getIntSigned(4));
		assertEquals(1, r.readExpGolombSigned());
		assertEquals(15, r.count());
	}
}
