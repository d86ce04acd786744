package com.lanteza.wms.rtp.depacketizer;

import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerH264ReceiveTest.rtp;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RTPDePacketizerSorensonVideo3Test
{
	@Test
	public void adjustedTimecodeIsThatOfTheLastPacket()
	{
		// a Sorenson video packet one second into a 90 kHz stream: an RTCP event listener asking for the adjusted timecode is told 1000 ms, not -1
		assertEquals(1000, TimecodeProviderTrack.adjTimecodeAfter(new RTPDePacketizerSorensonVideo3(), 9, 90000, rtp(1, 90000, true, 0x20, 0)));
	}
}
