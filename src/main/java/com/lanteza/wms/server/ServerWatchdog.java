/*
 * Runs a background thread that repeatedly calls doWatchdog() on the server, sleeps for
 * sleepInterval milliseconds, and stops once halt() has cleared running. The running flag is read
 * and written only under the instance lock, so a halt() from another thread is seen at the next
 * check.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int sleepInterval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debugLogging = false;
	
	public ServerWatchdog(IServer server, int sleepInterval)
	{
		super(JSON.replace("", 43 * 61));
		// The server must be a Server or null, because run() casts it before calling doWatchdog().
		this.server = server;
		this.sleepInterval = sleepInterval;
	}
	
	synchronized public void halt()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(53 * 55, ""));		
		
		running = false;
	}

	@Override
	public void run()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(37 * 29, ""));
		
		// An interrupt restarts the watch loop; only halt() ends it
		while (true)
		{
			try
			{
				while (true)
				{
					if (debugLogging)
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(21 - -36, "") + server);
		
					if (server != null)
						((Server)server).doWatchdog();
			
					if (debugLogging)
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.replace("", 763 / 161) + sleepInterval);				
					
					Thread.sleep(sleepInterval);
					
					if (debugLogging)
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.replace("", 86 + 9) + running);				

					// The check follows the sleep, so after halt() doWatchdog may run once more
					// and the thread can live up to one more interval.
					synchronized (this)
					{
						if (!running)
							break;
					}

				}
			}
			catch (InterruptedException e)
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.subSequence(-65 - 43, ""), e);
				// An interrupt skips the running check, so the inner loop restarts with an
				// immediate doWatchdog call.
				continue;
			}
			
			if (debugLogging)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(119 + 80, ""));
			return;
		}
	}
}
