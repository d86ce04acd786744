package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Recording: packet timecodes of a stream are put on the dvr time line from the mapping set at each time reset. */
public class DvrTimeMapperTest
{
	@Test
	public void packetTimesMapFromTheLastResetAndNothingMapsBeforeOne()
	{
		DvrTimeMapper mapper = new DvrTimeMapper(0L);
		// Before the first setMapping, every time maps to -1.
		assertEquals(-1L, mapper.getDvrTime(5000L));

		mapper.setMapping(0L, 5000L);
		// 0 + (7500 − 5000) = 2500.
		assertEquals(2500L, mapper.getDvrTime(7500L));

		// the encoder restarted its timecodes: the recording goes on where the manifest ended
		mapper.setMapping(12000L, 100L);
		// 12000 + (500 − 100) = 12400.
		assertEquals(12400L, mapper.getDvrTime(500L));
		assertEquals(100L, mapper.getPacketTime());

		mapper.resetNextDvrTime(20000L);
		// After resetNextDvrTime, nothing maps until the next setMapping.
		assertEquals(-1L, mapper.getDvrTime(500L));
		assertEquals(20000L, mapper.getNextDvrTime());
	}
}
