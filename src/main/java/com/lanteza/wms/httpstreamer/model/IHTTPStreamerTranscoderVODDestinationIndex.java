package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * Links a VOD transcoder destination to the bitrate it is listed under.
 */
public interface IHTTPStreamerTranscoderVODDestinationIndex
{
	TranscoderVODDestination getTranscoderVODDestination();
	void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination);
	int getBitrate();
	void setBitrate(int bitrate);
}
