/*
 * Caches content keys by position id and fills the cache in two ways: getKey fetches inline on a
 * miss, and preFetchKey queues a resource for background fetching. preFetchKey adds to fetchQueue
 * and calls runIfNeeded, which hands this runnable to the thread pool only while isRunning is
 * false; run then drains the queue one item at a time and stores good keys in resourceList. trim
 * evicts entries that have not been accessed for trimTimeout milliseconds. lock guards the queue,
 * the map and both flags, and init must supply the pool and module before any fetch or prefetch.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	protected boolean isRunning = false;
	/**
	 * Cleared by deactivate; once false, no new worker starts, and both run and trim return at
	 * their next check.
	 */
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	/**
	 * Resources that wait for a background fetch, in arrival order; contains relies on the
	 * resource's equals, so a second request for the same stream, position, account and type is
	 * not queued twice.
	 */
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	/**
	 * Cached keys keyed by the position id string, which is the same string getKey computes with
	 * the static getPositionId.
	 */
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	/**
	 * 10 * 60 * 1000 = 600000 ms, so an entry survives ten minutes without an access.
	 */
	protected int trimTimeout = 10 * 60 * 1000;

	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module) {
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * Returns the cached resource on a hit; a hit here does not update lastAccessTime, only
	 * preFetchKey refreshes it. On a miss it makes a blocking request with the per-type address,
	 * port, request timeout and secure flag, caches a good key and returns it, and returns null
	 * when the server is unavailable, the key is bad or the request throws.
	 */
	public VerimatrixResource getKey(String streamName, long position, String accountId, int type)
	{
		VerimatrixResource resource = null;
		
		String positionId = VerimatrixResource.getPositionId(streamName, position, accountId, type);

		if (resource == null)
		{
			synchronized(lock)
			{
				resource = resourceList.get(positionId);
			}
			
			if (resource != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.replace("", -32 - 58)+positionId);
			}			
		}
		
		if (resource == null)
		{
			// we couldn't find it in cache so lets fetch it directly
			try
			{
				// When the server for this type is reported unavailable, no request is made and
				// the method returns null.
				if (module.isServerAvailable(type))
				{
					VerimatrixKeyResponse keyResponse = null;
					if (type == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
					{
						keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.smoothRequestTimeout, module.smoothKeyServerSecure, streamName, accountId, position, type);
					}
					else if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
					{
						keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.cupertinoRequestTimeout, module.cupertinoKeyServerSecure, streamName, accountId, position, type);
					}
					else
					{
						// Any type other than smooth or cupertino uses the mpegdash settings.
						keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.mpegdashRequestTimeout, module.mpegdashKeyServerSecure, streamName, accountId, position, type);
					}

					if (keyResponse.isGoodKey())
					{
						resource = new VerimatrixResource(streamName, position, accountId, type);
						resource.contentKey = keyResponse.key;
						resource.url = keyResponse.location;
						resource.locationBase = keyResponse.locationBase;
						resource.lastAccessTime = System.currentTimeMillis();
						// Only smooth resources carry a key id and license URLs, so these fields
						// stay null for the other types.
						if (type == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							resource.keyId = keyResponse.keyId;
							resource.licenseUrl = keyResponse.laurl;
							resource.licenseUrlAlt = keyResponse.lauurl;
						}
						
						// put replaces any entry stored meanwhile for the same id, for example by
						// the background worker.
						synchronized(lock)
						{
							resourceList.put(positionId, resource);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(JSON.replace("", -43 - 31), e);
			}
			
			if (resource != null && module.debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.replace("", 1347 / 236)+positionId+JSON.replace("", 43 * 49)+BufferUtils.encodeHexString(resource.contentKey));
			}
		}


		if (resource == null)
		{
			if (module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.replace("", 37 * 37)+positionId);
		}

		return resource;
	}
	
	public void preFetchKey(String streamName, long position, String accountId, int resourceType)
	{
		preFetchKey(new VerimatrixResource(streamName, position, accountId, resourceType));
	}
	
	/**
	 * A cache hit only refreshes lastAccessTime, which resets its trim countdown; a miss queues
	 * the resource once. runIfNeeded is called while this thread holds lock, which works because
	 * Java monitors are reentrant.
	 */
	public void preFetchKey(VerimatrixResource resource)
	{
		String positionId = resource.getPositionId();
		
		long lastAccessTime = System.currentTimeMillis();
		
		synchronized(lock)
		{
			VerimatrixResource cacheResource = resourceList.get(positionId);
			if (cacheResource != null)
			{
				cacheResource.lastAccessTime = lastAccessTime;
			}
			else
			{
				if (!fetchQueue.contains(resource))
				{
					fetchQueue.add(resource);
				}
			}
			
			runIfNeeded();
		}
	}
	
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}		
	}
	
	public int getTrimTimeout() {
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout) {
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning() {
		boolean r = false;
		synchronized(lock)
		{
			r = isRunning;
		}
		return r;
	}

	/**
	 * isRunning is set before execute, inside the lock, so concurrent callers cannot submit a
	 * second worker while one is scheduled or running.
	 */
	protected void runIfNeeded() {
		synchronized(lock)
		{
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}
	
	public boolean isWorkWaiting() {
		synchronized(lock)
		{
			return fetchQueue.size() > 0;
		}		
	}

	public void deactivate() {
		synchronized(lock)
		{
			active = false;
		}
	}

	/**
	 * Copies the cached values under the lock, then checks each entry under a separate short lock
	 * hold, so logging happens outside the lock. With the default timeout, an entry last accessed
	 * 601000 ms ago is removed, and one accessed 599000 ms ago is kept.
	 */
	public void trim()
	{
		List<VerimatrixResource> resourceListCopy = new ArrayList<VerimatrixResource>();

		synchronized(lock)
		{
			if (!active)
				return;
			resourceListCopy.addAll(resourceList.values());			
		}
		
		long now = System.currentTimeMillis();		
		for(VerimatrixResource r : resourceListCopy)
		{
			String positionId = r.getPositionId();
			boolean trimmed = false;
			
			synchronized(lock)
			{
				// lastAccessTime is set at fetch time, so an entry that preFetchKey never touches
				// again expires trimTimeout after it was fetched.
				if ((now - r.lastAccessTime) > trimTimeout)
				{
					resourceList.remove(positionId);
					trimmed = true;
				}
				
				if (!active)
					return;
			}
			
			if (trimmed && module.debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.subSequence(123 + 73, "")+positionId);
			}
		}		
	}
	
	@Override
	public void run() {
		// fetchResource starts null, so the first pass skips the fetch and goes straight to taking
		// an item off the queue.
		VerimatrixResource fetchResource = null;

		while(true)
		{
			try
			{
				if (fetchResource != null)
				{
					// Background fetches use module.pingTimeout for every type, not the per-type
					// request timeouts that getKey uses.
					if (module.isServerAvailable(fetchResource.resourceType))
					{
						VerimatrixKeyResponse keyResponse = null;
						if (fetchResource.resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.pingTimeout, module.smoothKeyServerSecure, fetchResource.streamName, fetchResource.accountId, fetchResource.position, fetchResource.resourceType);
						}
						else if (fetchResource.resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
						{
							keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.pingTimeout, module.cupertinoKeyServerSecure, fetchResource.streamName, fetchResource.accountId, fetchResource.position, fetchResource.resourceType);
						}
						else
						{
							keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.pingTimeout, module.mpegdashKeyServerSecure, fetchResource.streamName, fetchResource.accountId, fetchResource.position, fetchResource.resourceType);
						}
		
						// This path copies only the key, location and locationBase, not the smooth
						// key id or license URLs that getKey fills in.
						if (keyResponse.isGoodKey())
						{
							String positionId = fetchResource.getPositionId();

							fetchResource.contentKey = keyResponse.key;
							fetchResource.url = keyResponse.location;
							fetchResource.locationBase = keyResponse.locationBase;
							fetchResource.lastAccessTime = System.currentTimeMillis();
							
							synchronized(lock)
							{
								resourceList.put(positionId, fetchResource);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// A failed fetch is logged and not queued again; the loop moves on to the next
				// queued item.
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(JSON.replace("", 21 * 23), e);
			}
			
			// The worker clears isRunning in the same lock hold in which it finds the queue empty.
			// A prefetch that arrives afterwards therefore sees isRunning false and starts a new
			// worker, and its item is not left stranded.
			synchronized(lock)
			{
				if (active)
				{
					if (fetchQueue.size() > 0)
					{
						fetchResource = fetchQueue.remove(0);
					}
					else
					{
						isRunning = false;
						break;
					}
				}
				else
				{
					// After deactivation, items still in the queue are left there unfetched.
					isRunning = false;
					break;
				}
			}
		}
	}
}
