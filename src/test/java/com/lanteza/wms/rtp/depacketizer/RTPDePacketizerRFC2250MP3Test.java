package com.lanteza.wms.rtp.depacketizer;

import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerH264ReceiveTest.rtp;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RTPDePacketizerRFC2250MP3Test
{
	@Test
	public void adjustedTimecodeIsThatOfTheLastPacket()
	{
		// an MP3 frame one second into a 90 kHz stream: an RTCP event listener asking for the adjusted timecode is told 1000 ms, not -1
		assertEquals(1000, TimecodeProviderTrack.adjTimecodeAfter(new RTPDePacketizerRFC2250MP3(), 8, 90000, rtp(1, 90000, true, 0, 0, 0, 0, 0xff, 0xfb, 0x90, 0x64)));
	}
}
