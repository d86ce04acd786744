package com.lanteza.wms.mediacaster;

/**
 * Source of the ids of a virtual host's media casters, counting up from a start value.
 */
public class MediaCasterID
{
	private int mediaCasterID = 0;

	public MediaCasterID(int startID)
	{
		this.mediaCasterID = startID;
	}

	public synchronized int incMediaCasterID()
	{
		// Returns the current id, then counts up; e.g. new MediaCasterID(1) hands out 1, 2, 3.
		return mediaCasterID++;
	}

	public synchronized int getMediaCasterID()
	{
		return mediaCasterID;
	}
}
