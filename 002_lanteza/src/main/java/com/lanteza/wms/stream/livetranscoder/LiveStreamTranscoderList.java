package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;
import java.util.Map;

public class LiveStreamTranscoderList
{
	private int maximumConcurrentTranscodes = 0;
	private Map<String, LiveStreamTranscoderItem> defs = new HashMap<String, LiveStreamTranscoderItem>();

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return defs;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		return defs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return defs.containsKey(name);
	}

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
}
