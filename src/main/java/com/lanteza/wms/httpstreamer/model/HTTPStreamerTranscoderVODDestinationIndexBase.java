package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * Plain holder tying one VOD transcoder destination to the bitrate it is listed under. Whoever
 * builds it sets the audio and video flags; nothing here checks them.
 */
public class HTTPStreamerTranscoderVODDestinationIndexBase implements IHTTPStreamerTranscoderVODDestinationIndex
{
	public boolean isAudio = false;
	public boolean isVideo = false;
	protected TranscoderVODDestination transcoderVODDestination = null;
	/**
	 * Zero until set.
	 */
	protected int bitrate = 0;

	public TranscoderVODDestination getTranscoderVODDestination()
	{
		return transcoderVODDestination;
	}

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
}
