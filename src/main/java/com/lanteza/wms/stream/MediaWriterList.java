package com.lanteza.wms.stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The media writers of a virtual host by file type name (from its MediaWriters config).
 */
public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		// Returns the live map, not a copy. Changes made through it change this list.
		return mediaWriterDefs;
	}

	public List<String> getMediaWriterNames()
	{
		// A snapshot: later changes to the map do not show in it. The order follows the HashMap.
		return new ArrayList<String>(mediaWriterDefs.keySet());
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		return mediaWriterDefs.get(name);
	}

	public boolean containsMediaWriterDef(String name)
	{
		return mediaWriterDefs.containsKey(name);
	}

	public String toString()
	{
		return "MediaWriterList" + mediaWriterDefs;
	}
}
