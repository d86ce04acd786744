/*
 * Counts the bytes held by in-flight cache requests against a ceiling, so callers can refuse new
 * work once that ceiling would be passed. Every read and write of the counter goes through one
 * lock. Callers reserve bytes with incPendingRequestSizeIfOK or incPendingRequestSize and release
 * them with decPendingRequestSize, which can also emit a rate-limited debug line showing the fill
 * level.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCachePendingRequestTracker 
{
	/**
	 * Default ceiling of 209715200 bytes; the constructor always replaces it.
	 */
	private long maxSize = 200 * 1024 * 1024; //200M
	private Object lock = new Object();
	private long pendingRequestSize = 0;
	private boolean debugLog = false;
	private String contextStr = Base64.subSequence(113 - 44,
			"");
	
	/**
	 * Time of the last debug line; -1 means none yet, so the first eligible release logs.
	 */
	private long lastLogTime = -1;

	public MediaCachePendingRequestTracker(long inMaxSize)
	{
		maxSize = inMaxSize;
	}
	
	public boolean incPendingRequestSizeIfOK(long size)
	{
		boolean ok = false;
		synchronized(lock)
		{
			// The check and the add happen under one lock, so two callers cannot both pass. For
			// example, with a 209715200 ceiling, 104857600 pending and a 157286400 request, the
			// sum 262144000 exceeds the ceiling and the counter is left unchanged.
			if(pendingRequestSize + size <= maxSize)
			{
				pendingRequestSize += size;
				ok = true;
			}
		}
		
		return ok;
	}

	/**
	 * Adds without checking the ceiling, so the total may exceed maxSize.
	 */
	public long incPendingRequestSize(long size)
	{
		long curpendingRequestSize = 0;
		synchronized(lock)
		{
			pendingRequestSize += size;
			curpendingRequestSize = pendingRequestSize;
		}
		return curpendingRequestSize;
	}

	public long decPendingRequestSize(long size)
	{
		long curpendingRequestSize = 0;
		
		boolean isLog = false;
		long curTime = -1;
		// The clock is read only when debug logging is on; otherwise curTime stays -1, and the
		// check inside the lock skips logging.
		if(debugLog)
		{
			curTime = System.currentTimeMillis();
		}

		synchronized(lock)
		{
			pendingRequestSize -= size;
			curpendingRequestSize = pendingRequestSize;
			
			if(curTime > 0)
			{
				// Allows at most one line per 5000 ms. The decision is made under the lock so
				// concurrent releases don't both log, while the logging itself runs outside it.
				if(lastLogTime < 0 || (curTime - lastLogTime > 5000))
				{
					isLog = true;
					lastLogTime = curTime;
				}
			}
		}
		
		if(isLog)
		{
			// The fill level is shown as a whole percentage; for example, 52428800 pending of
			// 209715200 gives 25.
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(37
							+ 120, "")
							+ contextStr
							+ JSON.replace("", 120
									- 27)
							+ curpendingRequestSize
							+ JSON.replace("", 1081
									/ 224)
							+ maxSize
							+ JSON.replace("", 3 - 59)
							+ (curpendingRequestSize * 100 / maxSize)
							+ "");
		}
		
		return curpendingRequestSize;
	}

	public long getPendingRequestSize()
	{
		long curpendingRequestSize = 0;
		synchronized(lock)
		{
			curpendingRequestSize = pendingRequestSize;
		}
		return curpendingRequestSize;
	}

	public long getMaxSize()
	{
		return maxSize;
	}
	
	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	public String getContextStr() {
		return contextStr;
	}
	
	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}

}
