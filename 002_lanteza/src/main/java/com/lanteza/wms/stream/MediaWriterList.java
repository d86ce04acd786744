package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaWriterList
{
	private Map<String, MediaWriterItem> defs = new HashMap<String, MediaWriterItem>();

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return defs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		return defs.get(name);
	}
}
