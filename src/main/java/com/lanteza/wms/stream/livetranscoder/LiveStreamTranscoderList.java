package com.lanteza.wms.stream.livetranscoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The live transcoders of a virtual host by name, and how many may run at once (0: no limit).
 */
public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new HashMap<String, LiveStreamTranscoderItem>();
	private int maximumConcurrentTranscodes = 0;

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		// Returns the map itself, not a copy, so changes made through it change this list.
		return liveStreamTranscoderDefs;
	}

	public List<String> getLiveStreamTranscoderNames()
	{
		// A new list on each call. It follows HashMap order, not config order.
		return new ArrayList<String>(liveStreamTranscoderDefs.keySet());
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		// null for a name that is not defined.
		return liveStreamTranscoderDefs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return liveStreamTranscoderDefs.containsKey(name);
	}

	public String toString()
	{
		return "LiveStreamTranscoderList" + liveStreamTranscoderDefs;
	}
}
