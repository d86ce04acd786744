package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio frames gathered into one PES packet until enough have been aggregated.
 */
public class CupertinoTransportStreamWaitingAudio
{
	/**
	 * Timecodes of -1 mean no audio frame is held.
	 */
	public long timecode = -1;
	public long lastTimecode = -1;
	public int codec = -1;
	public int count = 0;
	public int size = 0;
	public List<PacketFragment> fragments = new ArrayList<PacketFragment>();

	/**
	 * Codec is kept across clear. Every other field returns to its starting value.
	 */
	public void clear()
	{
		timecode = -1;
		lastTimecode = -1;
		count = 0;
		size = 0;
		fragments.clear();
	}

	/**
	 * Empty is judged by fragments alone, not by count or size.
	 */
	public boolean isEmpty()
	{
		return fragments.isEmpty();
	}

	public int size()
	{
		return fragments.size();
	}
}
