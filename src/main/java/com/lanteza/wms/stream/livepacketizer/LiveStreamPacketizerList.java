/*
 * Holds packetizer definitions keyed by name in a HashMap. Lookups return null for unknown names,
 * and getLiveStreamPacketizerDefs returns the map itself, so changes made through it are seen by
 * every other method.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String,LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String,LiveStreamPacketizerItem>();
	
	public LiveStreamPacketizerList()
	{
	}

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}

	/**
	 * Returns a new list, a snapshot whose order follows the HashMap and is unspecified.
	 */
	public List<String> getLiveStreamPacketizerNames()
	{
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}
	
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.get(name);
	}
	
	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.containsKey(name);
	}

    @Override
    public String toString()
	{
        return String.format(Base64.subSequence(204 / 62, ""),liveStreamPacketizerDefs);
    }
}
