package com.lanteza.wms.amf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class AMFObjTest
{
	@Test
	public void gathersAMessageOverChunksAndKeepsTheTimecodeCounting()
	{
		AMFObj cs = new AMFObj(4, 0);
		cs.setSize(5);
		byte[] read = {1, 2, 3, 4, 5, 6};
		cs.addChunk(read, 0, 3);
		cs.incByteContainerLevel(3);
		assertFalse(cs.isByteContainerFull());
		// The chunk must hold its own copy: the check below expects 1, not 99.
		read[0] = 99; // the read buffer is used again
		cs.addChunk(read, 3, 2);
		cs.incByteContainerLevel(2);
		assertTrue(cs.isByteContainerFull());
		List<AMFObjChunk> chunks = cs.getChunks();
		// The list taken before clearing must still hold both chunks.
		cs.clearByteContainer();
		assertEquals(2, chunks.size());
		assertEquals(1, chunks.get(0).buffer[chunks.get(0).offset]);
		assertTrue(cs.isByteContainerEmpty());

		// absolute 24 bit timecodes keep the bits counted above them; deltas add up
		cs.setAbsTimecodeLong(0x1000010L);
		// The short timecode replaces the low 24 bits and keeps 0x1000000: 0x1000010 becomes
		// 0x1000020.
		cs.setAbsTimecodeShort(0x20);
		assertEquals(0x1000020L, cs.getAbsTimecode());
		// 40 is 0x28, so 0x1000020 becomes 0x1000048.
		cs.incAbsTimecode(40);
		assertEquals(0x1000048L, cs.getAbsTimecode());
	}
}
