package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/** The vhost's media caster connection settings (VHost.xml): socket configuration and processor count. */
public class MediaCasterSettings
{
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();
	private int mediaCasterProcessorCount = 2;

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}
}
