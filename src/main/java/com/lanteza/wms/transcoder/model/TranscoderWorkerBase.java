/*
 * Base for transcoder workers that drain work on a background thread: subclasses report pending
 * work through isWorkWaiting and implement run. runIfNeeded submits this object to either the
 * vhost handler pool or a lazily created single-thread executor. isRunning, active and frameCount
 * are guarded by lock, which subclasses may replace with a shared lock. init must run before work
 * is queued, since it takes the session, the native session and the optional vhost pool from the
 * transcoder.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker
{
	/**
	 * Set from submission until run clears it, so at most one run is queued per worker at a time.
	 */
	protected boolean isRunning = false;
	protected Object lock = new Object();

	protected ExecutorService threadPool = null;
	protected ThreadPool threadPoolVHost = null;
	/**
	 * Limit on the items one run pass handles before it yields the thread; the data encoder's run
	 * reads it.
	 */
	protected int maxCycleCount = 20;
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected boolean active = true;
	protected long frameCount = 0;
	protected String contextStr = Base64.subSequence(35 * 25, "");
	protected boolean useVHostThreadPool = false;
	
	/**
	 * Shuts down only the private executor; a vhost pool is left running, and an exception is
	 * logged instead of thrown.
	 */
	public void destroy()
	{
		try
		{
			synchronized(lock)
			{
				if (threadPool != null)
					threadPool.shutdown();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(JSON.replace("", 17 + 55));
		}
	}

	public String getContextStr()
	{
		return contextStr;
	}

	protected abstract boolean isWorkWaiting();
	
	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;

		// The property is read with the current field value as its default, which is false unless
		// a subclass changed it.
		useVHostThreadPool = liveStreamTranscoder.getProperties().getPropertyBoolean(Base64.subSequence(93 + 80, ""), useVHostThreadPool);
		if (useVHostThreadPool)
		{
			// Requires the application instance to have a vhost; once this pool is set,
			// runIfNeeded never creates its own executor.
			threadPoolVHost = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(JSON.replace("", 3 * 55) + liveStreamTranscoder.getContextStr() + Base64.subSequence(934 / 168, ""));
		}
		
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	public void doNativeLogging()
	{
		if (transcodingSession != null)
			transcodingSession.doNativeLogging();
	}

	public Object getLock()
	{
		return lock;
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}
	
	/**
	 * Setting isRunning before submitting stops a second caller from submitting again while the
	 * first run is pending; callers may already hold the lock, which is fine because Java monitors
	 * are reentrant.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (!isRunning)
			{
				if (isWorkWaiting())
				{
					isRunning = true;
					if (threadPoolVHost != null)
						threadPoolVHost.execute(this);
					else
					{
						if (threadPool == null)
							threadPool = Executors.newSingleThreadExecutor();
						
						threadPool.submit(this);
					}
				}
			}
		}
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	public void setActive(boolean active)
	{
		synchronized(lock)
		{
			this.active = active;
		}
	}

	/**
	 * Clears active so subclasses that check it stop taking new work, and reports whether a run is
	 * still in flight.
	 */
	public boolean deactivate()
	{
		synchronized(lock)
		{
			this.active = false;
			return isRunning;
		}
	}
	
	/**
	 * Returns the count from before the increment, so the first call yields 0.
	 */
	public long incFrameCount()
	{
		synchronized(lock)
		{
			long retVal = frameCount;
			frameCount++;
			return retVal;
		}
	}
	
	public long getFrameCount()
	{
		synchronized(lock)
		{
			return frameCount;
		}
	}

	public void setFrameCount(long frameCount)
	{
		synchronized(lock)
		{
			this.frameCount = frameCount;
		}
	}
	
	/**
	 * True once any frame has been counted through incFrameCount or setFrameCount.
	 */
	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			return frameCount > 0;
		}
	}
}
