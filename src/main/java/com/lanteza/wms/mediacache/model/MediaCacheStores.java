/*
 * Holds the list of cache stores and picks which one receives a new file of a given size. The list
 * is guarded by synchronizing on itself, and getStores returns a copy so callers can iterate
 * without that lock.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MediaCacheStores
{
	private List<MediaCacheStore> stores = new ArrayList<MediaCacheStore>();
	
	public void add(MediaCacheStore store)
	{
		synchronized(stores)
		{
			stores.add(store);
		}
	}
	
	public void clear()
	{
		synchronized(stores)
		{
			stores.clear();
		}
	}

	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> storesCopy = new ArrayList<MediaCacheStore>();
		
		synchronized(stores)
		{
			storesCopy.addAll(stores);
		}
		
		return storesCopy;
	}

	public void shutdown()
	{
		// Each store's shutdown runs in its own try, so one failure is logged and the remaining
		// stores still stop.
		for (MediaCacheStore store : stores)
		{
			try
			{
				store.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheStores.class).error(JSON.replace("", 124 - 16), e);
			}				
	
		}
	}
	
	/**
	 * Picks the store with the lowest getPercentFull(fileSize), keeping the earlier store on ties.
	 * Starting from 100 means a store reporting 100 is never chosen, so when every store reports
	 * 100 the result is null.
	 */
	public MediaCacheStore getNextStore(long fileSize)
	{
		MediaCacheStore nextStore = null;
		int lowestPercentFull = 100;
		 
		synchronized(stores)
		{
			for (MediaCacheStore store : stores)
			{
				if (store.getPercentFull(fileSize) < lowestPercentFull)
				{
					lowestPercentFull = store.getPercentFull(fileSize);
					nextStore = store;
				}
			}
		}
		
		return nextStore;
	}
}
