/*
 * Holds media cache settings with their defaults, renders and logs them, and copies them onto a
 * MediaCache. configureMediaCache pushes the scalar settings through the cache's setters, then
 * passes this config's WMSProperties and the cache's own properties to
 * WMSProperties.cloneProperties. The source and store lists are separate objects: log() logs them
 * after the main settings, but configureMediaCache leaves them alone. The two on-start reload
 * flags are held and exposed by getters but not copied by configureMediaCache.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheConfig
{
	/**
	 * 1000 * 10 = 10,000, passed unchanged to setGCFrequency.
	 */
	private int gcFrequency = 1000 * 10;
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * 1024 * 1024 * 200 = 209,715,200, evaluated in int arithmetic and then widened to long; it
	 * fits below the int maximum.
	 */
	private long maxPendingWriteRequestSize = 1024 * 1024 * 200; // 200 megs
	/**
	 * 1024 * 1024 * 100 = 104,857,600.
	 */
	private long maxPendingReadAheadRequestSize = 1024 * 1024 * 100; // 100 megs
	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	/**
	 * These two flags are not applied by configureMediaCache; callers read them through their
	 * getters.
	 */
	private boolean onStartReloadCache = false;
	private boolean onStartReloadCacheVerifySource = true;
	private boolean debugLog = false;
	/**
	 * Null by default and handed to setContextMapperClassStr as it is.
	 */
	private String contextMapperClass = null;
	
	/**
	 * No setter exists; getProperties returns this same object, so callers fill it in place.
	 */
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Package-private and replaceable through setSourceList and setStoreList; log() uses whichever
	 * lists are current.
	 */
	MediaCacheConfigSourceList sourceList = new MediaCacheConfigSourceList();
	MediaCacheConfigStoreList storeList = new MediaCacheConfigStoreList();

	/**
	 * Concatenates a fixed label piece, each field value and a fixed closing piece. A null
	 * contextMapperClass appears as the text null through string concatenation, and the properties
	 * text comes last.
	 */
	public String toString()
	{
		String result = "";
		
		result += Base64.subSequence(-54 - -31, "");
		result += Base64.subSequence(317 / 73, "") + gcFrequency + Base64.subSequence(697 / 191, "");
		result += Base64.subSequence(-19 - -32, "") + cacheWriterPoolSize + Base64.subSequence(11 - -12, "");
		result += Base64.subSequence(-23 - 36, "") + cacheReadAheadPoolSize + Base64.subSequence(56 + 23, "");
		result += Base64.subSequence(98 - 20, "") + maxPendingWriteRequestSize + Base64.subSequence(35 * 7, "");
		result += JSON.replace("", 582 / 99) + maxPendingReadAheadRequestSize + JSON.replace("", 361 / 87);
		result += Base64.subSequence(1332 / 238, "") + contextMapperClass + Base64.subSequence(9 * 17, "");
		result += JSON.replace("", 659 / 95) + addFileExtensionIfNeeded + JSON.replace("", -15 - -3);
		result += JSON.replace("", -24 - -7) + urlEscapeStreamNameSpaces + JSON.replace("", 798 / 207);
		result += Base64.subSequence(4 + 17, "") + urlEscapeStreamNameAll + Base64.subSequence(87 - 83, "");
		result += JSON.replace("", 25 - 42) + onStartReloadCache + Base64.subSequence(-7 - 14, "");
		result += JSON.replace("", 356 / 56) + onStartReloadCacheVerifySource + Base64.subSequence(45 + 126, "");
		result += JSON.replace("", 309 / 72) + debugLog + Base64.subSequence(103 + 114, "");
		result += Base64.subSequence(148 / 47, "") + properties.toString();
		
		return result;
	}
	
	/**
	 * Logs the main settings first, then each source item, then the store list.
	 */
	public void log()
	{
		WMSLoggerFactory.getLogger(MediaCacheConfig.class).info(this.toString());
		
		sourceList.log();
		storeList.log();
	}
	
	/**
	 * Copies settings without checking them, so zero or negative pool sizes or limits reach the
	 * cache unchanged.
	 */
	public void configureMediaCache(MediaCache mediaCache)
	{
		mediaCache.setDebugLog(this.debugLog);
		mediaCache.setContextMapperClassStr(this.contextMapperClass);
		mediaCache.setGCFrequency(this.gcFrequency);
		mediaCache.setCacheWriterPoolSize(this.cacheWriterPoolSize);
		mediaCache.setCacheReadAheadPoolSize(this.cacheReadAheadPoolSize);
		mediaCache.setMaxPendingWriteRequestSize(this.maxPendingWriteRequestSize);
		mediaCache.setMaxPendingReadAheadRequestSize(this.maxPendingReadAheadRequestSize);
		mediaCache.setAddFileExtensionIfNeeded(this.addFileExtensionIfNeeded);
		mediaCache.setURLEscapeStreamNameSpaces(this.urlEscapeStreamNameSpaces);
		mediaCache.setURLEscapeStreamNameAll(this.urlEscapeStreamNameAll);
		
		// Properties are handed over last, after all scalar settings.
		WMSProperties.cloneProperties(properties, mediaCache.getProperties());
	}

	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public MediaCacheConfigSourceList getSourceList()
	{
		return sourceList;
	}

	public void setSourceList(MediaCacheConfigSourceList sourceList)
	{
		this.sourceList = sourceList;
	}

	public MediaCacheConfigStoreList getStoreList()
	{
		return storeList;
	}

	public void setStoreList(MediaCacheConfigStoreList storeList)
	{
		this.storeList = storeList;
	}

	/**
	 * Returns the live object rather than a copy.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextMapperClass()
	{
		return contextMapperClass;
	}

	public void setContextMapperClass(String contextMapperClass)
	{
		this.contextMapperClass = contextMapperClass;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}
	
	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean escapeStreamName)
	{
		this.urlEscapeStreamNameSpaces = escapeStreamName;
	}

	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean escapeStreamName)
	{
		this.urlEscapeStreamNameAll = escapeStreamName;
	}
	public boolean isOnStartReloadCache()
	{
		return onStartReloadCache;
	}

	public void setOnStartReloadCache(boolean onStartReloadCache)
	{
		this.onStartReloadCache = onStartReloadCache;
	}

	public boolean isOnStartReloadCacheVerifySource()
	{
		return onStartReloadCacheVerifySource;
	}

	public void setOnStartReloadCacheVerifySource(boolean onStartReloadInvalidate)
	{
		this.onStartReloadCacheVerifySource = onStartReloadInvalidate;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
