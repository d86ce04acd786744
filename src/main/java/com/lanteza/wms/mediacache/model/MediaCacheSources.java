package com.lanteza.wms.mediacache.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The sources of a media cache by name; a media name is served by the first source (in the order added) that can handle it. */
public class MediaCacheSources
{
	/**
	 * LinkedHashMap keeps insertion order, which getSource relies on; re-adding a name replaces
	 * the source but keeps its first position.
	 */
	private Map<String, IMediaCacheSource> sources = new LinkedHashMap<String, IMediaCacheSource>();

	public void addSource(String sourceName, IMediaCacheSource source)
	{
		sources.put(sourceName, source);
	}

	public IMediaCacheSource getSourceByName(String sourceName)
	{
		return sources.get(sourceName);
	}

	public IMediaCacheSource getSource(String mediaName)
	{
		for (IMediaCacheSource source : sources.values())
		{
			if (source.canHandle(mediaName))
				return source;
		}
		// Null when no source can handle the name.
		return null;
	}

	public List<String> getSourceNames()
	{
		return new ArrayList<String>(sources.keySet());
	}
}
