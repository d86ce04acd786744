/*
 * Runs I/O requests and plain runnables on a fixed-size thread pool that init builds and terminate
 * shuts down. The executor reference is swapped and read under a private lock, so each submitter
 * works from a snapshot. Work submitted before init or after terminate is dropped without error.
 * Terminate uses shutdown, so tasks already queued still run. The statistics methods report zero
 * while no pool exists.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IOScheduler
{
	static final public int DEFAULT_POOLSIZE = 20;
	
	private ThreadPoolExecutor				executor = null;
	private LinkedBlockingQueue				queue = null;
	private int 							threadCount = 0;

	private Object lock = new Object();

	
	@NoMBean
	public void init(int poolSize)
	{
		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread newThread = null;
				try
				{
					newThread = new Thread(r);
			  		newThread.setPriority(Thread.NORM_PRIORITY);
			  		
			  		// Each thread the factory creates gets the fixed prefix plus the next counter
			  		// value, so threads are numbered 1, 2, 3 and so on for the life of this
			  		// scheduler.
			  		newThread.setName(JSON.replace("", 89+38)+(++threadCount));
			  	}
			  	catch(Exception e)
			  	{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.replace("", -15+57), e);
				}
			
				if (newThread == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.subSequence(123-109, ""));
		
				return newThread;
			}
		  
		}

		SimpleThreadFactory threadFactory = new SimpleThreadFactory();
		
		queue = new LinkedBlockingQueue();
		// Core and maximum size are both poolSize and the queue is unbounded, so the pool never
		// grows past poolSize and extra work waits in the queue. The keep-alive only applies to
		// threads above the core size, and there are none here.
		ThreadPoolExecutor ex = new ThreadPoolExecutor(poolSize, poolSize, 60000, TimeUnit.MILLISECONDS, queue, threadFactory);

		synchronized(lock)
		{
			this.executor = ex;
		}
	}
	
	@NoMBean
	public void terminate()
	{
		ThreadPoolExecutor oldExecutor = null;

		synchronized(lock)
		{
			oldExecutor = this.executor;
			executor = null;
		}
		
		// The old executor is shut down outside the lock, so callers of the other methods are not
		// blocked while it shuts down.
		if (oldExecutor != null)
			oldExecutor.shutdown();
	}
	
	@NoMBean
	public void execute(IIORequest request)
	{
		ThreadPoolExecutor ex = currentExecutor();
		if (ex == null)
			return;

		// The request is marked with state 1 before it is queued.
		// ScheduledRandomAccessReaderWrapper.seekChunk treats state 1 as still queued and able to
		// be redirected. The cast requires every request to also implement Runnable.
		request.setState(1);
		ex.execute((Runnable)request);
		
		return;
	}
	
	@NoMBean
	public void executeRaw(Runnable runnable)
	{
		ThreadPoolExecutor ex = currentExecutor();
		if (ex == null)
			return;
		ex.execute(runnable);
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		synchronized(lock)
		{
			return executor;
		}
	}
	
	private final ThreadPoolExecutor currentExecutor()
	{
		synchronized(lock)
		{
			return executor;
		}
	}

	public int getActiveCount()
	{
		ThreadPoolExecutor ex = currentExecutor();
		if (ex != null)
			return ex.getActiveCount();
		return 0;
	}
	
	public int getPoolSize()
	{
		ThreadPoolExecutor ex = currentExecutor();
		// This is the poolSize passed to init, because core and maximum sizes are equal.
		if (ex != null)
			return ex.getMaximumPoolSize();
		return 0;
	}
	
	public int getQueueSize()
	{
		// The queue is not cleared by terminate, so this can still report tasks after shutdown.
		if (queue != null)
			return queue.size();
		return 0;
	}
}
