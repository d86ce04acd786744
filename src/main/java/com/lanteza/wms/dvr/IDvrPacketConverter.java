package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/** Turns the packets a dvr store receives for one chunk (or an onMetadata packet) into the chunk it stores. */
public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrStartTime, int index, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrVideoChunk(long dvrStartTime, int index, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrDataChunk(long dvrStartTime, int index, int duration, DvrPacketHolder holder);
	/**
	 * Unlike the chunk makers above, this takes one packet and its timecode, with no index or
	 * duration.
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrStartTime, long packetTimecode, AMFPacket packet);
}
