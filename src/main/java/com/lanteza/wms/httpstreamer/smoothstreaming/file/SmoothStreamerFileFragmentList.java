package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;

/**
 * Holds a fragment list and whether filling it succeeded. fillSuccessful starts as true.
 */
public class SmoothStreamerFileFragmentList
{
	public PacketFragmentList fragmentList = null;
	public boolean fillSuccessful = true;

	public SmoothStreamerFileFragmentList()
	{
	}

	public SmoothStreamerFileFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
}
