/*
 * Wraps a fixed-size executor whose threads are VHostWorkerThread instances tied to one vhost.
 * init must run before execute, getActiveCount or getQueueSize. terminate clears the running flag
 * and shuts the executor down, and after that execute drops new tasks without a word.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vhost = null;
	private String threadNamePrefix = JSON.replace("", -40 - -12);
	/**
	 * Counts the threads the factory has made. Each new thread is named by the prefix plus this
	 * count after incrementing, so prefix "w" gives "w1", then "w2".
	 */
	private int threadCount = 0;
	private boolean running = true;

	public ThreadPool(IVHost vhost, String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}
	
	@NoMBean
	public void init(final int threadCount)
	{
		long keepAliveTime = 5000L;

		class SimpleThreadFactory implements ThreadFactory 
		{
			public Thread newThread(Runnable arg0) {

				Thread th = null;
				try {
					// If construction throws, the error is logged and null is returned; the null
					// is then logged a second time below.
					th = new VHostWorkerThread(arg0,vhost);
					th.setPriority(Thread.MAX_PRIORITY);
					th.setName(threadNamePrefix+""+(++ThreadPool.this.threadCount));
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.replace("", 41*13), e);
				}
				if (th==null)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.replace("", 59*41));
				}
				return th;
			}
		}

		SimpleThreadFactory tfac = new SimpleThreadFactory();
		
		queue = new LinkedBlockingQueue();
		// Core and maximum sizes are both threadCount and the queue is unbounded, so the pool
		// never grows past threadCount threads and extra tasks wait in the queue. The 5000 ms
		// keep-alive only affects threads above the core size.
		executor = new ThreadPoolExecutorReinit(threadCount,threadCount, keepAliveTime, TimeUnit.MILLISECONDS, queue);
		executor.setThreadFactory(tfac);		
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor!=null)
			try {
				running = false;
				executor.shutdown();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.replace("", 726/169), e);
			}
	}
	
	@NoMBean
	public void execute(Runnable event)
	{
		if (executor!=null)
			try {
				// Events are dropped without logging after terminate has cleared running, and also
				// before init, while executor is null.
				if (this.running)
					executor.execute(event);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.replace("", -24+27), e);
			}
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}

    public int getActiveCount()
    {
    	return executor.getActiveCount();
    }
    
    public int getQueueSize()
    {
    	return queue.size();
    }

}
