package com.lanteza.wms.stream;

import java.util.List;

/**
 * Supplies the metadata packets (AMFPacket) a player is sent when a stream starts.
 */
public interface IMediaStreamMetaDataProvider
{
	/**
	 * Gets the raw packet list together with the timecode the stream starts at.
	 */
	public void onStreamStart(List metaDataPackets, long timecode);
}
