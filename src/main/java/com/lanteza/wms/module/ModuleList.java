package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/** The modules of an application in the order Application.xml lists them. */
public class ModuleList
{
	/**
	 * LinkedHashMap keeps insertion order; putting an existing name replaces the item but keeps
	 * its place.
	 */
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized void put(String name, ModuleItem moduleItem)
	{
		moduleItems.put(name, moduleItem);
	}

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public synchronized ModuleItem remove(String name)
	{
		return moduleItems.remove(name);
	}

	/**
	 * Returns the backing map itself, not a copy, so later puts and removes show through it.
	 */
	public Map<String, ModuleItem> getModuleItems()
	{
		return moduleItems;
	}

	public synchronized int size()
	{
		return moduleItems.size();
	}
}
