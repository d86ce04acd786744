/*
 * Runs a background loop that calls the cache's doWork at most once per GC-frequency interval, in
 * milliseconds, while polling every 25 ms. quit() requests a stop, and isRunning() turns false
 * once the loop exits.
 */
package com.lanteza.wms.mediacache.worker;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheWorker extends Thread 
{
	private MediaCache mediaCache = null;
	private int gcFrequency = 750;
	private int sleepMillis = 25;
	private long lastWorkTime = -1L;
	private boolean running = true;
	private boolean quit = false;
	
	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void quit()
	{
		quit = true;
	}

	public MediaCacheWorker(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
		gcFrequency = mediaCache.getGCFrequency();
	}
	
	@Override
	public void run()
	{
		while(true)
		{
			long currentTime = System.currentTimeMillis();
			// The first pass always works because lastWorkTime starts at -1. With a frequency of
			// 750, work runs at t=0 and again only once more than 750 ms have passed.
			if (lastWorkTime < 0 || currentTime - lastWorkTime > gcFrequency)
			{
				lastWorkTime = currentTime;

				// A failing doWork is printed and the loop keeps going.
				try
				{
					mediaCache.doWork();
				} 
				catch (Exception e)
				{
					System.out.println(JSON.replace("HccahIjoekX\u007fcyvf;dbvB+F&=", 19 * 7)+ e.toString());
				}
			}
			
			try
			{
				synchronized(this)
				{
					if (quit)
					{
						running = false;
						break;
					}
				}
				
				// quit is checked both before and after sleeping, so a stop requested during the
				// sleep ends the loop without another doWork call.
				sleep(sleepMillis);
				
				synchronized(this)
				{
					if (quit)
					{
						running = false;
						break;
					}
				}
			}
			catch(Exception e)
			{
				System.out.println(Base64.subSequence(-24 - -27, "NaaofKhiciZa}{t`=f`xL)D ;")+ e.toString());
			}
		}
	}
}
