package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

/**
 * SCTE-35 splice_time(): a 33 bit PTS when the time specified flag is set.
 */
public class SpliceTime
{
	public static final long INVALID = -1;

	public boolean timeSpecified = false;
	public long ptsTime = INVALID;

	public SpliceTime(ByteBuffer bb)
	{
		int b = bb.get() & 0xff;
		timeSpecified = (b & 0x80) != 0;
		// The low bit of the flag byte is PTS bit 32 and the next four bytes hold bits 31 to 0.
		// Without the flag, only the flag byte is read.
		if (timeSpecified)
			ptsTime = ((long)(b & 0x01) << 32) | (bb.getInt() & 0xffffffffL);
	}

	@Override
	public String toString()
	{
		return timeSpecified ? Long.toString(ptsTime) : "-";
	}
}
