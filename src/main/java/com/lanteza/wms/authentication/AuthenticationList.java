package com.lanteza.wms.authentication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AuthenticationList
{
	/**
	 * LinkedHashMap keeps first-put order for getNames; putting a name again replaces its item
	 * without moving it.
	 */
	private Map<String, AuthenticationItem> items = new LinkedHashMap<String, AuthenticationItem>();

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return items.get(name);
	}

	public synchronized List<String> getNames()
	{
		// A copy, so callers can iterate outside the lock.
		return new ArrayList<String>(items.keySet());
	}
}
