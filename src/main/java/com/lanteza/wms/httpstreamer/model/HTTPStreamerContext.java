/*
 * Per-virtual-host HTTP streamer state: it owns the session collection, a random GUID used for key
 * derivation, and an idle hook that hands session timeout checks to the host's thread pool. init
 * registers with the host's idle workers and shutdown unregisters. In between, onIdle keeps at
 * most one timeout check pending or running, and schedules checks no more often than
 * idleIntervalMs apart.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify 
{
	/**
	 * The running flag is read and written under idleLock and stops onIdle from queuing a second
	 * check while one is pending or running. idleTime is the timestamp passed on to checkTimeout.
	 */
	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean running = false;
		long idleTime = -1;
		
		@Override
		public void run()
		{
			try
			{
				sessions.checkTimeout(idleTime);
			}
			catch(Exception e)
			{
				// Errors are logged rather than rethrown, so the flag reset below still runs and
				// later idle calls can schedule the worker again.
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(JSON.replace("", 53 * 23), e);
			}
			
			// Allow the next idle callback to schedule this worker again
			synchronized (idleLock)
			{
				running = false;
			}
		}
	}
	
	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	private int idleIntervalMs = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
    private String guid = null;
    
    @NoMBean
    public void doWatchdog()
    {
    	if (sessions != null) {
        	sessions.doWatchdog();
    	}
    }
    
	public HTTPStreamerContext(IVHost vHost)
	{
		this.vHost = vHost;
		this.sessions = new HTTPStreamerSessions(vHost);
		this.guid = UUID.randomUUID().toString();
	}
	
	public void regenerateGuid()
	{
		synchronized(this.guid)
		{
			this.guid = UUID.randomUUID().toString();
		}
	}
	
	public String getGuid()
	{
		synchronized(this.guid)
		{
			return this.guid;
		}
	}
	
	/**
	 * Derives a key from an MD5 hash of the GUID, the application name, the instance name and the
	 * file name, keeping the first 16 bytes. It returns null if hashing gives null. After
	 * regenerateGuid, the same inputs produce a different key.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String filename)
	{
		String s1 = getGuid() + "" + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + filename;
		byte b[] = null;
		byte b1[] = MD5DigestUtils.generateHashBytes(s1);
		if (b1 != null)
		{
			b = new byte[16];
			System.arraycopy(b1, 0, b, 0, b.length);
		}
		return b;
	}
	
	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}

	@Override
	public void onIdle(long timeNow)
	{
		// With idleIntervalMs at 500, a check scheduled at time 1000 blocks new checks for calls
		// at 1000 through 1499. At 1500 a new check is scheduled only if the previous worker has
		// finished; otherwise lastIdleTime stays at 1000 and the next call tries again.
		if (lastIdleTime == -1 || timeNow - lastIdleTime >= idleIntervalMs)
		{
			boolean scheduled = false;
			synchronized (idleLock)
			{
				if (!idleWorker.running)
				{
					scheduled = true;
					idleWorker.running = true;
					idleWorker.idleTime = timeNow;
				}
			}	
			
			if (scheduled)
	    	{
	    		lastIdleTime = timeNow;
	    		vHost.getHandlerThreadPool().execute(idleWorker);
	    	}
		}
	}
	
	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}

	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}

}
