package com.lanteza.wms.stream.livedvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The live DVR recorders of a virtual host by name.
 */
public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		// Returns the live map, so changes made through it are seen by every lookup here.
		return dvrRecorderDefs;
	}

	public List<String> getDvrRecorderNames()
	{
		// A copy of the keys in no set order; changing the list does not affect the map.
		return new ArrayList<String>(dvrRecorderDefs.keySet());
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		// null when no recorder of that name exists.
		return dvrRecorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return dvrRecorderDefs.containsKey(name);
	}

	public String toString()
	{
		return "DvrRecorderList" + dvrRecorderDefs;
	}
}
