package com.lanteza.wms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Idle workers polling every 10 ms must keep calling a registered client until it is unregistered,
 * and the worker count must stay as set.
 */
public class IdleWorkersUtilTest
{
	@Test
	public void registeredClientsAreIdledByTheWorkersUntilUnregistered() throws Exception
	{
		IdleWorkersUtil workers = new IdleWorkersUtil();
		workers.setWorkerCount(2);
		workers.setPollFreq(10);
		workers.setMinimumWaitTime(1);
		workers.start();
		try
		{
			final CountDownLatch idled = new CountDownLatch(3);
			final AtomicInteger calls = new AtomicInteger();
			IIdleNotify client = new IIdleNotify()
			{
				public void onIdle(long currentTime)
				{
					calls.incrementAndGet();
					idled.countDown();
				}
			};
			workers.registerIdleClient(client);
			// The same client is registered twice; the single unregister below must still stop
			// every call.
			workers.registerIdleClient(client);
			assertTrue(idled.await(5, TimeUnit.SECONDS));

			workers.unregisterIdleClient(client);
			// The 50 ms let a poll already under way finish before the count is taken. The next
			// 100 ms span about ten polls that must add no call.
			Thread.sleep(50);
			int after = calls.get();
			Thread.sleep(100);
			assertEquals(after, calls.get());
			// Unregistering the last client leaves both worker threads in place.
			assertEquals(2, workers.getWorkers().size());
		}
		finally
		{
			workers.halt();
		}
	}

	@Test
	public void clientRegisteredBeforeStartGetsTheConfiguredWorkers() throws Exception
	{
		IdleWorkersUtil workers = new IdleWorkersUtil();
		workers.setWorkerCount(2);
		final CountDownLatch idled = new CountDownLatch(1);
		workers.registerIdleClient(new IIdleNotify()
		{
			public void onIdle(long currentTime)
			{
				idled.countDown();
			}
		});
		workers.start();
		try
		{
			assertEquals(2, workers.getWorkers().size());
			assertTrue(idled.await(5, TimeUnit.SECONDS));
		}
		finally
		{
			workers.halt();
		}
	}
}
