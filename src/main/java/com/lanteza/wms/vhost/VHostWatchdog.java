/*
 * Runs as a background thread that calls the host's doWatchdog, sleeps for the interval in
 * milliseconds, and repeats until halt is called. The running flag is checked only after the
 * sleep, so a halted watchdog still finishes its current pass and sleep. Exceptions are caught and
 * the loop continues. An interrupt during the sleep therefore leads to another pass rather than an
 * exit.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{

	private VHost vhost = null;
	private int interval = 1000;
	private boolean running = true;
	private boolean debug = false;
	/**
	 * Incremented once per pass, before doWatchdog runs.
	 */
	private long runCount = 0;
	
	public VHostWatchdog(VHost vhost,int interval)
	{
		super(vhost);
		this.vhost = vhost;
		this.interval = interval;
	}
	
	public synchronized void halt()
	{
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.replace("", 32 - -16));
		running = false;
	}
	
	public long getRunCount()
	{
		return runCount;	
	}
	
	@Override
	public void run()
	{
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.replace("", 118 + 118));
		
		while(true)
		{
			try
			{
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.replace("", 66 + 73) + vhost);
				runCount++;
				if(vhost != null)
					vhost.doWatchdog();
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.replace("", 1137 / 245) + interval);
				Thread.sleep(interval);
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(-13 - 59, "") + running);
				synchronized (this){
					if(!running)
						break;
				}
					
			}
			catch(Exception e)
			{	
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.subSequence(43 * 55, ""), e);
			}
		}
		
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(759 / 227, ""));		
		
	}

}
