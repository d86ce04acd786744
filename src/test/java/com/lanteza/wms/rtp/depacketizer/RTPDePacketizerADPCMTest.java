package com.lanteza.wms.rtp.depacketizer;

import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerH264ReceiveTest.rtp;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RTPDePacketizerADPCMTest
{
	@Test
	public void adjustedTimecodeIsThatOfTheLastPacket()
	{
		// an ADPCM packet one second into an 8 kHz stream: an RTCP event listener asking for the adjusted timecode is told 1000 ms, not -1
		assertEquals(1000, TimecodeProviderTrack.adjTimecodeAfter(new RTPDePacketizerADPCM(), 8, 8000, rtp(1, 8000, true, 0x11, 0x22)));
	}
}
