package com.lanteza.wms.rtp.depacketizer;

import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerH264ReceiveTest.rtp;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RTPDePacketizerSpeexTest
{
	@Test
	public void adjustedTimecodeIsThatOfTheLastPacket()
	{
		// a Speex packet one second into a 16 kHz stream: an RTCP event listener asking for the adjusted timecode is told 1000 ms, not -1
		assertEquals(1000, TimecodeProviderTrack.adjTimecodeAfter(new RTPDePacketizerSpeex(), 8, 16000, rtp(1, 16000, true, 0x1e, 0x2b)));
	}
}
