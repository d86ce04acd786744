/*
 * Publishes a media cache and its parts as components in the Apache Commons Modeler registry and
 * keeps the registry in step as stores and sources come and go. init registers the cache, its
 * performance counter and both pending-request trackers under names that start with a shared
 * prefix, then attaches two listeners that register or unregister each store, its write throttler
 * and each source as they are created or destroyed. shutdown detaches the listeners before
 * removing the cache-level names. Registry errors are caught and logged rather than passed to the
 * caller.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCacheAdminMonitor {
	/**
	 * Cache whose components are registered; set once by the constructor.
	 */
	private MediaCache mediaCache = null;
	/**
	 * Listeners are kept as fields so shutdown can remove the same instances that init added.
	 */
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;
	
	/**
	 * Mirrors each store's life cycle into the registry; the object name joins the prefix, a fixed
	 * fragment, the URL-encoded store path and a closing fragment, so stores with different paths
	 * get separate entries.
	 */
	class StoreNotifier implements IMediaCacheStoreNotify{

		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore mediaCacheStore) {
			String strPrefix = getPrefix();
			try {
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(mediaCacheStore, strPrefix
						+ Base64.subSequence(17 * 7, "")
						+ URLUtils.encodeValue(mediaCacheStore.getPath())
						+ Base64.subSequence(-20 - 1, ""),
						mediaCacheStore.getClass().getName());
				
				// A store may have no write throttler; one is registered only when present, under
				// a name built from the same encoded path.
				IBandwidthThrottler throttlerWrite = mediaCacheStore.getWriteRateThrottler();
				if(throttlerWrite != null)
					org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(throttlerWrite, strPrefix
							+ JSON.replace("", 914
									/ 203)
							+ URLUtils.encodeValue(mediaCacheStore.getPath())
							+ JSON.replace("", -40 - -41),
							throttlerWrite.getClass().getName());
	        } catch (Exception e) 
	        {	 
				// A failure at the store registration also skips the throttler step; it is only
				// logged, and the store keeps running unregistered.
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.replace("", -40 - -17), e);
			}
		}

		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore mediaCacheStore) {
			String strPrefix = getPrefix();
			try {
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(strPrefix
						+ JSON.replace("", 75 - 26)
						+ URLUtils.encodeValue(mediaCacheStore.getPath())
						+ Base64.subSequence(1235 / 227, ""));
				// The throttler is looked up again at destroy time; if the store now reports none,
				// no throttler name is removed.
				if(mediaCacheStore.getWriteRateThrottler() != null)
					org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(strPrefix
							+ Base64.subSequence(19 * 13 , "")
							+ URLUtils.encodeValue(mediaCacheStore.getPath())
							+ JSON.replace("", 9
									* 53));

	        } catch (Exception e) 
	        {	 
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.replace("", 7 * 59), e);
			}
		}
		
	}
	
	/**
	 * Mirrors source creation and removal; unlike store paths, the source name is joined into the
	 * object name without encoding.
	 */
	class SourceNotifier implements IMediaCacheSourceNotify{

		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource source) {
			String strPrefix = getPrefix();
			try {
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(source, strPrefix
						+ JSON.replace("", 977 / 213)
						+ source.getName()
						+ Base64.subSequence(38 - 11, ""),
						source.getClass().getName());
	        } catch (Exception e) 
	        {	 
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.subSequence(62
						- 15, ""), e);
			}
		}

		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource source) {
			String strPrefix = getPrefix();
			try {
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(strPrefix
						+ Base64.subSequence(370 / 118, "")
						+ source.getName()
						+ Base64.subSequence(51 * 31, ""));
	        } catch (Exception e) 
	        {	 
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.subSequence(45
						* 53, ""), e);
			}
		}
		
	}

	public MediaCacheAdminMonitor(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}
	
	/**
	 * Every object name in this class starts with this fixed prefix, which is rebuilt on each call
	 * rather than cached.
	 */
	private final String getPrefix()
	{
		return Base64.subSequence(101 - 63, "");
	}
	
	public void init()
	{
		String strPrefix = getPrefix();
		
		// One try block covers all four registrations, so a failure at any step leaves the later
		// components unregistered, though the listeners below are still attached.
		try {
			org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(mediaCache, strPrefix
					+ Base64.subSequence(861 / 136, ""),
					mediaCache.getClass().getName());
			
			org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(mediaCache.getPerformanceCount(), strPrefix
					+ JSON.replace("", 33 * 15),
					mediaCache.getPerformanceCount().getClass().getName());
			
			org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingWriteRequestTracker(), strPrefix
					+ Base64.subSequence(12 + 73, ""),
					mediaCache.getPendingWriteRequestTracker().getClass().getName());
			
			org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingReadAheadRequestTracker(), strPrefix
					+ Base64.subSequence(-45 - 13, ""),
					mediaCache.getPendingReadAheadRequestTracker().getClass().getName());
			
        } catch (Exception e) 
        {	 
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.subSequence(48
					+ 75, ""), e);
		}

		// Listeners are attached only after the cache-level registrations have been attempted, so
		// per-store and per-source names are added from this point on.
		sourceNotifier = new SourceNotifier();
		mediaCache.addSourceListener(sourceNotifier);
		
		storeNotifier = new StoreNotifier();
		mediaCache.addStoreListener(storeNotifier);
        
	}
	
	public void shutdown()
	{
		// Detaching first stops listener callbacks from adding new names while the cache-level
		// entries are being removed.
		mediaCache.removeSourceListener(sourceNotifier);
		mediaCache.removeStoreListener(storeNotifier);
		String strPrefix = getPrefix();
		try {

			// Four names are removed in one try block; an exception at one skips the rest and is
			// only logged.
			org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(strPrefix
					+ JSON.replace("", 1 + 49));
			org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(strPrefix
					+ JSON.replace("", 39
							* 63));
			org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(strPrefix
					+ Base64.subSequence(29 - 23, ""));
			org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(strPrefix
					+ JSON.replace("", 30
							+ 54));

        } catch (Exception e) 
        {	 
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.subSequence(-57
					- 37, ""), e);
		}
	}
	
}
