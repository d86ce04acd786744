package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.mediareader.Answering;

/** The dvr chunk streamer answers a repeater's request for chunks of the dvr store. */
public class HTTPStreamerAdapterDvrChunkStreamerTest
{
	@Test
	public void eachCollectedChunkCarriesTheTypeItWasReadAs() throws Exception
	{
		IDvrStreamStore store = Answering.proxy(IDvrStreamStore.class, "getDvrChunkByIndex", new DvrChunk());
		IDvrStreamManager manager = Answering.proxy(IDvrStreamManager.class, "getStreamStore", store);

		Method collect = HTTPStreamerAdapterDvrChunkStreamer.class.getDeclaredMethod("collectDvrChunks", IDvrStreamManager.class, String.class, ArrayList.class, int.class, int.class);
		collect.setAccessible(true);
		// a request for the audio (8) and video (9) chunks of index 4
		DvrRawChunksHolder holder = (DvrRawChunksHolder)collect.invoke(new HTTPStreamerAdapterDvrChunkStreamer(), manager, "myStream", new ArrayList<Integer>(Arrays.asList(8, 9)), 4, 4);

		List<Integer> types = new ArrayList<Integer>();
		for (DvrRawChunkBlock block : holder.getBlockList())
		{
			assertEquals(4, block.getIndex());
			types.add(block.getType());
		}
		assertEquals(Arrays.asList(8, 9), types);
	}
}
