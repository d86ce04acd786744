package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * RTCP sender report with SDES CNAME (RFC 3550 6.4.1, 6.5): header, NTP time, counts, word-aligned length.
 */
public class RTPPacketizerRTCPSenderBasicTest
{
	static long int32(byte[] b, int off)
	{
		return ((long)(b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	@Test
	public void senderReport()
	{
		// wall is in milliseconds: 1,000,000 seconds plus 500 ms. So the NTP seconds are 1,000,000
		// plus the epoch offset, and the fraction is 0.5 * 2^32 = 1 << 31.
		long wall = 1000L * 1000000L + 500;
		byte[] sr = RTPPacketizerRTCPSenderBasic.buildSenderReport(0xcafebabeL, wall, 90000L * 7, 42, 4200);
		assertEquals(0x80, sr[0] & 0xff);
		assertEquals(200, sr[1] & 0xff);
		// Length in 32-bit words minus one: 28 bytes is 7 words, giving 6.
		assertEquals(6, ((sr[2] & 0xff) << 8) | (sr[3] & 0xff));
		assertEquals(0xcafebabeL, int32(sr, 4));
		assertEquals(1000000L + RTPPacketizerRTCPSenderBasic.NTP_EPOCH_OFFSET, int32(sr, 8));
		assertEquals(1L << 31, int32(sr, 12));
		assertEquals(90000L * 7, int32(sr, 16));
		assertEquals(42, int32(sr, 20));
		assertEquals(4200, int32(sr, 24));

		assertEquals(0, sr.length % 4);
		assertEquals(0x81, sr[28] & 0xff);
		assertEquals(202, sr[29] & 0xff);
		assertEquals((sr.length - 28) / 4 - 1, ((sr[30] & 0xff) << 8) | (sr[31] & 0xff));
		assertEquals(0xcafebabeL, int32(sr, 32));
		// Item type 1 (CNAME), then a length byte, then the text, here "rtp" followed by the SSRC
		// in decimal.
		assertEquals(1, sr[36]);
		String cname = new String(sr, 38, sr[37]);
		assertEquals("rtp" + 0xcafebabeL, cname);
	}
}
