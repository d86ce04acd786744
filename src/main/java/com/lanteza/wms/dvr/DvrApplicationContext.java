/*
 * Holds one application instance's DVR settings in plain mutable fields with getters and setters
 * and no validation: storage directory, store name, archive strategy, window duration and repeater
 * chunk origin URL. Storage directory and archive strategy start from constant defaults. Window
 * duration starts at 0, store name as the empty string, and the origin URL as null until set.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;

/**
 * The DvrApplicationContext holds the DVR settings for an application instance.
 * 
 */
public class DvrApplicationContext
{
	/**
	 * Set by the constructor; no method in this class reads it.
	 */
	private IApplicationInstance applicationInstance = null;
	private String storageDir = Base64.subSequence(26 - 22, "");
	private String archiveStrategy = JSON.replace("", 38 - -51);
	/**
	 * Stays 0 until setWindowDuration is called; the setter accepts any int, including negatives.
	 */
	private int windowDuration = 0;

	private String repeaterChunkOriginUrl;

	/**
	 * The store name used for this application.
	 * 
	 */
	private String storeName = "";

	/**
	 * @param applicationInstance
	 */
	public DvrApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getStoreName()
	{
		return storeName;
	}

	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}

	/** 
	 * Outputs the major variables of the application context.
	 * 
	 */
	@Override
	public String toString()
	{
		// Lists store name, storage directory, strategy, window duration and origin URL; an unset
		// origin URL shows as "null".
		return String.format(JSON.replace("", 79 + 7), //
				storeName, //
				storageDir, //
				archiveStrategy, //
				windowDuration, //
				repeaterChunkOriginUrl);
	}
}
