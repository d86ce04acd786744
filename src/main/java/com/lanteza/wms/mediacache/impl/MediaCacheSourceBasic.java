/*
 * Source that claims request URIs starting with a configured prefix and keeps a map of per-source
 * info objects with add and remove listeners. The map doubles as its own lock. Listener callbacks
 * run after that lock is released, over a snapshot of the listener list. Listeners added or
 * removed during a notification therefore take effect from the next one.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCacheSourceBasic extends MediaCacheSourceBase
{
	protected String prefix = null;
	/**
	 * Guarded by synchronizing on the map itself; getPerSourceInfoLock exposes the same object so
	 * callers can hold it across several steps.
	 */
	protected Map<String, IMediaCacheSourceBasicPerSourceInfo> perSourceInfos = new HashMap<String, IMediaCacheSourceBasicPerSourceInfo>();
	/**
	 * Guarded by synchronizing on the list itself; duplicates are allowed, so a listener added
	 * twice is notified twice.
	 */
	protected List<IMediaCacheSourceBasicPerSourceInfoListener> perSourceInfoListeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> ();
	
	@Override
	public boolean canHandle(String uri)
	{
		// Plain prefix test: prefix "vod/" accepts "vod/a.mp4" and rejects "live/a", while an
		// empty prefix accepts every URI.
		boolean canHandle = uri.startsWith(prefix);
		if (!canHandle && prefix.length() == 0)
			canHandle = true;
		
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).debug(Base64.subSequence(0x5,"")+getName()+Base64.subSequence(0x4,"")+canHandle+Base64.subSequence(0x12,"")+uri+JSON.replace("",-0x46)+prefix);
		return canHandle;
	}
	
	public String getPrefix()
	{
		return prefix;
	}
	
	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	/**
	 * Returns the map itself, so a caller synchronizing on it is serialized with getPerSourceInfo,
	 * addPerSourceInfo and removePerSourceInfo.
	 */
	public Object getPerSourceInfoLock()
	{
		return perSourceInfos;
	}
	
	public IMediaCacheSourceBasicPerSourceInfo getPerSourceInfo(String perSourceKey)
	{
		IMediaCacheSourceBasicPerSourceInfo perSourceInfo = null;
		synchronized(perSourceInfos)
		{
			perSourceInfo = perSourceInfos.get(perSourceKey);
		}
		return perSourceInfo;
	}
	
	/**
	 * An existing key is silently replaced, and listeners hear only the add of the new value.
	 * Notification happens after the map lock is released.
	 */
	public void addPerSourceInfo(String perSourceKey, IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
	{
		synchronized(perSourceInfos)
		{
			perSourceInfos.put(perSourceKey, perSourceInfo);
		}
		notifyPerSourceListenerAdd(perSourceInfo);
	}
	
	/**
	 * Returns null and notifies no one when the key is absent.
	 */
	public IMediaCacheSourceBasicPerSourceInfo removePerSourceInfo(String perSourceKey)
	{
		IMediaCacheSourceBasicPerSourceInfo perSourceInfo = null;
		synchronized(perSourceInfos)
		{
			perSourceInfo = perSourceInfos.remove(perSourceKey);
		}
		if (perSourceInfo != null)
			notifyPerSourceListenerRemove(perSourceInfo);
		return perSourceInfo;
	}
	
	public void notifyPerSourceListenerAdd(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
	{
		IMediaCacheSourceBasicPerSourceInfoListener listener = null;
		ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> listeners = null;
		synchronized(perSourceInfoListeners)
		{
			 // Copying under the lock and iterating the copy outside it avoids holding the lock
			 // during callbacks and avoids concurrent-modification errors if a callback changes
			 // the listener list.
			 listeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}
		for(int i=0;i<listeners.size();i++)
		{
			listener = listeners.get(i);
			listener.onPerSourceInfoAdd(perSourceInfo);
		}
	}
	
	public void notifyPerSourceListenerRemove(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
	{
		IMediaCacheSourceBasicPerSourceInfoListener listener = null;
		ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> listeners = null;
		synchronized(perSourceInfoListeners)
		{
			listeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}
		for(int i=0;i<listeners.size();i++)
		{
			listener = listeners.get(i);
			listener.onPerSourceInfoRemove(perSourceInfo);
		}
	}
	
	public void addPerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.add(listener);
		}
	}
	
	public void removePerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized(perSourceInfoListeners)
		{
			// List.remove drops only the first matching occurrence.
			perSourceInfoListeners.remove(listener);
		}
	}
}
