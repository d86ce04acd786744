package com.lanteza.wms.rtp.depacketizer;

import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerH264ReceiveTest.rtp;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RTPDePacketizerRFC2250MPEG2Test
{
	@Test
	public void adjustedTimecodeIsThatOfTheLastPacket()
	{
		// an MPEG-2 video packet one second into a 90 kHz stream: an RTCP event listener asking for the adjusted timecode is told 1000 ms, not -1
		assertEquals(1000, TimecodeProviderTrack.adjTimecodeAfter(new RTPDePacketizerRFC2250MPEG2(), 9, 90000, rtp(1, 90000, true, 0, 0, 1, 0, 0, 0, 1, 0)));
	}
}
