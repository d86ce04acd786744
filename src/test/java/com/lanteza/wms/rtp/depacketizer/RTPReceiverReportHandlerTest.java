package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * RTCP receiver reports: sequence numbers extended across the 16 bit wrap, loss counted from the gaps.
 */
public class RTPReceiverReportHandlerTest
{
	/**
	 * Full 16-bit sequence number, timestamp and SSRC, all big-endian.
	 */
	static byte[] rtp(int seq, long ts, long ssrc)
	{
		byte[] b = new byte[12];
		b[0] = (byte)0x80;
		b[1] = 96;
		b[2] = (byte)(seq >> 8);
		b[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
		{
			b[4 + i] = (byte)(ts >> (24 - 8 * i));
			b[8 + i] = (byte)(ssrc >> (24 - 8 * i));
		}
		return b;
	}

	/**
	 * Big-endian unsigned 32-bit read. The long cast on the top byte keeps values of 2^31 and
	 * above positive.
	 */
	static long int32(byte[] b, int off)
	{
		return ((long)(b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	@Test
	public void sequenceWrapsAndLateReorderedPacketsStayBehind()
	{
		RTPSequence seq = new RTPSequence();
		seq.handleRTPPacket(null, rtp(65534, 0, 1), 0, 12);
		assertEquals(65534, seq.longValue());
		seq.handleRTPPacket(null, rtp(65535, 0, 1), 0, 12);
		seq.handleRTPPacket(null, rtp(0, 0, 1), 0, 12);
		assertEquals(65536, seq.longValue());
		seq.handleRTPPacket(null, rtp(2, 0, 1), 0, 12);
		assertEquals(65538, seq.longValue());
		// a late packet from before the wrap
		seq.handleRTPPacket(null, rtp(65535, 0, 1), 0, 12);
		// A late packet is extended into the cycle it came from, giving 65535 rather than 131071.
		// longValue follows the last packet handled.
		assertEquals(65535, seq.longValue());
		seq.handleRTPPacket(null, rtp(3, 0, 1), 0, 12);
		assertEquals(65539, seq.longValue());
	}

	@Test
	public void reportBlockCountsLossAcrossTheWrap()
	{
		RTPReceiverReportHandler handler = new RTPReceiverReportHandler();
		byte[] block = new byte[40];
		// With no packets yet there is nothing to report.
		assertFalse(handler.fillInRTCP(block, 8, -1));

		long ssrc = 0x12345678L;
		// 65532 and 2 are missing.
		int[] seqs = {65530, 65531, 65533, 65534, 65535, 0, 1, 3};
		for (int s : seqs)
			handler.handleRTPPacket(null, null, rtp(s, s * 3000L, ssrc), 0, 12);

		assertTrue(handler.fillInRTCP(block, 8, 0xabcdL));
		assertEquals(ssrc, int32(block, 8));
		// expected 65530..65539 = 10, received 8
		int lost = ((block[13] & 0xff) << 16) | ((block[14] & 0xff) << 8) | (block[15] & 0xff);
		assertEquals(2, lost);
		// Fraction lost is lost * 256 / expected: 2 * 256 / 10 = 51.
		assertEquals(2 * 256 / 10, block[12] & 0xff);
		// Highest sequence extended over one wrap: 65536 + 3 = 65539.
		assertEquals(65536 + 3, int32(block, 16));
		// The value passed in lands at offset 24, 16 bytes into the block.
		assertEquals(0xabcdL, int32(block, 24));

		// no new loss in the next interval
		handler.handleRTPPacket(null, null, rtp(4, 0, ssrc), 0, 12);
		// The fraction counts only this interval's loss.
		assertTrue(handler.fillInRTCP(block, 8, -1));
		assertEquals(0, block[12] & 0xff);
	}
}
