package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SanJoseRandomAccessBufferTest
{
	@Test
	public void nestedBoxSizesAreFilledInAfterTheirContent()
	{
		// The initial capacity of 4 is outgrown by the 17 bytes written.
		SanJoseRandomAccessBuffer buff = new SanJoseRandomAccessBuffer(4);
		long outer = buff.getFilePointer();
		buff.write(new byte[4]);
		buff.write("abst".getBytes());
		long inner = buff.getFilePointer();
		buff.write(new byte[4]);
		buff.write("asrt".getBytes());
		buff.write(7);
		// Innermost first. A size runs from the box start to the current end: 17 - 8 = 9 for asrt,
		// 17 for abst.
		buff.writeAtomSize(inner);
		buff.writeAtomSize(outer);

		byte[] out = buff.toArray();
		assertEquals(17, out.length);
		assertArrayEquals(new byte[]{0, 0, 0, 17}, java.util.Arrays.copyOfRange(out, 0, 4));
		assertArrayEquals(new byte[]{0, 0, 0, 9}, java.util.Arrays.copyOfRange(out, 8, 12));
		assertEquals(7, out[16]);
	}

	@Test
	public void abstStringsCountTheirTerminator()
	{
		// null and "" both count only the terminator byte.
		assertEquals(1, SanJoseUtilities.getABSTStringLength(null));
		assertEquals(1, SanJoseUtilities.getABSTStringLength(""));
		assertEquals(6, SanJoseUtilities.getABSTStringLength("video"));
	}
}
