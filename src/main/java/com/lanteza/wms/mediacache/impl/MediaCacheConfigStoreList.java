package com.lanteza.wms.mediacache.impl;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.logging.WMSLoggerFactory;

/** The stores (disk folders) MediaCache.xml defines, in their order. */
public class MediaCacheConfigStoreList
{
	List<MediaCacheConfigStoreItem> items = new ArrayList<MediaCacheConfigStoreItem>();

	public MediaCacheConfigStoreList()
	{
	}

	/**
	 * Returns the live list, not a copy. MediaCacheUtils appends stores to it directly, and the
	 * server listener builds its stores in this order.
	 */
	public List<MediaCacheConfigStoreItem> getItems()
	{
		return items;
	}

	public void addStore(MediaCacheConfigStoreItem item)
	{
		items.add(item);
	}

	public void log()
	{
		for (MediaCacheConfigStoreItem item : items)
			WMSLoggerFactory.getLogger(MediaCacheConfigStoreList.class).info("{" + item.toString() + "}");
	}
}
