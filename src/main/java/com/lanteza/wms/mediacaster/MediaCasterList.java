package com.lanteza.wms.mediacaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The media caster types of a virtual host by name (rtp, shoutcast, liverepeater...).
 */
public class MediaCasterList
{
	/**
	 * A HashMap, so getMediaCasterNames has no set order; the map returned by getMediaCasterDefs
	 * is live and is the only way to add definitions here.
	 */
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public List<String> getMediaCasterNames()
	{
		return new ArrayList<String>(mediaCasterDefs.keySet());
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		return mediaCasterDefs.get(name);
	}

	public boolean containsMediaCasterDef(String name)
	{
		return mediaCasterDefs.containsKey(name);
	}

	public String toString()
	{
		return "MediaCasterList" + mediaCasterDefs;
	}
}
