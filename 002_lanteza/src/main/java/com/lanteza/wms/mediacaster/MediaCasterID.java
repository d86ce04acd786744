package com.lanteza.wms.mediacaster;

public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int startId)
	{
		this.mediaCasterId = startId;
	}

	public synchronized int incMediaCasterID()
	{
		int id = mediaCasterId;
		mediaCasterId++;
		if (mediaCasterId >= Integer.MAX_VALUE)
			mediaCasterId = 1;
		return id;
	}
}
