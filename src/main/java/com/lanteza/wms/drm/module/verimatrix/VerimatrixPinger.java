/*
 * Runs a background thread that calls the module's ping, then sleeps for interval milliseconds
 * (4000 unless setInterval changes it), and repeats until doStop is called. setModule and
 * setInterval should be called before the thread starts, because run reads both fields on every
 * pass. With a null module the thread only sleeps.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread {
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;
	
	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
	
	public void doStop()
	{
		synchronized(lock)
		{
			running = false;
		}
	}

	@Override
	public void run()
	{
		while(true)
		{
			try
			{
				if (module != null)
					module.ping();
				
				Thread.sleep(interval);
			}
			catch (Exception e) 
			{
		    	// An exception from ping or from the sleep is logged and the loop goes on, so one
		    	// failed ping does not end the thread.
		    	WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(Base64.subSequence(27 - 50, ""), e);
			}
			
			// The stop flag is read only after the ping and the sleep. After doStop the thread may
			// still finish one ping and exit up to one interval later.
			synchronized(lock)
			{
				if (!running)
					break;
			}
		}
	}	
}
