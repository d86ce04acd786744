/*
 * Collects the pieces of one output chunk. addBlock appends references to byte ranges and grows
 * size. Separate counters track audio, video and key-frame counts, a data size, and the first
 * audio and video timecodes seen. The chunk also stores the stream mode, codec info and encryption
 * settings that apply to it. Its playlist number comes from getChunkIndexForPlaylist, which
 * prefers the time-based index once one is set.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	/**
	 * chunkIndex is the sequential index given at construction. chunkIndexByTime stays -1 until
	 * set, and from then on it overrides chunkIndex for the playlist.
	 */
	private int chunkIndex = 0;
	private long chunkIndexByTime = -1;

	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	/**
	 * size is the sum of len over every addBlock call. dataSize is a separate total that only
	 * incDataSize and setDataSize change.
	 */
	private int size = 0;
	private int dataSize = 0;
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;

	private String encUrl = "";
	private byte[] encRepeaterBytes = null;

	private boolean writePAT = true;
	private boolean fillSuccessful = true;
	
	private int audioCount = 0;
	private int videoCount = 0;		
	private int videoKeyCount = 0;
	
	/**
	 * Stream mode defaults to 1 here, while CupertinoRepeaterHolder defaults it to 0.
	 */
	private int streamMode = 1;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private boolean newCodecInfo = false;
	
	private int encMethod = 0;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	
	/**
	 * -1 means no timecode has been recorded yet; see newAudioTimecode and newVideoTimecode.
	 */
	private long firstAudioTimecode = -1;
	private long firstVideoTimecode = -1;
		
	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	/**
	 * Stores the range without copying the array, so block must stay unchanged until the chunk is
	 * written. size grows by len; for example, blocks of 188 and 376 bytes give a size of 564.
	 */
	public void addBlock(byte[] block, int offset, int len)
	{
		blockList.add(new LiveStreamingCupertinoBlock(block, offset, len));
		size += len;
	}
	
	public int getSize()
	{
		return size;
	}
	
	/**
	 * Overwrites the running total without touching blockList, so size and the blocks can disagree
	 * afterwards.
	 */
	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Returns the live list, so adding to it directly skips the size update that addBlock does.
	 */
	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	/**
	 * Replaces the list but leaves size as it was.
	 */
	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
	}
	
	public boolean isCacheable()
	{
		return cacheable;
	}
	
	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String sekBytesUrl)
	{
		this.encUrl = sekBytesUrl;
	}
	
	public byte[] getEncRepeaterBytes() 
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) 
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize() 
	{
		return dataSize;
	}

	public void setDataSize(int dataSize) 
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
	}

	public boolean isWritePAT() 
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePATonStart) 
	{
		this.writePAT = writePATonStart;
	}

	public void incAudioCount() 
	{
		this.audioCount++;
	}

	public void incVideoCount() 
	{
		this.videoCount++;
	}

	public void incVideoKeyCount() 
	{
		this.videoKeyCount++;
	}

	public int getAudioCount() {
		return audioCount;
	}

	public void setAudioCount(int audioCount) {
		this.audioCount = audioCount;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount() {
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount) {
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode){
		this.streamMode = streamMode;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		this.codecInfoAudio = codecInfoAudio;
	}

	public boolean isNewCodecInfo() {
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo) {
		this.newCodecInfo = newCodecInfo;
	}
	
	public int getEncMethod()
	{
		return encMethod;
	}
	
	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}
	
	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes) 
	{
		this.encIVBytes = encIVBytes;
	}
	
	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}
	
	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}
	
	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader() {
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader) {
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public long getFirstAudioTimecode() {
		return firstAudioTimecode;
	}

	public void setFirstAudioTimecode(long firstAudioTimecode) {
		this.firstAudioTimecode = firstAudioTimecode;
	}

	public long getFirstVideoTimecode() {
		return firstVideoTimecode;
	}

	public void setFirstVideoTimecode(long firstVideoTimecode) {
		this.firstVideoTimecode = firstVideoTimecode;
	}
	
	/**
	 * Keeps only the first timecode: once a non-negative value is stored, later calls are ignored.
	 * A negative argument is stored but still counts as unset, so the next call replaces it. For
	 * example, calls with -5, 1000 and 2000 leave 1000.
	 */
	public void newAudioTimecode(long timecode)
	{
		if (this.firstAudioTimecode < 0)
			this.firstAudioTimecode = timecode;
	}

	/**
	 * Same first-value rule as newAudioTimecode, applied to video.
	 */
	public void newVideoTimecode(long timecode)
	{
		if (this.firstVideoTimecode < 0)
			this.firstVideoTimecode = timecode;
	}

	public void setChunkIndex(int chunkIndex) {
		this.chunkIndex = chunkIndex;
	}

	public long getChunkIndexByTime() {
		return chunkIndexByTime;
	}

	public void setChunkIndexByTime(long chunkIndexByTime) {
		this.chunkIndexByTime = chunkIndexByTime;
	}

	/**
	 * Any non-negative chunkIndexByTime wins, including 0. For example, chunkIndex 7 with
	 * chunkIndexByTime 0 gives 0, and with chunkIndexByTime -1 gives 7.
	 */
	public long getChunkIndexForPlaylist()
	{
		if (this.chunkIndexByTime >= 0)
			return this.chunkIndexByTime;
		return chunkIndex;
	}

	/**
	 * Starts true, so a chunk reports a successful fill unless setFillSuccessful(false) is called.
	 */
	public boolean isFillSuccessful() {
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful) {
		this.fillSuccessful = fillSuccessful;
	}
}
