package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The finished fragments of one track of a live smooth stream, keyed by start timecode (100ns units).
 * Target durations are in milliseconds.
 */
public class SmoothStreamingFragments
{
	/**
	 * Timecodes are in 100ns units, so one millisecond is 10000 units. The 60000 ms buffer target
	 * is 600,000,000 units. The int setting times this long is computed as a long.
	 */
	private static final long TIMESCALE_MS = 10000L;

	/**
	 * Guards fragments. getLock exposes it so a caller can hold it across several calls.
	 */
	private Object lock = new Object();
	private int type = 0;
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private int smoothBufferTargetDuration = 60000;
	private int smoothManifestTargetDuration = 30000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 2;
	private String contextStr = "";
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// A fragment with a start timecode already present replaces the earlier one.
			fragments.put(new Long(startTimecode), fragment);
			// Media info changes only when the new fragment carries some, so the last one seen is
			// kept.
			if (fragment.getMediaInfoAudio() != null)
				mediaInfoAudio = fragment.getMediaInfoAudio();
			if (fragment.getMediaInfoVideo() != null)
				mediaInfoVideo = fragment.getMediaInfoVideo();
		}
	}

	/**
	 * Drops the oldest fragments that lie beyond the buffer target duration, keeping at least the minimum
	 * count and every fragment that starts at or after minLastStartTimecode (the other track's newest fragment).
	 */
	public void trim(long minLastStartTimecode)
	{
		synchronized(lock)
		{
			// Example: 40 fragments of 2 s span 80 s. With a 60000 ms target, the oldest are
			// dropped until 30 remain (60 s). It stops earlier if only
			// smoothBufferMinFragmentCount are left.
			while (fragments.size() > smoothBufferMinFragmentCount)
			{
				Map.Entry<Long, SmoothStreamingFragment> first = fragments.firstEntry();
				// Span runs from the first start to the last stop, so any gap between fragments
				// counts toward it.
				long bufferDuration = fragments.lastEntry().getValue().getStopTimecode() - first.getValue().getStartTimecode();
				if (bufferDuration <= smoothBufferTargetDuration * TIMESCALE_MS)
					break;
				// A negative minLastStartTimecode turns this check off.
				if (minLastStartTimecode >= 0 && first.getKey().longValue() >= minLastStartTimecode)
					break;
				fragments.remove(first.getKey());
			}
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? -1 : fragments.lastKey().longValue();
		}
	}

	/**
	 * Walks newest to oldest and inserts at the front, so the list comes back oldest first. The
	 * caller must hold lock. Example: 30000 ms target, 2 s fragments, minimum 2 gives 15
	 * fragments.
	 */
	private final List<SmoothStreamingFragment> getManifestFragments(int minFragmentCount)
	{
		List<SmoothStreamingFragment> ret = new ArrayList<SmoothStreamingFragment>();
		long duration = 0;
		for(SmoothStreamingFragment fragment : fragments.descendingMap().values())
		{
			// Stops only once both the count and the summed durations are reached, so the list can
			// run one fragment past the target.
			if (ret.size() >= minFragmentCount && duration >= smoothManifestTargetDuration * TIMESCALE_MS)
				break;
			ret.add(0, fragment);
			duration += fragment.getDuration();
		}
		return ret;
	}

	/**
	 * @return {start, stop, duration} of the fragments the manifest lists, or null when there are none
	 */
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized(lock)
		{
			// The caller's minimum can raise the configured minimum but never lower it.
			List<SmoothStreamingFragment> list = getManifestFragments(Math.max(minFragmentCount, smoothManifestMinFragmentCount));
			if (list.isEmpty())
				return null;
			long start = list.get(0).getStartTimecode();
			long stop = list.get(list.size() - 1).getStopTimecode();
			return new long[]{start, stop, stop - start};
		}
	}

	/**
	 * @return {start, stop} of each fragment between manifestStartTimecode and manifestEndTimecode
	 */
	public List<long[]> getTimeInfo(long manifestStartTimecode, long manifestEndTimecode, int minFragmentCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized(lock)
		{
			// Inclusive tail, so the first fragment listed is the first one starting at or after
			// manifestStartTimecode.
			for(SmoothStreamingFragment fragment : fragments.tailMap(new Long(manifestStartTimecode), true).values())
			{
				// Until minFragmentCount entries are listed, fragments past manifestEndTimecode
				// are still added.
				if (fragment.getStartTimecode() >= manifestEndTimecode && ret.size() >= minFragmentCount)
					break;
				if (fragment.getStopTimecode() > manifestEndTimecode && ret.size() >= minFragmentCount)
					break;
				ret.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
		}
		return ret;
	}

	public PacketFragmentList getFragmentBytes(long startTimecode, boolean allowSnapping)
	{
		return getFragmentBytes(startTimecode, allowSnapping, -1);
	}

	public PacketFragmentList getFragmentBytes(long startTimecode, boolean allowSnapping, int id)
	{
		synchronized(lock)
		{
			// An exact start timecode match is tried first.
			SmoothStreamingFragment fragment = fragments.get(new Long(startTimecode));
			if (fragment == null && allowSnapping)
			{
				// Snapping picks the fragment containing the time (start <= t < stop), else the
				// next one after it. Example: with 0-20M and 20M-40M, 25M gives the second
				// fragment and 45M gives null.
				Map.Entry<Long, SmoothStreamingFragment> entry = fragments.floorEntry(new Long(startTimecode));
				if (entry != null && entry.getValue().getStopTimecode() > startTimecode)
					fragment = entry.getValue();
				else
				{
					entry = fragments.ceilingEntry(new Long(startTimecode));
					if (entry != null)
						fragment = entry.getValue();
				}
			}
			return fragment == null ? null : fragment.getFragmentList();
		}
	}

	public long getDuration()
	{
		synchronized(lock)
		{
			// Empty gives 0. Otherwise the span runs from the first start to the last stop, gaps
			// included.
			if (fragments.isEmpty())
				return 0;
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstEntry().getValue().getStartTimecode();
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	/**
	 * Milliseconds. Takes effect on the next trim or manifest call.
	 */
	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public String getContextStr()
	{
		return contextStr;
	}
}
