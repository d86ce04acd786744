package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;

/**
 * A Smooth fragment sample: an MP4 media packet whose size is its fragment list's byte count.
 */
public class SmoothStreamingMediaPacket extends MP4MediaPacket
{
	/**
	 * Recomputed from the fragment list on each call, so it counts bytes added later.
	 */
	public int getSize()
	{
		return getFragmentList().size();
	}
}
