package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The stream types (its stream type file) of a vhost by name. */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();
	private List<String> streamTypeNames = new ArrayList<String>();

	/**
	 * A name that is already present keeps its first position in the name order.
	 */
	public synchronized void put(String name, StreamItem streamItem)
	{
		if (!streamDefs.containsKey(name))
			streamTypeNames.add(name);
		streamDefs.put(name, streamItem);
	}

	public synchronized StreamItem getStreamDef(String name)
	{
		return streamDefs.get(name);
	}

	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public synchronized List<String> getStreamTypeNames()
	{
		return new ArrayList<String>(streamTypeNames);
	}

	/**
	 * Counts names, which equals the number of distinct keys.
	 */
	public synchronized int size()
	{
		return streamTypeNames.size();
	}
}
