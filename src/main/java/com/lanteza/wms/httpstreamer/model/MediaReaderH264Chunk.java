package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a VOD chunk request asks of an MP4 reader (time range, video sample range, tracks) and the packets
 * it got back.
 */
public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	/**
	 * -1 means no video sample range: fillChunk then picks video by time.
	 */
	public long sampleVideoStart = -1;
	/**
	 * -1 leaves the sample range open at the end.
	 */
	public long sampleVideoStop = -1;
	public long startTimecode = 0;
	public long endTimecode = 0;
	public long startSample = -1;
	public long endSample = -1;
	public int chunkDurationTarget = 0;
	public int bitrate = 0;
	public boolean includeVideo = true;
	public boolean includeAudio = true;
	public boolean includeData = true;
	public boolean keyFrameOnly = false;
	/**
	 * Set by fillChunk; true only when at least one packet was read.
	 */
	public boolean successful = false;
	/**
	 * fillChunk appends and never clears, so a reused chunk keeps its earlier packets.
	 */
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
