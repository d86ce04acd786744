package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The pieces of one video frame ready to be wrapped in transport stream packets.
 */
public class CupertinoTransportStreamVideoFrameResult
{
	/**
	 * Starts empty, with zero count and size. The fields are public and set by the writer.
	 */
	public List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	public int fragCount = 0;
	public int fragSize = 0;
}
