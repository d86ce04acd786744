package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/**
 * Socket settings of a virtual host's media casters: the connector's processor count and its
 * host port config.
 */
public class MediaCasterSettings
{
	/**
	 * Default 2.
	 */
	private int mediaCasterProcessorCount = 2;
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	/**
	 * Returns the live config, so changes through it apply here.
	 */
	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}

	public void setMediaCasterHostPortConfig(HostPortConfig mediaCasterHostPortConfig)
	{
		this.mediaCasterHostPortConfig = mediaCasterHostPortConfig;
	}
}
