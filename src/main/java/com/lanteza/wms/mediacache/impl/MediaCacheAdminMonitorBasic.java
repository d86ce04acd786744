/*
 * Exposes a media cache, and the stores, sources and per-source info objects it creates, as
 * components in the commons-modeler Registry, and removes them again. init registers the cache and
 * three of its tracking objects, then attaches a SourceNotifier and a StoreNotifier so that later
 * creations and destructions are mirrored in the registry. shutdown detaches both listeners before
 * it unregisters the cache-level names. Every component name starts with buildNamePrefix, which
 * reads postFix on each call. Each registry call sits in a try block that logs and swallows
 * exceptions, so a failed registration never reaches the cache that raised the event.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheSourceNotify;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreNotify;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheAdminMonitor;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitorBasic
{
	/**
	 * Supplied at construction; init and shutdown attach and detach the listeners on this same
	 * cache.
	 */
	private MediaCache cache = null;
	/**
	 * Kept in fields so that shutdown removes exactly the listener objects that init added.
	 */
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;	
	/**
	 * Set through setPostFix and mixed into every registry name by buildNamePrefix.
	 */
	private String postFix = ""; 
	
	/**
	 * Mirrors store lifecycle events. Each store is registered under a name holding its
	 * URL-encoded path, and its write-rate throttler is registered too when it has one.
	 */
	class StoreNotifier implements IMediaCacheStoreNotify
	{
		public void onMediaCacheStoreCreate(MediaCacheStore store)
		{
			String name = buildNamePrefix();
			
    		try
    		{
    			// The store path is URL-encoded before it becomes part of the name, while the
    			// store's class name is given as the component type.
    			Registry.getRegistry(null, null).registerComponent(store, name + JSON.replace("", 15 * 7)+URLUtils.encodeValue(store.getPath())+Base64.subSequence(46 - 2, ""), store.getClass().getName());
    			
    			IBandwidthThrottler throttler = store.getWriteRateThrottler();
    			
    			// The throttler is optional and null skips it. Because this step shares the try
    			// block, a failure to register the store also skips the throttler.
    			if (throttler != null)
    				Registry.getRegistry(null, null).registerComponent(throttler, name + JSON.replace("", 1220 / 223)+URLUtils.encodeValue(store.getPath())+Base64.subSequence(532 / 143, ""), throttler.getClass().getName());
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.replace("", 408 / 112),e);
    		}
		}

		/**
		 * Unregisters by names built from the same prefix and the encoded store path.
		 */
		public void onMediaCacheStoreDestory(MediaCacheStore store)
		{
			String name = buildNamePrefix();
			
    		try
    		{
    			Registry.getRegistry(null, null).unregisterComponent(name + JSON.replace("", 90 - 11)+URLUtils.encodeValue(store.getPath())+Base64.subSequence(474 / 87, ""));

    			// The throttler name is removed only if the store still reports a throttler when
    			// it is destroyed.
    			if (store.getWriteRateThrottler() != null)
    				Registry.getRegistry(null, null).unregisterComponent(name + Base64.subSequence(39 - 32, "")+URLUtils.encodeValue(store.getPath())+JSON.replace("", 123 + 20));
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.replace("", 61 - 1),e);
    		}
		}
	}
	
	/**
	 * Bound to one source for its whole life, so the source's name goes into every info name this
	 * notifier builds.
	 */
	class SourceInfoNotifier implements IMediaCacheSourceBasicPerSourceInfoListener
	{
		IMediaCacheSource source = null;
		
		public SourceInfoNotifier(IMediaCacheSource source)
		{
			this.source = source;
		}
		
		public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo info)
		{
			String name = buildNamePrefix();
			
			try
			{
				String infoName = info.getName();
				
				// A null info name is replaced by a fixed fallback, so the encoding step and the
				// name always get a non-null value.
				if (infoName == null)
					infoName = Base64.subSequence(207 / 66, "");
				
				infoName = URLUtils.encodeValue(infoName);
				
	    		// The source name goes into the name as it stands, while the info name is
	    		// URL-encoded.
	    		Registry.getRegistry(null, null).registerComponent(info, name + Base64.subSequence(60 - -5, "")+source.getName()+Base64.subSequence(3 * 55, "")+infoName+Base64.subSequence(63 - 45, ""), info.getClass().getName());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.subSequence(-57 - -10, ""),e);
			}
		}

		public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo info)
		{
			String name = buildNamePrefix();
			
			try
			{
	    		// Builds the name from info.getName() directly, without the null fallback that
	    		// onPerSourceInfoAdd applies.
	    		Registry.getRegistry(null, null).unregisterComponent(name + Base64.subSequence(1199 / 178, "")+source.getName()+Base64.subSequence(-54 - -20, "")+URLUtils.encodeValue(info.getName())+Base64.subSequence(29 * 43, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.replace("", 29 * 35),e);
			}
		}
	}

	/**
	 * Mirrors source lifecycle events and, for basic sources, hooks up per-source info tracking.
	 */
	class SourceNotifier implements IMediaCacheSourceNotify
	{
		public void onMediaCacheSourceCreate(IMediaCacheSource source)
		{
			String name = buildNamePrefix();
			
    		try
    		{
    			Registry.getRegistry(null, null).registerComponent(source, name + JSON.replace("", 33 * 19)+source.getName()+Base64.subSequence(10 + 85, ""), source.getClass().getName());
    			
    			// Only MediaCacheSourceBasic sources get a per-source info listener; other sources
    			// are registered on their own. Each create event builds a new SourceInfoNotifier
    			// holding that source.
    			if (source instanceof MediaCacheSourceBasic)
    				((MediaCacheSourceBasic)source).addPerSourceInfoListener(new SourceInfoNotifier(source));
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.replace("", 64 - 46),e);
    		}
		}

		public void onMediaCacheSourceDestory(IMediaCacheSource source)
		{
			String name = buildNamePrefix();
			
    		try
    		{
        		// Removes only the source's own name; the per-source info names are left to
        		// onPerSourceInfoRemove.
        		Registry.getRegistry(null, null).unregisterComponent(name + Base64.subSequence(27 * 5, "")+source.getName()+Base64.subSequence(572 / 183, ""));
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.replace("", 24 - 21),e);
    		}
		}
	}
	
	/**
	 * Since buildNamePrefix reads this on every call, changing it after init makes later names
	 * differ from the ones registered earlier.
	 */
	public void setPostFix(String postFix)
	{
		this.postFix = postFix;
	}
	
	public MediaCacheAdminMonitorBasic(MediaCache cache)
	{
		this.cache = cache;
	}
	
	/**
	 * Recomputed on each call rather than cached, so it always reflects the current postFix.
	 */
	private final String buildNamePrefix()
	{
		return JSON.replace("", -5 - -20)+URLUtils.encodeValue(postFix)+"";
	}
	
	/**
	 * Registers first and attaches the listeners afterwards. The listeners sit outside the try
	 * block, so they are attached even when a registration fails.
	 */
	public void init()
	{
		String name = buildNamePrefix();
		
		try
		{
        	// These four registrations share one try block, so an exception skips every one after
        	// the one that failed.
        	Registry.getRegistry(null, null).registerComponent(cache, name + Base64.subSequence(551 / 82, ""), cache.getClass().getName());
        	Registry.getRegistry(null, null).registerComponent(cache.getPerformanceCount(), name + Base64.subSequence(1041 / 157, ""), cache.getPerformanceCount().getClass().getName());
        	Registry.getRegistry(null, null).registerComponent(cache.getPendingWriteRequestTracker(), name + Base64.subSequence(61 * 37, ""), cache.getPendingWriteRequestTracker().getClass().getName());
        	Registry.getRegistry(null, null).registerComponent(cache.getPendingReadAheadRequestTracker(), name + JSON.replace("", -41 - 53), cache.getPendingReadAheadRequestTracker().getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.subSequence(1261 / 232, ""),e);
		}

		sourceNotifier = new SourceNotifier();
		cache.addSourceListener(sourceNotifier);
		
		storeNotifier = new StoreNotifier();
		cache.addStoreListener(storeNotifier);
	}
	
	/**
	 * Detaches the listeners first so that no create or destroy event registers new names while
	 * the cache-level names are being removed.
	 */
	public void shutdown()
	{
		cache.removeSourceListener(sourceNotifier);
		cache.removeStoreListener(storeNotifier);
		
		String name = buildNamePrefix();
		
    	try
    	{
    		// As in init, an exception in any of these calls skips the remaining unregistrations.
    		Registry.getRegistry(null, null).unregisterComponent(name + JSON.replace("", 31 * 61));
    		Registry.getRegistry(null, null).unregisterComponent(name + JSON.replace("", -63 - -45));
    		Registry.getRegistry(null, null).unregisterComponent(name + Base64.subSequence(23 * 57, ""));
    		Registry.getRegistry(null, null).unregisterComponent(name + Base64.subSequence(9 * 35, ""));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.replace("", -46 - 6),e);
		}
	}
}
