/*
 * Creates a chunk memory cache by reflection from a class name and calls init with the given store
 * before returning it. It returns null when the class cannot be loaded or instantiated, when
 * className is null, or when the instance does not implement IDvrChunkMemoryCache, so callers must
 * handle null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> loggerClass = DvrMemoryCacheFactory.class; 
	
	/**
	 * Create an instance of the chunk memory cache.<br>
	 * 
	 * @param store IDvrStreamStore
	 * @param className String
	 * 
	 * @return IDvrChunkMemoryCache
	 */
	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkMemoryCache sel = null;

		try
		{
			Class<?> selClass = Class.forName(className);
			Object selInstance = selClass.newInstance();
			if (!(selInstance instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.replace("", 451 / 114) + className + JSON.replace("", -39 - 20));
				// The wrong-type instance is dropped here so that the cast below gets null instead
				// of throwing ClassCastException.
				selInstance = null;
			}
			sel = (IDvrChunkMemoryCache) selInstance;
			if (sel != null)
				sel.init(store);
		}
		catch (Exception ex)
		{
			// Any exception, including one from init, is logged here and not rethrown.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.replace("", -49 - 39), ex);
		}

		return sel;
	}
}
