/*
 * Per-virtual-host store shared by push-publish code. Profile config maps keyed by profile name
 * and a map index counter are guarded by one lock; cross sessions keyed by string are guarded by a
 * second lock. doWatchdog, when called repeatedly, purges cross sessions that report themselves
 * invalid, at most once every five seconds.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushPublishContext
{
	public static final Class<PushPublishContext> CLASS = PushPublishContext.class;
	public static final String CLASSNAME = "PushPublishContext";

	private IVHost vhost = null;
	private Map<String, HashMap<String, String>> profileDataMap = new HashMap<String, HashMap<String, String>>();
	private Object profileDataLock = new Object();
	private int mapIndex = 0;
	private long lastWatchdogTime = -1L;
	
	private Map<String, IPushPublishCrossSession> crossSessions = new HashMap<String, IPushPublishCrossSession>();
	private Object crossSessionLock = new Object();

	public PushPublishContext(IVHost vhost)
	{
		super();
		this.vhost = vhost;
	}
	/**
	 * Returns the stored map itself, not a copy, or null for an unknown name, so a caller's
	 * changes are seen by later readers.
	 */
	public HashMap<String, String> getProfileData(String profileName)
	{
		HashMap<String, String> profileData = null;

		synchronized(profileDataLock)
		{
			profileData = profileDataMap.get(profileName);
		}
		
		return profileData;
	}
	
	public void putProfileData(String profileName, HashMap<String, String> profileData)
	{
		synchronized(profileDataLock)
		{
			profileDataMap.put(profileName, profileData);
		}
	}
	
	/**
	 * Pre-increment, so the first call returns 1; it shares profileDataLock with the profile map.
	 */
	public int getNextMapIndex()
	{
		int mapIndex = 0;
		
		synchronized(profileDataLock)
		{
			mapIndex = ++this.mapIndex;
		}
		
		return mapIndex;
	}
	
	public void putCrossSession(String key, IPushPublishCrossSession crossSession)
	{
		synchronized(crossSessionLock)
		{
			crossSessions.put(key, crossSession);
		}
	}

	public IPushPublishCrossSession getCrossSession(String key)
	{
		IPushPublishCrossSession crossSession = null;
		synchronized(crossSessionLock)
		{
			crossSession = crossSessions.get(key);
		}
		return crossSession;
	}

	public IPushPublishCrossSession removeCrossSession(String key)
	{
		IPushPublishCrossSession crossSession = null;
		synchronized(crossSessionLock)
		{
			crossSession = crossSessions.remove(key);
		}
		return crossSession;
	}

	public void doWatchdog() {
		try
		{
			long now = System.currentTimeMillis();
			// The first call always runs because lastWatchdogTime starts at -1. After that, a call
			// within 5000 ms of the last run does nothing: with runs at 0 and 6000, a call at 3000
			// is skipped.
			if ((lastWatchdogTime < 0) || ((now - lastWatchdogTime) > 5000))
			{
				lastWatchdogTime = now;
				
				synchronized(crossSessionLock)
				{
					Iterator iter = crossSessions.entrySet().iterator();
					while (iter.hasNext())
					{
						IPushPublishCrossSession crossSession = (IPushPublishCrossSession) ((Map.Entry)iter.next()).getValue();
						// Removing through the iterator avoids ConcurrentModificationException
						// while walking the map.
						if (!crossSession.isSessionValid())
							iter.remove();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 478 / 100), e);
		}
	}

	/**
	 * Lets callers hold the same lock as put, get, remove and doWatchdog across a multi-step
	 * change.
	 */
	public Object getCrossSessionLock() {
		return crossSessionLock;
	}
	
}
