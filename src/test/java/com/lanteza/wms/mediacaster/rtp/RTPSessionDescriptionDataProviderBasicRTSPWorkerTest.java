package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;

public class RTPSessionDescriptionDataProviderBasicRTSPWorkerTest
{
	@Test
	public void messageArrivingWhileAnotherThreadDecodesIsLeftQueuedForIt() throws Exception
	{
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[] { IApplicationInstance.class }, (proxy, method, args) -> null);
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), appInstance, null);
		worker.setRTPRequestTransportMode(1);

		// another thread is decoding the queue
		Field processing = RTPSessionDescriptionDataProviderBasicRTSPWorker.class.getDeclaredField("processing");
		processing.setAccessible(true);
		processing.setBoolean(worker, true);

		ByteBuffer message = ByteBuffer.wrap(new byte[] { '$', 0, 0, 0 });
		worker.onMessage(null, message);

		Field queuedBuffers = RTPSessionDescriptionDataProviderBasicRTSPWorker.class.getDeclaredField("queuedBuffers");
		queuedBuffers.setAccessible(true);
		List<?> queued = (List<?>)queuedBuffers.get(worker);
		assertEquals(1, queued.size());
		assertSame(message, queued.get(0));
	}
}
