package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

/** The dvr chunk streamer answers a repeater's request for chunks of the dvr store. */
public class HTTPStreamerAdapterDvrChunkStreamerTest
{
	// An object of the interface that answers the named method with the given value and the rest with nothing.
	static <T> T answering(Class<T> type, final String name, final Object value)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals(name))
					return value;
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

	@Test
	public void eachCollectedChunkCarriesTheTypeItWasReadAs() throws Exception
	{
		IDvrStreamStore store = answering(IDvrStreamStore.class, "getDvrChunkByIndex", new DvrChunk());
		IDvrStreamManager manager = answering(IDvrStreamManager.class, "getStreamStore", store);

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
