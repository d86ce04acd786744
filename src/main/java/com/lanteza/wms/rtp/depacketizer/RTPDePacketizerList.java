package com.lanteza.wms.rtp.depacketizer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named depacketizer items. Names come back in insertion order, and putting an existing name
 * replaces its item.
 */
public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> dePacketizerItems = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized boolean exists(String name)
	{
		return dePacketizerItems.containsKey(name);
	}

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		dePacketizerItems.put(name, item);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return dePacketizerItems.get(name);
	}

	public synchronized String[] getDePacketizerItemNames()
	{
		return dePacketizerItems.keySet().toArray(new String[0]);
	}
}
