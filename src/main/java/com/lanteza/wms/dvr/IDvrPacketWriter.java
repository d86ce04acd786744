package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	boolean canRecordAudio();
	boolean canRecordVideo();
	boolean canRecordData();
	void sendOnMetadata(long firstTimecode, AMFPacket amf);
	/**
	 * Codec info is given as ints together with the first and last timecodes when a chunk starts.
	 */
	void startChunk(int groupCount, int videoCodecInfo, int audioCodecInfo, long firstTimecode, long lastTimecode);
	/**
	 * The last video and audio packet timecodes are given separately.
	 */
	void endChunk(long lastVideoPacketTimecode, long lastAudioPacketTimecode);
	void addToChunk(DvrPacketHolder holder);
	void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo);
	void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo);
}
