/*
 * Holds the settings for one cache store and copies them onto a MediaCacheStore. Each field starts
 * with a default, and callers change it through the setters before configureMediaCacheStore pushes
 * every value and the extra properties into the store. Values set after that copy do not reach a
 * store that was already configured.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

public class MediaCacheConfigStoreItem
{
	/**
	 * Default folder and file counts. Each one is handed to the store unchanged, with no range
	 * check.
	 */
	private int level1FolderCount = 16;
	private int level2FolderCount = 16;
	private int fileCount = 1000;
	/**
	 * The write-rate settings default to 0 for the rate and the bucket size, and to 100 for the
	 * fill frequency. Nothing here validates them.
	 */
	private long writeRate = 0l;
	private long writeRateMaxBucketSize = 0l;
	private int writeRateFillFrequency = 100;
	/**
	 * Starts as null. MediaCacheImpl.start overwrites it with a copy whose variables are expanded,
	 * before it builds the store and its folder.
	 */
	private String path = null;
	private long maxSize = 0l;
	/**
	 * Created empty for each item and exposed only through getProperties, with no setter. Callers
	 * therefore fill this object in place.
	 */
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Builds a readable summary by interleaving fixed text pieces from the string helpers with the
	 * fields. The order is path, maxSize, the three counts, the three write-rate values and then
	 * the properties.
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append(JSON.replace("", 1029 / 152));
		result.append(Base64.subSequence(25 * 31, "")).append(path).append(Base64.subSequence(108 + 79, ""));
		result.append(Base64.subSequence(-1 - 23, "")).append(maxSize).append(Base64.subSequence(14 - 29, ""));
		result.append(JSON.replace("", 100 + 79)).append(level1FolderCount).append(JSON.replace("", 170 / 54));
		result.append(Base64.subSequence(191 / 50, "")).append(level2FolderCount).append(Base64.subSequence(4 + 119, ""));
		result.append(JSON.replace("", 15 - 8)).append(fileCount).append(JSON.replace("", -32 - -53));
		result.append(JSON.replace("", 3 * 31)).append(writeRate).append(Base64.subSequence(18 - -46, ""));
		result.append(Base64.subSequence(-15 - -16, "")).append(writeRateMaxBucketSize).append(Base64.subSequence(17 + 18, ""));
		result.append(JSON.replace("", 13 - -23)).append(writeRateFillFrequency).append(Base64.subSequence(-6 - 30, ""));
		result.append(Base64.subSequence(15 - 35, "")).append(properties.toString());
		return result.toString();
	}

	/**
	 * Copies every field onto the store. The properties are not assigned by reference: this item's
	 * object and the store's own property object are both passed to WMSProperties.cloneProperties.
	 */
	public void configureMediaCacheStore(MediaCacheStore store)
	{
		store.setPath(this.path);
		store.setMaxSize(this.maxSize);
		store.setLevel1FolderCount(this.level1FolderCount);
		store.setLevel2FolderCount(this.level2FolderCount);
		store.setFileCount(this.fileCount);
		store.setWriteRate(this.writeRate);
		store.setWriteRateMaxBucketSize(this.writeRateMaxBucketSize);
		store.setWriteRateFillFrequency(this.writeRateFillFrequency);
		
		WMSProperties.cloneProperties(this.properties, store.getProperties());
	}
	
	public int getLevel1FolderCount() {
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount) {
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount() {
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount) {
		this.level2FolderCount = level2FolderCount;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public long getWriteRate() {
		return writeRate;
	}

	public void setWriteRate(long writeRate) {
		this.writeRate = writeRate;
	}

	public long getWriteRateMaxBucketSize() {
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize) {
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public int getWriteRateFillFrequency() {
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(int writeRateFillFrequency) {
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public WMSProperties getProperties() {
		return properties;
	}
}
