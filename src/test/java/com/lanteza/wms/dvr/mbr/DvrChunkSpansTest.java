package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

/** Multi-bitrate alignment: the spans of a bitrate and its gaps are walked in the order of the chosen time line. */
public class DvrChunkSpansTest
{
	@Test
	public void spansAndGapsOfTheTimeScaleComeInTimeOrder()
	{
		DvrChunkSpans spans = new DvrChunkSpans("stream_500");
		// dvr time 0..4000 recorded at packet time 10000, then dvr 4000.. at packet time 1000 (an encoder restart)
		DvrChunkSpan first = new DvrChunkSpan(0, 1, 4000, 0L, 10000L, 50000L);
		DvrChunkSpan second = new DvrChunkSpan(2, 3, 4000, 4000L, 1000L, 56000L);
		spans.addSpan(first);
		spans.addSpan(second);
		// The UTC gap runs from the first span's UTC end, 50000 + 4000 = 54000, to the second
		// span's start at 56000.
		spans.addGap(new DvrSpanGap(DvrTimeScale.UTC_TIME, 54000L, 56000L));
		// In packet time the second span (1000–5000) comes first, then this gap, then the first
		// span at 10000.
		spans.addGap(new DvrSpanGap(DvrTimeScale.PACKET_TIME, 5000L, 6000L));

		List<Object> byUtc = new ArrayList<Object>(spans.getSpansAndGaps(DvrTimeScale.UTC_TIME));
		assertEquals(3, byUtc.size());
		assertSame(first, byUtc.get(0));
		assertTrue(byUtc.get(1) instanceof DvrSpanGap);
		assertSame(second, byUtc.get(2));

		List<Object> byPacket = new ArrayList<Object>(spans.getSpansAndGaps(DvrTimeScale.PACKET_TIME));
		assertSame(second, byPacket.get(0));
		assertTrue(byPacket.get(1) instanceof DvrSpanGap);
		assertSame(first, byPacket.get(2));

		// No gap was added on the DVR time line, so only the two spans come back.
		assertEquals(2, spans.getSpansAndGaps(DvrTimeScale.DVR_TIME).size());
		assertSame(second, spans.getLastSpan());
	}
}
