/*
 * Gathers the styles, regions and language renditions of one timed-text representation, each kept
 * in its own map under a string key. Every map operation synchronizes on the shared lock object.
 * Add methods ignore an empty key or null value, and key lists are returned as fresh copies.
 * Renditions keep the order they were added, while styles and regions have no defined order. Data
 * track indices are a separate map guarded by the instance's own monitor rather than the lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextRepresentation> loggerClass = TimedTextRepresentation.class;

	protected String name = null;
	protected String sourceType = null;
	protected String timedTextType = null;
	
	// style
	protected Map<String, TimedTextStyle> styles = new HashMap<String, TimedTextStyle>();
	
	// region
	protected Map<String, TimedTextRegion> regions = new HashMap<String, TimedTextRegion>();
	
	// language rendition info
	protected Map<String, TimedTextLanguageRendition> renditions = new LinkedHashMap<String, TimedTextLanguageRendition>();
	
	
	protected WMSProperties properties = new WMSProperties();
	private HashMap<String,Integer> dataTrackIndices = new HashMap<String,Integer>();
	
	protected Object lock = new Object();

	public TimedTextRepresentation(String timedTextType)
	{
		this.timedTextType = timedTextType;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	/**
	 * Returns null both when no renditions exist and when the key is absent.
	 */
	public TimedTextLanguageRendition getLanguageRendition(String key) {
		
		synchronized(lock)
		{
			if (renditions == null || renditions.isEmpty())
				return null;
			else
				return renditions.get(key);
		}
	}

	public void addLanguageRendition(String key, TimedTextLanguageRendition rendition)
	{
		synchronized(lock)
		{
			if (StringUtils.isEmpty(key) || rendition == null)
				return;

			renditions.put(key, rendition);
		}
	}

	public void removeLanguageRendition(String key)
	{
		synchronized(lock)
		{
			if (StringUtils.isEmpty(key))
				return;

			renditions.remove(key);
		}

	}

	/**
	 * The copy is made under the lock, so callers can iterate it without holding the lock while
	 * other threads change the map.
	 */
	public List<String> getLanguageKeys()
	{
		List<String> languageKeys = new ArrayList<String>();
		synchronized(lock)
		{
			languageKeys.addAll(renditions.keySet());
		}
		return languageKeys;
	}

	public void clearLanguageRenditions()
	{
		synchronized(lock)
		{
			renditions.clear();
		}
	}

	public TimedTextStyle getStyle(String key)
	{
		synchronized(lock)
		{
			if (styles == null || styles.isEmpty())
				return null;
			else
				return styles.get(key);
		}
	}

	public void addStyle(String key, TimedTextStyle style)
	{
		synchronized(lock)
		{
			if (StringUtils.isEmpty(key) || style == null)
				return;

			styles.put(key, style);
		}

	}

	public void removeStyle(String key)
	{
		synchronized(lock)
		{
			if (StringUtils.isEmpty(key))
				return;

			styles.remove(key);
		}

	}

	public List<String> getStyleKeys()
	{
		synchronized(lock)
		{
			List<String> styleKeys = new ArrayList<String>();
			styleKeys.addAll(styles.keySet());
			return styleKeys;
		}
	}

	public void clearStyles()
	{
		synchronized(lock)
		{
			styles.clear();
		}
	}

	public TimedTextRegion getRegion(String key)
	{
		synchronized(lock)
		{
			if (regions == null || regions.isEmpty()) {
				return null;
			}
			return regions.get(key);
		}
	}

	public void addRegion(String key, TimedTextRegion region)
	{
		synchronized(lock)
		{
			if (StringUtils.isEmpty(key) || region == null)
				return;

			regions.put(key, region);
		}

	}

	public void removeRegion(String key)
	{
		synchronized(lock)
		{
			if (StringUtils.isEmpty(key))
				return;
			regions.remove(key);
		}
	}

	public List<String> getRegionKeys()
	{
		List<String> regionKeys = new ArrayList<String>();
		synchronized(lock)
		{
			regionKeys.addAll(regions.keySet());
		}
		return regionKeys;
	}

	public void clearRegions()
	{
		synchronized(lock)
		{
			regions.clear();
		}
	}
	
	public String getTimedTextType()
	{
		return timedTextType;
	}
	
	public void setSourceType(String sourceType)
	{
		this.sourceType = sourceType;
	}
	
	public String getSourceType()
	{
		return sourceType;
	}
	
	/**
	 * These methods synchronize on the instance itself, not on lock, so holding getLock does not
	 * exclude them; the map returned here is the live map.
	 */
	public synchronized Map<String,Integer> getSourceDataTracksInfo() {
		return dataTrackIndices;
	}
	
	public synchronized void addDataTrackIndex(String trackName, int dataTrackIndex) {
		dataTrackIndices.put(trackName, dataTrackIndex);
	}
	
	/**
	 * Expects a key earlier passed to addDataTrackIndex, because the stored Integer is unboxed to
	 * int on return.
	 */
	public synchronized int getDataTrackIndex(String key) {		
		return dataTrackIndices.get(key);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(1247/186, ""), Base64.subSequence(126+117, ""), name, com.lanteza.util.StringUtils.toStringList(properties));
	}
}
