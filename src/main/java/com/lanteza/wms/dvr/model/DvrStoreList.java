package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

/** The dvr stores a vhost defines (DVR.xml), by name. */
public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	/**
	 * Returns the live map, so changes made through it change this list. Lookups need the exact
	 * name and give null for an unknown one.
	 */
	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		return dvrStoreDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		return dvrStoreDefs.containsKey(name);
	}
}
