package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

public class MPEG2UtilsTest
{
	private static final byte[] SEQUENCE = { 0, 0, 1, (byte)0xb3, 0x16, 0x01, 0x20, 0x13, (byte)0xff, (byte)0xff, (byte)0xe0, 0x18 };
	private static final byte[] GROUP = { 0, 0, 1, (byte)0xb8, 0x00, 0x08, 0x00, 0x40 };
	private static final byte[] INTRA = { 0, 0, 1, 0, 0, 0x08, (byte)0xff, (byte)0xf8, (byte)0xaa, (byte)0xbb };

	private static List<RTPPacket> format(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(out.toByteArray()));
		return MPEG2Utils.formatPacket(packet, 0);
	}

	@Test
	public void sequenceHeaderBetweenPicturesStartsTheSecondFrame()
	{
		List<RTPPacket> frames = format(SEQUENCE, INTRA, SEQUENCE, INTRA);
		assertEquals(2, frames.size());
		assertEquals(0, frames.get(0).getFirstFragment().getOffset());
		assertEquals(22, frames.get(0).getSize());
		assertEquals(22, frames.get(1).getFirstFragment().getOffset());
		assertEquals(22, frames.get(1).getSize());
	}

	@Test
	public void groupHeaderBeforeFirstPictureStaysInFirstFrame()
	{
		List<RTPPacket> frames = format(GROUP, INTRA, INTRA);
		assertEquals(2, frames.size());
		assertEquals(0, frames.get(0).getFirstFragment().getOffset());
		assertEquals(18, frames.get(0).getSize());
	}
}
