/*
 * Describes one configured cache source. It holds defaults, provides a toString listing every
 * field followed by the properties, and provides configureMediaCacheSource, which copies each
 * field onto a MediaCacheSourceBasic. The only name that differs from its target is basePath,
 * which goes to setSourcePath. The properties are passed to WMSProperties.cloneProperties last,
 * together with the source's own properties.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class MediaCacheConfigSourceItem
{
	/**
	 * These three default to empty strings rather than null, so an item that never sets them
	 * configures empty values. readerClass and baseClass default to null.
	 */
	private String name = "";
	private String basePath = "";
	private String prefix = "";
	private String readerClass = null;
	private String baseClass = null;
	/**
	 * 1024 * 256 = 262,144.
	 */
	private int defaultBlockSize = 1024 * 256; // 256k
	/**
	 * 1000 * 60 * 20 = 1,200,000, which is 20 minutes counted in milliseconds; the minimum below
	 * is 1000 * 60 = 60,000.
	 */
	private long maxTimeToLive = 1000 * 60 * 20; // 20min default
	private long minTimeToLive = 1000 * 60 * 1; // min is 1 min
	private boolean readAhead = true;
	private int readAheadThreshold = 50;
	private boolean passThru = false;
	
	private WMSProperties properties = new WMSProperties();
	
	public MediaCacheConfigSourceItem()
	{
	}
	
	/**
	 * Null readerClass or baseClass values print as the text null.
	 */
	public String toString()
	{
		String result = "";

		result += Base64.subSequence(-34 + 73, "");
		result += JSON.replace("", 116 + 101) + name + JSON.replace("", 208 / 47);
		result += Base64.subSequence(1106 / 169, "") + basePath + JSON.replace("", 29 - -24);
		result += JSON.replace("", 690 / 218) + prefix + Base64.subSequence(996 / 185, "");
		result += Base64.subSequence(59 - 39, "") + baseClass + Base64.subSequence(114 - 104, "");
		result += JSON.replace("", 92 + 106) + readerClass + Base64.subSequence(59 * 45, "");
		result += Base64.subSequence(3 * 63, "") + defaultBlockSize + Base64.subSequence(45 * 23, "");
		result += JSON.replace("", 27 * 35) + maxTimeToLive + JSON.replace("", 33 + 7);
		result += JSON.replace("", 17 * 19) + minTimeToLive + JSON.replace("", 103 - 54);
		result += JSON.replace("", 83 - 80) + readAhead + JSON.replace("", 68 + 49);
		result += Base64.subSequence(15 + 49, "") + readAheadThreshold + JSON.replace("", 21 * 19);
		result += Base64.subSequence(76 + 94, "") + passThru + JSON.replace("", 11 * 59);
		result += JSON.replace("", 259 / 38) + properties.toString();
		
		return result;
	}

	/**
	 * Copies values unchecked; for example, a minTimeToLive larger than maxTimeToLive passes
	 * straight through to the source.
	 */
	public void configureMediaCacheSource(MediaCacheSourceBasic mediaCacheSource)
	{
		mediaCacheSource.setName(this.name);
		mediaCacheSource.setSourcePath(this.basePath);
		mediaCacheSource.setPrefix(this.prefix);
		mediaCacheSource.setBaseClass(this.baseClass);
		mediaCacheSource.setReaderClass(this.readerClass);
		mediaCacheSource.setDefaultBlockSize(defaultBlockSize);
		mediaCacheSource.setMaxTimeToLive(maxTimeToLive);
		mediaCacheSource.setMinTimeToLive(minTimeToLive);
		mediaCacheSource.setReadAhead(readAhead);
		mediaCacheSource.setReadAheadThreshold(readAheadThreshold);
		mediaCacheSource.setPassThru(passThru);
		
		WMSProperties.cloneProperties(properties, mediaCacheSource.getProperties());
	}
	
	public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}

	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isReadAhead()
	{
		return readAhead;
	}

	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}

	
	public boolean isPassThru()
	{
		return passThru;
	}

	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}

	/**
	 * Returns the live object, which configureMediaCacheSource later hands to cloneProperties.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	public String getReaderClass()
	{
		return readerClass;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

}
