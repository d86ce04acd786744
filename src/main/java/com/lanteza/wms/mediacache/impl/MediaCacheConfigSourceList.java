/*
 * Keeps configured source items in a HashMap keyed by name and logs each one. The key is supplied
 * to putSource separately from the item's own name field, and nothing checks that the two agree.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaCacheConfigSourceList
{
	/**
	 * Package-private, so same-package code can reach the map directly as well as through
	 * getItems.
	 */
	Map<String, MediaCacheConfigSourceItem> items = new HashMap<String, MediaCacheConfigSourceItem>();

	public MediaCacheConfigSourceList()
	{
	}
	
	/**
	 * Returns the live map, so changes a caller makes show up in this list.
	 */
	public Map<String, MediaCacheConfigSourceItem> getItems()
	{
		return items;
	}
	
	/**
	 * A duplicate name replaces the earlier item.
	 */
	public void putSource(String name, MediaCacheConfigSourceItem item)
	{
		items.put(name, item);
	}
	
	/**
	 * Returns null when no item is stored under the name.
	 */
	public MediaCacheConfigSourceItem getSource(String name)
	{
		return items.get(name);
	}
	
	public boolean containsKey(String name)
	{
		return items.containsKey(name);
	}
	
	/**
	 * HashMap iteration order is unspecified, so the order of the log lines can differ between
	 * runs.
	 */
	public void log()
	{
		Iterator<String> iter = items.keySet().iterator();
		
		while(iter.hasNext())
		{
			String key = iter.next();
			
			MediaCacheConfigSourceItem source = items.get(key);
			
			// Each line is the key, a fixed separator and the item's text, wrapped in braces.
			WMSLoggerFactory.getLogger(MediaCacheConfigSourceList.class).info("{"+key+Base64.subSequence(57 + 14, "")+source.toString()+"}");
		}
	}
}
