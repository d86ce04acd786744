package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One splice event of a splice_insert() (with splice times) or splice_schedule() (with UTC times).
 */
public class SpliceEvent
{
	public static final int INVALID = -1;

	public long spliceEventId = INVALID;
	public boolean spliceEventCancelIndicator = false;
	public boolean outOfNetworkIndicator = false;
	public boolean programSpliceFlag = false;
	public boolean durationFlag = false;
	public boolean spliceImmediateFlag = false;
	public SpliceTime spliceTime = null;
	public long utcSpliceTime = INVALID;
	public List<Integer> componentTags = new ArrayList<Integer>();
	public List<SpliceTime> componentSpliceTimes = new ArrayList<SpliceTime>();
	public List<Long> componentUtcSpliceTimes = new ArrayList<Long>();
	public boolean autoReturn = false;
	public long breakDuration = INVALID;
	public int uniqueProgramId = INVALID;
	public int availNum = INVALID;
	public int availsExpected = INVALID;

	/**
	 * Reads one event from bb's position, big-endian. insert selects the splice_insert() layout
	 * over splice_schedule() with its 32-bit UTC times.
	 */
	public SpliceEvent(ByteBuffer bb, boolean insert)
	{
		// Masked so the unsigned 32-bit id stays positive in the long.
		spliceEventId = bb.getInt() & 0xffffffffL;
		spliceEventCancelIndicator = (bb.get() & 0x80) != 0;
		// A cancelled event carries no more fields, so the rest keep INVALID, false or empty.
		if (spliceEventCancelIndicator)
			return;
		int flags = bb.get() & 0xff;
		outOfNetworkIndicator = (flags & 0x80) != 0;
		programSpliceFlag = (flags & 0x40) != 0;
		durationFlag = (flags & 0x20) != 0;
		// The immediate bit counts only for inserts. For a schedule it is ignored.
		spliceImmediateFlag = insert && (flags & 0x10) != 0;
		if (programSpliceFlag)
		{
			// An immediate insert carries no time, so spliceTime stays null.
			if (!insert)
				utcSpliceTime = bb.getInt() & 0xffffffffL;
			else if (!spliceImmediateFlag)
				spliceTime = new SpliceTime(bb);
		}
		else
		{
			// Component mode: one tag and one time per component, up to 255 components.
			int componentCount = bb.get() & 0xff;
			for (int i = 0; i < componentCount; i++)
			{
				componentTags.add(Integer.valueOf(bb.get() & 0xff));
				if (!insert)
					componentUtcSpliceTimes.add(Long.valueOf(bb.getInt() & 0xffffffffL));
				else if (!spliceImmediateFlag)
					componentSpliceTimes.add(new SpliceTime(bb));
			}
		}
		if (durationFlag)
		{
			int b = bb.get() & 0xff;
			autoReturn = (b & 0x80) != 0;
			// 33-bit duration. A first byte of 0x81 followed by 00 00 00 10 gives autoReturn and
			// 4294967312.
			breakDuration = ((long)(b & 0x01) << 32) | (bb.getInt() & 0xffffffffL);
		}
		// These three fields follow every event that is not cancelled.
		uniqueProgramId = bb.getShort() & 0xffff;
		availNum = bb.get() & 0xff;
		availsExpected = bb.get() & 0xff;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("id=").append(spliceEventId);
		if (spliceEventCancelIndicator)
			return sb.append(" cancel").toString();
		sb.append(outOfNetworkIndicator ? " out" : " in");
		if (spliceTime != null)
			sb.append(" pts=").append(spliceTime);
		if (utcSpliceTime != INVALID)
			sb.append(" utc=").append(utcSpliceTime);
		if (spliceImmediateFlag)
			sb.append(" immediate");
		if (durationFlag)
			sb.append(" duration=").append(breakDuration).append(autoReturn ? " auto-return" : "");
		sb.append(" program=").append(uniqueProgramId).append(" avail=").append(availNum).append('/').append(availsExpected);
		return sb.toString();
	}
}
