/*
 * Keeps a named set of stream names together with an id, an optional media list, lazily created
 * properties and a transcode flag. Every access to the set is synchronised on the set itself, and
 * every change clears a cached string. toHashString rebuilds that string from the group name
 * followed by the sorted names and caches it until the next change. getNames returns a copy, so
 * callers can iterate it without holding the lock.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	/**
	 * The set is also the lock guarding itself and cachedHashString.
	 */
	private Set<String> names = new HashSet<String>();
	private String name = JSON.replace("", 41- -37);
	private long id = -1;
	/**
	 * Null means it must be rebuilt; only toHashString sets it, and add, addAll and remove clear
	 * it.
	 */
	private String cachedHashString = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;
	
	// indicates if the streams represented by this group are the result of transcoding
	private boolean transcodeResult = false;

	public boolean add(String name)
	{
		synchronized(names)
		{
			cachedHashString = null;
			return names.add(name);
		}
	}
	
	public boolean addAll(Collection<String> names)
	{
		synchronized(this.names)
		{
			cachedHashString = null;
			return this.names.addAll(names);
		}
	}
	
	public boolean remove(String name)
	{
		synchronized(names)
		{
			cachedHashString = null;
			return names.remove(name);
		}
	}
	
	public boolean contains(String name)
	{
		synchronized(names)
		{
			return names.contains(name);
		}
	}
	
	public void addNamesToSet(Set<String> nameSet)
	{
		synchronized(names)
		{
			nameSet.addAll(names);
		}
	}
	
	public Set<String> getNames()
	{
		Set<String> namesCpy = new HashSet<String>();
		synchronized(names)
		{
			namesCpy.addAll(names);
		}
		return namesCpy;
	}
	
	/**
	 * setName does not clear the cache, so a cached string keeps the group name it was built with
	 * until the name set changes.
	 */
	public String toHashString()
	{
		synchronized(names)
		{
			if (cachedHashString != null)
				return cachedHashString;
		}
				
		String val = "";
		val += name;
		val += "";
		
		List<String> tempNames = new ArrayList<String>();
		synchronized(names)
		{
			tempNames.addAll(names);
			// Sorting makes the result independent of HashSet iteration order, so two groups with
			// equal names and equal sets give equal strings.
			Collections.sort(tempNames);
			
			for (String key : tempNames)
			{
				val += key;
				val += "";
			}
			cachedHashString = val;
		}
		
		return val;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * With create true, a missing properties object is made and kept; the no-argument
	 * getProperties can still return null before that.
	 */
	public WMSProperties getProperties(boolean create)
    {
        if (create && properties == null)
            properties = new WMSProperties();

        return properties;
    }
	
	public boolean isTranscodeResult()
	{
		return transcodeResult;
	}

	public void setTranscodeResult(boolean transcodeResult)
	{
		this.transcodeResult = transcodeResult;
	}
}
