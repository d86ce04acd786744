package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The repeater items of one track, numbered in the order they were added.
 */
public class SmoothStreamingRepeaterList
{
	/**
	 * Supplied by the caller, so it can be shared; every access to items and lastSequence holds
	 * it.
	 */
	private Object lock = null;
	private int type = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
	/**
	 * The first item added gets sequence 0.
	 */
	private long lastSequence = -1;

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder item)
	{
		synchronized(lock)
		{
			// Sequences only grow; trimming never renumbers, so readers can resume from the last
			// sequence they saw.
			lastSequence++;
			item.setSequence(lastSequence);
			items.add(item);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			return lastSequence;
		}
	}

	/**
	 * Appends to outItems without clearing it. Passing -1 returns every item, in add order.
	 */
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> outItems, long sinceSequence)
	{
		synchronized(lock)
		{
			for(SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getSequence() > sinceSequence)
					outItems.add(item);
			}
		}
	}

	/**
	 * Drops whole fragments from the front while more than minFragmentCount fragments remain and they span more
	 * than targetDuration (milliseconds); never drops a fragment that starts at or after minLastStartTimecode.
	 */
	public void trim(int minFragmentCount, int targetDuration, long minLastStartTimecode)
	{
		synchronized(lock)
		{
			while (true)
			{
				// Rescans on every pass, because each pass drops one fragment.
				List<Long> starts = new ArrayList<Long>();
				long lastEnd = -1;
				for(SmoothStreamingRepeaterHolder item : items)
				{
					if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_START)
						starts.add(new Long(item.getStartTime()));
					else if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_END)
						lastEnd = item.getEndTime();
				}
				// With no END item yet, nothing is trimmed. lastEnd is the end time of the last
				// END item in list order.
				if (starts.size() <= minFragmentCount || lastEnd < 0)
					break;
				long firstStart = starts.get(0).longValue();
				// Milliseconds to 100ns units. Example: 60000 becomes 600,000,000.
				if (lastEnd - firstStart <= targetDuration * 10000L)
					break;
				if (minLastStartTimecode >= 0 && firstStart >= minLastStartTimecode)
					break;
				// Drops the first fragment by removing media items whose own start time is before
				// the second fragment's start. PACKET, HEADER and END items therefore need start
				// times inside their fragment.
				long nextStart = starts.get(1).longValue();
				List<SmoothStreamingRepeaterHolder> keep = new ArrayList<SmoothStreamingRepeaterHolder>();
				for(SmoothStreamingRepeaterHolder item : items)
				{
					// Types 1 to 4 count as media. RESET, key info and messages are always kept.
					boolean mediaItem = item.getRepeaterType() >= SmoothStreamingRepeaterHolder.REPEATER_START && item.getRepeaterType() <= SmoothStreamingRepeaterHolder.REPEATER_END;
					if (!mediaItem || item.getStartTime() >= nextStart)
						keep.add(item);
				}
				items = keep;
			}
		}
	}
}
