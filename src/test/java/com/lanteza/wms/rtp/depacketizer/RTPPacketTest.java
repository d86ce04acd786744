package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTPPacketTest
{
	@Test
	public void toArrayOfOneFragmentAtTheBufferStartHoldsOnlyTheFragment()
	{
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(new byte[] { 1, 2, 3, 4, 5 }, 0, 3));

		assertArrayEquals(new byte[] { 1, 2, 3 }, packet.toArray());
	}

	@Test
	public void startCodesInsideALengthPrefixedPacketBecomeTheLengthsOfEachNalUnit()
	{
		// one length over an SPS and a PPS that are each led by a start code
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(new byte[] { 0, 0, 0, 13, 0, 0, 0, 1, 0x67, 0x42, 0x1e, 0, 0, 0, 1, 0x68, (byte)0xce }));

		RTPTrack track = new RTPTrack("1");
		new RTPStream(new RTPContext(null), "camera").addTrack(track);
		RTPPacketCodecConfigInfo codecConfig = packet.getH264CodecConfigInfo(track);

		assertArrayEquals(new byte[] { 0x67, 0x42, 0x1e }, codecConfig.sps);
		assertEquals(1, codecConfig.ppss.size());
		assertArrayEquals(new byte[] { 0x68, (byte)0xce }, codecConfig.ppss.get(0));
	}
}
