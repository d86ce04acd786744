/*
 * Process-wide, reference-counted registry of listener threads keyed by host name.
 * acquireAuthorizer returns a new handle on every call and creates and starts a listener only the
 * first time a name is seen. releaseAuthorizer drops one handle and stops the listener once its
 * name has no handles left. Both maps change under one lock, while thread start and stop run
 * outside it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	class AuthorizerEntry
	{
		/**
		 * The handles currently held for this name; when the set becomes empty, the entry leaves
		 * both maps.
		 */
		Set<Long> handles = new HashSet<Long>();
		String name = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}

	/**
	 * Handles start at 1, grow by one per acquire and are never reused, so a returned handle is
	 * always at least 1.
	 */
	private long nextHandle = 1;
	private Map<Long,AuthorizerEntry> entriesById = new HashMap<Long,AuthorizerEntry>();
	private Map<String,AuthorizerEntry> entriesByName = new HashMap<String,AuthorizerEntry>();
	private Object lock = new Object();
	
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;
	
	/**
	 * Created lazily under staticLock, so concurrent first callers all receive the same instance.
	 */
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}

	/**
	 * Returns null for a handle that was never issued or has already been released.
	 */
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;
		
		Long idl = new Long(id);
		
		synchronized(lock)
		{
			AuthorizerEntry entry = entriesById.get(idl);
			if (entry != null)
				authorizer = entry.authorizer;
		}

		return authorizer;
	}
	
	/**
	 * A second release of the same handle finds no entry, returns false and changes nothing.
	 */
	public boolean releaseAuthorizer(long id)
	{
		boolean success = false;
		
		Long idl = new Long(id);
		
		AuthorizerEntry entry = null;
		boolean shutdownBeaconWorker = false;

		synchronized(lock)
		{
			entry = entriesById.remove(idl);
			if (entry != null)
			{
				success = true;
				entry.handles.remove(idl);
				// For example, two acquires of one name give handles 1 and 2. Releasing 1 leaves
				// {2}; releasing 2 empties the set, removes the name, and stops the thread.
				if (entry.handles.size()<=0)
				{
					entriesByName.remove(entry.name);
					shutdownBeaconWorker = true;
				}
			}
		}
		
		if (shutdownBeaconWorker)
		{
			try
			{
				// shutdown only clears a flag, so the thread exits after its current receive
				// returns or times out.
				entry.authorizer.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.replace("", 44 - 43),e);
			}
		}

		return success;
	}
	
	public long acquireAuthorizer(String name)
	{
		return acquireAuthorizer(name, 0);
	}
	
	public long acquireAuthorizer(String name, int flags)
	{
		long handle = -1;
		
		boolean createBeaconWorker = false;
		
		AuthorizerEntry entry = null;

		synchronized(lock)
		{
			entry = entriesByName.get(name);
			
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.name = name;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(name);
				createBeaconWorker = true;
				// The entry is published before init runs, so a concurrent acquire of the same
				// name joins this entry instead of creating a second thread.
				entriesByName.put(name, entry);
			}
			
			handle = nextHandle;
			Long idr = new Long(nextHandle);
	
			entry.handles.add(idr);
			entriesById.put(idr, entry);
			nextHandle++;
		}
		
		if (createBeaconWorker)
		{
			try
			{
				// The handle is returned whether or not the listener started, because init logs
				// its own setup failures instead of throwing.
				entry.authorizer.init();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.replace("", 37*29),e);
			}
		}
		
		return handle;
	}
	
}
