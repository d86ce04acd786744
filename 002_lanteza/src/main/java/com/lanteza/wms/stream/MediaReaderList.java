package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderList
{
	private Map<String, MediaReaderItem> defs = new HashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return defs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		return defs.get(name);
	}
}
