package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.mediareader.BytesReader;

import org.junit.Test;

public class FastTypeBufferTest
{
	@Test
	public void indexMadeAfterAReadKeepsTheLoadedEntries()
	{
		// twelve four-byte entries 0, 10, ..., 110 read from a file four entries at a time
		byte[] file = new byte[48];
		for (int i = 0; i < 12; i++)
			BufferUtils.intToByteArray(i * 10, file, i * 4, 4);
		FastTypeBuffer buffer = new FastTypeBuffer();
		buffer.setBufferSize(16);
		buffer.setRandomAccessReader(new BytesReader(file));
		buffer.setRandomAccessReaderStartPos(0);
		buffer.setTotalSize(file.length);
		buffer.allocateBuffer();
		assertEquals(10, buffer.getInt(1));
		buffer.generateIntIndex();
		assertEquals(0, buffer.getInt(0));
		assertEquals(0, buffer.binarySearchInt(0));
		buffer.generateLongIndex();
		assertEquals(0, buffer.getLong(0));
		assertEquals(0, buffer.binarySearchLong(0));
	}
}
