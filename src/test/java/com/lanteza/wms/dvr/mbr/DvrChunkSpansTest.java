package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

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
		spans.addGap(new DvrSpanGap(DvrTimeScale.UTC_TIME, 54000L, 56000L));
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

		assertEquals(2, spans.getSpansAndGaps(DvrTimeScale.DVR_TIME).size());
		assertSame(second, spans.getLastSpan());
	}

	// An object of the interface: a method named in the map gives its answer (for a method with arguments, a map answer
	// is looked up by the first argument and a list answer keeps it), the others their type's empty value.
	@SuppressWarnings("unchecked")
	static <T> T answering(Class<T> type, final Map<String, Object> answers)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				Object answer = answers.get(method.getName());
				if (answer instanceof Map && args != null)
					return ((Map<Object, Object>)answer).get(args[0]);
				if (answer instanceof List && args != null)
					return ((List<Object>)answer).add(args[0]) ? null : null;
				if (answer != null)
					return answer;
				Class<?> returned = method.getReturnType();
				if (returned == boolean.class)
					return false;
				if (returned == int.class)
					return 0;
				if (returned == long.class)
					return 0L;
				return null;
			}
		}));
	}

	// An alignment of two bitrates of which only the higher one has a store: its chunks 0..4 recorded from dvr 0 to
	// 10000 (with no time map). The entries the resolver makes go to added.
	static IDvrMbrPlaylistAlignment alignmentWithoutTheLowerStore(List<DvrPlaylistAlignmentEntry> added)
	{
		Map<String, Object> manifest = new HashMap<String, Object>();
		manifest.put("getFirstEntry", new DvrManifestChunkEntry(9, 0, 0L, 2000L, 0L, 50000L, null));
		manifest.put("getLastRecordedEntry", new DvrManifestChunkEntry(9, 4, 8000L, 10000L, 8000L, 58000L, null));
		manifest.put("getRecordedEntryByIndex", new DvrManifestChunkEntry(9, 0, 0L, 2000L, 0L, 50000L, null));
		Map<String, Object> store = new HashMap<String, Object>();
		store.put("getManifest", answering(IDvrManifest.class, manifest));
		store.put("getStreamName", "stream_1000");
		Map<Long, IDvrStreamStore> stores = new HashMap<Long, IDvrStreamStore>();
		stores.put(1000L, answering(IDvrStreamStore.class, store));
		Map<String, Object> alignment = new HashMap<String, Object>();
		alignment.put("getProperties", new WMSProperties());
		alignment.put("getBitRates", new TreeSet<Long>(Arrays.asList(500L, 1000L)));
		alignment.put("getStore", stores);
		alignment.put("getAlignmentType", 9);
		alignment.put("getTimeScale", DvrTimeScale.DVR_TIME);
		alignment.put("getMinimumGapSize", 1000);
		alignment.put("add", added);
		return answering(IDvrMbrPlaylistAlignment.class, alignment);
	}

	@Test
	public void aBitrateWithoutAStoreIsLeftOutOfThePlaylistMap()
	{
		List<DvrPlaylistAlignmentEntry> added = new ArrayList<DvrPlaylistAlignmentEntry>();
		new DvrMbrSimpleAlignmentResolver(alignmentWithoutTheLowerStore(added)).createAlignment();

		assertEquals(1, added.size());
		assertEquals(Long.valueOf(1000L), added.get(0).getBitRate());
		assertEquals(5, added.get(0).getNextPlaylistIndex());
		assertEquals(10000L, added.get(0).getNextPlaylistDvrTime());

		// the gap-resolving alignment leaves it out as well (the store has no time map, so no spans)
		added.clear();
		new DvrMbrAlignmentResolver(alignmentWithoutTheLowerStore(added)).createAlignment();

		assertEquals(1, added.size());
		assertEquals(Long.valueOf(1000L), added.get(0).getBitRate());
	}
}
