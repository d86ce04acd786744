package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RolloverLongTest
{
	@Test
	public void countsOnOverTheWrapOfItsBitsAndBackOverIt()
	{
		RolloverLong tc = new RolloverLong(32);
		tc.set(0xFFFFFFF0L);
		tc.set(0x10L);
		// A drop from 0xFFFFFFF0 to 0x10 is taken as a wrap and adds 2^32.
		assertEquals(0x100000010L, tc.get());
		// a value from just before the wrap that comes late
		tc.set(0xFFFFFFFFL);
		assertEquals(0xFFFFFFFFL, tc.get());
		tc.setAbs(0x300000005L);
		tc.set(0x6L);
		assertEquals(0x300000006L, tc.get());
	}
}
