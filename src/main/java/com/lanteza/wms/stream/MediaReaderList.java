package com.lanteza.wms.stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The media readers of a virtual host by file type name (from its MediaReaders config).
 */
public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	/**
	 * Returns the map itself, not a copy, so puts and removes on it change this list.
	 */
	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	/**
	 * A new list on each call, so changing it leaves the definitions alone; its order is HashMap
	 * order, not config order.
	 */
	public List<String> getMediaReaderNames()
	{
		return new ArrayList<String>(mediaReaderDefs.keySet());
	}

	/**
	 * null when no reader is defined under name.
	 */
	public MediaReaderItem getMediaReaderDef(String name)
	{
		return mediaReaderDefs.get(name);
	}

	public boolean containsMediaReaderDef(String name)
	{
		return mediaReaderDefs.containsKey(name);
	}

	public String toString()
	{
		return "MediaReaderList" + mediaReaderDefs;
	}
}
