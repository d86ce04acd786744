package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> defs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return defs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return defs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return defs.containsKey(name);
	}
}
