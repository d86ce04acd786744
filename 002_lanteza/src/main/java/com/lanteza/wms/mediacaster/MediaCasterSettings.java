package com.lanteza.wms.mediacaster;

public class MediaCasterSettings
{
	private int mediaCasterProcessorCount = 0;

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}
}
