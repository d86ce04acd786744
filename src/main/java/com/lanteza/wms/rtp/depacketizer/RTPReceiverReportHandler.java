package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Keeps the reception statistics of one RTP source (RFC 3550 appendix A.3 and A.8)
 * and writes them as a receiver report block.
 */
public class RTPReceiverReportHandler
{
	private long ssrc = 0;
	private boolean hasPackets = false;
	private int maxSeq = 0;
	private long cycles = 0;
	private int baseSeq = 0;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	private long lastTransit = Long.MIN_VALUE;
	private long lastSRTimestamp = -1;
	private long lastSRTime = -1;
	private int clockRate = 90000;

	public synchronized void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte[] buf, int offset, int len)
	{
		if (len < 12)
			return;

		int seq = ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
		long timestamp = ((long)(buf[offset + 4] & 0xff) << 24) | ((buf[offset + 5] & 0xff) << 16) | ((buf[offset + 6] & 0xff) << 8) | (buf[offset + 7] & 0xff);
		ssrc = ((long)(buf[offset + 8] & 0xff) << 24) | ((buf[offset + 9] & 0xff) << 16) | ((buf[offset + 10] & 0xff) << 8) | (buf[offset + 11] & 0xff);

		if (track != null && track.getTimescale() > 0)
			clockRate = track.getTimescale();

		if (!hasPackets)
		{
			hasPackets = true;
			baseSeq = seq;
			maxSeq = seq;
		}
		else
		{
			// Anything less than half the sequence space ahead counts as forward. For example,
			// from 65530 to 4 the delta is 10, so cycles grows by 65536. Late packets never move
			// maxSeq.
			int delta = (seq - maxSeq) & 0xffff;
			if (delta < 0x8000)
			{
				if (seq < maxSeq)
					cycles += 0x10000;
				maxSeq = seq;
			}
		}
		received++;

		// Arrival time is in RTP clock units. At 90000 Hz, 1 ms is 90 units.
		long arrival = (System.nanoTime() / 1000000L) * clockRate / 1000L;
		long transit = arrival - timestamp;
		if (lastTransit != Long.MIN_VALUE)
		{
			long d = Math.abs(transit - lastTransit);
			// Jitter is updated as J += (|D| - J) / 16.
			jitter += (d - jitter) / 16.0;
		}
		lastTransit = transit;
	}

	public synchronized void setLastSR(long srTimestamp)
	{
		lastSRTimestamp = srTimestamp;
		lastSRTime = System.currentTimeMillis();
	}

	/**
	 * Writes one 24 byte report block at buf[offset]; returns false if there is nothing to report.
	 */
	public synchronized boolean fillInRTCP(byte[] buf, int offset, long srTimestamp)
	{
		if (!hasPackets || buf.length < offset + 24)
			return false;

		if (srTimestamp >= 0)
			setLastSR(srTimestamp);

		long extMax = cycles + maxSeq;
		long expected = extMax - baseSeq + 1;
		long lost = expected - received;
		// Cumulative loss is clamped to the signed 24-bit field.
		if (lost > 0x7fffff)
			lost = 0x7fffff;
		else if (lost < -0x800000)
			lost = -0x800000;

		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		expectedPrior = expected;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		int fraction = 0;
		// The fraction is an 8-bit fixed-point value. For example, 5 lost of 100 gives (5<<8)/100
		// = 12. The interval counters advance on every call.
		if (expectedInterval > 0 && lostInterval > 0)
			fraction = (int)((lostInterval << 8) / expectedInterval);

		long dlsr = 0;
		long lsr = 0;
		if (lastSRTime >= 0)
		{
			lsr = lastSRTimestamp & 0xffffffffL;
			// The delay is in units of 1/65536 s, so 500 ms gives 32768.
			dlsr = ((System.currentTimeMillis() - lastSRTime) * 65536L) / 1000L;
		}

		putInt(buf, offset, ssrc);
		buf[offset + 4] = (byte)fraction;
		buf[offset + 5] = (byte)((lost >> 16) & 0xff);
		buf[offset + 6] = (byte)((lost >> 8) & 0xff);
		buf[offset + 7] = (byte)(lost & 0xff);
		putInt(buf, offset + 8, extMax);
		putInt(buf, offset + 12, (long)jitter);
		putInt(buf, offset + 16, lsr);
		putInt(buf, offset + 20, dlsr);
		return true;
	}

	private static void putInt(byte[] buf, int offset, long value)
	{
		buf[offset] = (byte)((value >> 24) & 0xff);
		buf[offset + 1] = (byte)((value >> 16) & 0xff);
		buf[offset + 2] = (byte)((value >> 8) & 0xff);
		buf[offset + 3] = (byte)(value & 0xff);
	}

	public synchronized long getReceived()
	{
		return received;
	}
}
