package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Extends the 16 bit RTP sequence number of the packets of one track to a long
 * that keeps counting across wrap-arounds.
 */
public class RTPSequence
{
	private long cycles = 0;
	private int lastSeq = -1;
	private long value = -1;

	public void handleRTPPacket(RTPTrack track, byte[] buf, int offset, int len)
	{
		if (len < 4)
			return;
		int seq = ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
		set(seq);
	}

	public void set(int seq)
	{
		seq &= 0xffff;
		// A drop of more than 0x8000 starts a new cycle, so 65535 followed by 2 gives 65538. A
		// late packet from the old cycle does not move lastSeq. The value is -1 before any packet.
		if (lastSeq >= 0)
		{
			if (seq < lastSeq && (lastSeq - seq) > 0x8000)
				cycles += 0x10000;
			else if (seq > lastSeq && (seq - lastSeq) > 0x8000 && cycles > 0)
			{
				// a late packet from before the last wrap-around
				value = (cycles - 0x10000) + seq;
				return;
			}
		}
		lastSeq = seq;
		value = cycles + seq;
	}

	public long longValue()
	{
		return value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
