package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerPendingFragment
{
	/**
	 * A value of -1 means no start time has been set yet.
	 */
	public long startTime = -1;
	public long duration = 0;
	public int size = 0;
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
}
