package com.lanteza.wms.dvr.mbr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import com.lanteza.wms.dvr.IDvrConstants;

/** The spans of contiguous chunks of one stream (by name) and the gaps between them, for bitrate alignment. */
public class DvrChunkSpans
{
	public String identifier = null;
	public long bitrate = 0L;
	public List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	/**
	 * A null bitrate is stored as 0.
	 */
	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate == null ? 0L : bitrate.longValue();
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	/**
	 * Gaps are kept in their natural order, and a gap comparing equal to one already held is not
	 * added.
	 */
	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	/** The spans and the gaps of the given time scale, ordered by their start in that time scale. */
	public Collection<Object> getSpansAndGaps(final IDvrConstants.DvrTimeScale timeScale)
	{
		List<Object> all = new ArrayList<Object>(spans);
		for (DvrSpanGap gap : gaps)
		{
			if (gap.timeScale == timeScale)
				all.add(gap);
		}
		Collections.sort(all, new Comparator<Object>()
		{
			public int compare(Object a, Object b)
			{
				long ta = startOf(a, timeScale);
				long tb = startOf(b, timeScale);
				if (ta != tb)
					return ta < tb ? -1 : 1;
				// a gap sorts before a span starting at the same time
				return (a instanceof DvrSpanGap ? 0 : 1) - (b instanceof DvrSpanGap ? 0 : 1);
			}
		});
		return all;
	}

	/**
	 * Any time scale other than packet or utc time, null included, uses the span's dvr time. A
	 * gap's startTime is used as is, since only gaps of the asked scale get here.
	 */
	private static long startOf(Object o, IDvrConstants.DvrTimeScale timeScale)
	{
		if (o instanceof DvrSpanGap)
			return ((DvrSpanGap)o).startTime;
		DvrChunkSpan span = (DvrChunkSpan)o;
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		return span.dvrTime;
	}
}
