package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * A place the media cache reads items from. The server listener adds one MediaCacheSourceBasic per
 * configured source, under that source's key in the configuration.
 */
public interface IMediaCacheSource
{
	MediaCachePerformanceCounter getPerformanceCount();
	String getName();
	void setName(String name);
	String getDescription();
	void setDescription(String description);
	String getBaseClass();
	void setBaseClass(String baseClass);
	String getSourcePath();
	void setSourcePath(String sourcePath);
	int getDefaultBlockSize();
	void setDefaultBlockSize(int defaultBlockSize);
	WMSProperties getProperties();
	void setProperties(WMSProperties properties);
	String getReaderClass();
	void setReaderClass(String readerClass);
	MediaCache getMediaCache();
	void setMediaCache(MediaCache mediaCache);
	long getMinTimeToLive();
	void setMinTimeToLive(long minTimeToLive);
	long getMaxTimeToLive();
	void setMaxTimeToLive(long maxTimeToLive);
	IMediaCacheItem loadCacheItem(String resourcePath, IMediaCacheStoreItem storeItem);
	IMediaCacheItem loadCacheItem(String resourcePath, IMediaCacheStoreItem storeItem, long length, long modified);
	IMediaCacheItem newCacheItem(String resourcePath);
	boolean canHandle(String path);
	boolean isReadAhead();
	void setReadAhead(boolean readAhead);
	int getReadAheadThreshold();
	void setReadAheadThreshold(int readAheadThreshold);
	boolean isPassThru();
	void setPassThru(boolean passThru);
}
