package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import com.lanteza.util.PacketFragment;

public class RTPPacketTest
{
	@Test
	public void toArrayOfOneFragmentAtTheBufferStartHoldsOnlyTheFragment()
	{
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(new byte[] { 1, 2, 3, 4, 5 }, 0, 3));

		assertArrayEquals(new byte[] { 1, 2, 3 }, packet.toArray());
	}
}
