package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The timed text types, output types, VOD and live providers and live ingest types a virtual
 * host defines, each by name.
 */
public class TimedTextProviderConfiguration
{
	/**
	 * The getters return these live maps, so definitions are added by putting into them directly.
	 * Keys are case-sensitive names.
	 */
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = new HashMap<String, TimedTextTypeItem>();
	private Map<String, TimedTextOutputTypeItem> timedTextOutputTypeDefs = new HashMap<String, TimedTextOutputTypeItem>();
	private Map<String, VODTimedTextProviderItem> vodTimedTextProviderDefs = new HashMap<String, VODTimedTextProviderItem>();
	private Map<String, LiveTimedTextProviderItem> liveTimedTextProviderDefs = new HashMap<String, LiveTimedTextProviderItem>();
	private Map<String, TimedTextLiveIngestTypeItem> timedTextLiveIngestTypeDefs = new HashMap<String, TimedTextLiveIngestTypeItem>();

	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs()
	{
		return timedTextTypeDefs;
	}

	/**
	 * Returns null for an unknown name.
	 */
	public TimedTextTypeItem getTimedTextTypeDef(String name)
	{
		return timedTextTypeDefs.get(name);
	}

	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs()
	{
		return timedTextOutputTypeDefs;
	}

	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String name)
	{
		return timedTextOutputTypeDefs.get(name);
	}

	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodTimedTextProviderDefs;
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		return vodTimedTextProviderDefs.get(name);
	}

	/**
	 * Use this to tell an absent name from a name that maps to null.
	 */
	public boolean containsVODTimedTextProviderDef(String name)
	{
		return vodTimedTextProviderDefs.containsKey(name);
	}

	public Map<String, LiveTimedTextProviderItem> getLiveTimedTextProviderDefs()
	{
		return liveTimedTextProviderDefs;
	}

	public Map<String, TimedTextLiveIngestTypeItem> getTimedTextLiveIngestTypeDefs()
	{
		return timedTextLiveIngestTypeDefs;
	}
}
