package com.lanteza.io;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class IOSchedulerTest
{
	@Test
	public void runsRequestsOnTheGivenNumberOfThreadsAndQueuesTheRest() throws Exception
	{
		IOScheduler scheduler = new IOScheduler();
		scheduler.init(2);
		final CountDownLatch release = new CountDownLatch(1);
		try
		{
			for (int i = 0; i < 5; i++)
			{
				scheduler.executeRaw(new Runnable()
				{
					public void run()
					{
						try
						{
							release.await();
						}
						catch (InterruptedException e)
						{
						}
					}
				});
			}
			assertEquals(2, scheduler.getPoolSize());
			assertEquals(3, scheduler.getQueueSize());
		}
		finally
		{
			release.countDown();
			scheduler.terminate();
		}
	}
}
