package com.lanteza.wms.amf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AMFPacketTest
{
	@Test
	public void takesNoMoreThanItsSizeAndSurvivesSerializing()
	{
		// With size 6, addData takes only the bytes still missing: all 4 of the first call, then 2
		// of the 3 offered.
		AMFPacket p = new AMFPacket(9, 1, 6);
		assertEquals(4, p.addData(new byte[] {0x17, 0, 0, 0}, 0, 4));
		assertEquals(2, p.getMissing());
		assertEquals(2, p.addData(new byte[] {7, 8, 9}, 0, 3));
		assertEquals(0, p.getMissing());
		p.setTimecodes(40, 1040);
		assertTrue(p.isVideo());
		assertEquals(0x17, p.getFirstByte());

		AMFPacket q = AMFPacket.deserializePacket(p.serializePacket());
		assertEquals(6, q.getSize());
		assertEquals(1040, q.getAbsTimecode());
		// Index 5 holds 8, the second byte of the second add; the 9 was never taken.
		assertEquals(8, q.getData()[5]);

		// The truncated size must carry through serialization.
		p.truncatePacket(5);
		assertEquals(5, p.getSize());
		assertEquals(5, AMFPacket.deserializePacket(p.serializePacket()).getSize());
	}
}
