package com.lanteza.wms.logging;

// lets a message through at most once per interval (default 10 seconds)
public class WMSLoggingThrottle
{
	private long interval = 10000;
	private long lastLog = 0;

	public WMSLoggingThrottle()
	{
	}

	public WMSLoggingThrottle(long interval)
	{
		this.interval = interval;
	}

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// lastLog of 0 means nothing has been logged yet, so the first call always passes. If the
		// clock moves back, now - lastLog turns negative and calls are refused until it passes
		// interval.
		if (lastLog == 0 || now - lastLog >= interval)
		{
			lastLog = now;
			return true;
		}
		return false;
	}
}
