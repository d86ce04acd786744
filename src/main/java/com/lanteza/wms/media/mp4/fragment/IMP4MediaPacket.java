package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/**
 * One sample written into an MP4 fragment (trun entry and mdat bytes).
 */
public interface IMP4MediaPacket
{
	public int getType();
	/**
	 * Sample durations are the differences between consecutive timecodes.
	 */
	public long getTimecode();
	public long getCTTS();
	/**
	 * Frame type 1 marks a key frame in the sdtp table.
	 */
	public int getFrameType();
	public int getSize();
	public PacketFragmentList getFragmentList();
}
