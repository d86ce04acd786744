package com.lanteza.wms.rtp.depacketizer;

import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerH264ReceiveTest.rtp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

public class RTPDePacketizerScreenCodecTest
{
	@Test
	public void adjustedTimecodeIsThatOfTheLastPacket()
	{
		// a whole screen video frame one second into a 90 kHz stream: an RTCP event listener asking for the adjusted timecode is told 1000 ms, not -1
		assertEquals(1000, TimecodeProviderTrack.adjTimecodeAfter(new RTPDePacketizerScreenCodec(), 9, 90000, rtp(1, 90000, true, 0x60, 0, 1, 2)));
	}

	@Test
	public void aFrameStartAfterALostPacketDropsTheUnfinishedFrame() throws Exception
	{
		RTPDePacketizerH264ReceiveTest.PublishedStream stream = new RTPDePacketizerH264ReceiveTest.PublishedStream();
		RTPContext rtpContext = new RTPContext(null);
		RTPStream rtpStream = new RTPStream(rtpContext, "screen")
		{
			public IMediaStream getStream()
			{
				return stream;
			}
		};
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_SYSTEMCLOCK);
		RTPTrack track = new RTPTrack("1");
		rtpStream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		RTPDePacketizerScreenCodec dePacketizer = new RTPDePacketizerScreenCodec();
		dePacketizer.init(rtpContext, null);
		dePacketizer.startup(track);

		// packet 2 (the end of the 0 frame) is lost; packet 3 is a whole frame of its own (start and end flags)
		byte[][] packets = { rtp(1, 0, false, 0x48, 0, 0xaa), rtp(3, 3000, true, 0x68, 0, 0xbb) };
		for (byte[] packet : packets)
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		assertEquals(1, stream.videoPackets.size());
		assertArrayEquals(new byte[] { 0x13, (byte)0xbb }, stream.videoPackets.get(0).toByteArray());
	}
}
