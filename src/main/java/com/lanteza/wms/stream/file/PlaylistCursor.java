package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where a file player is in its playlist: the node played, the timecodes sent, the seek in
 * progress, the last codec configs sent and the write control and results of the reader pass.
 * A reader pass runs between enterReader and leaveReader; setInterruptPlay breaks the pass.
 */
public class PlaylistCursor
{
	/**
	 * Null until setNode is called. reset keeps it.
	 */
	private PlaylistNode node = null;
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	private FastPlaySettings fastPlaySettings = null;
	private boolean firstStream = true;
	private boolean playlistReset = true;
	private boolean startPlaying = false;
	private boolean fillBuffer = true;
	private boolean delayedFillBuffer = false;
	/**
	 * waitForKeyFrame and fillBuffer start true, and reset sets them back to true.
	 */
	private boolean waitForKeyFrame = true;
	private boolean seeking = false;
	/**
	 * Absolute timecodes are on for audio, video and broadcast at start and after reset.
	 */
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean lastAudioWasZero = false;
	private boolean videoCanDFrame = false;
	private boolean videoCanPFrame = false;
	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * -1 marks no end timecode. reset puts it back to -1.
	 */
	private long endTC = -1;
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	/**
	 * -1 marks no forced video timecode.
	 */
	private long forceVideoTC = -1;
	/**
	 * realStartTime and realStartTC start at -1, and reset leaves them as they are.
	 */
	private long realStartTime = -1;
	private long realStartTC = -1;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private int seekTarget = 0;
	private int seekVideoTarget = 0;
	private int seekType = 0;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private int sendSeqCount = 0;
	private int lastSendBufferTime = 0;
	/**
	 * -1 marks no sample description. resetSampleDesc puts both back to -1.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	/**
	 * getSeekTypes hands out this list itself, not a copy.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	/**
	 * Only these two flags are read and written under the cursor's lock. The other fields have no
	 * synchronization here.
	 */
	private boolean inReader = false;
	private boolean breakLoop = false;

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public void setWriteControl(PlaylistWriteControl writeControl)
	{
		this.writeControl = writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}

	public void setWriteResults(PlaylistReaderWriteResults writeResults)
	{
		this.writeResults = writeResults;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSeeking()
	{
		return seeking;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public boolean isLastAudioWasZero()
	{
		return lastAudioWasZero;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public boolean isVideoCanDFrame()
	{
		return videoCanDFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public boolean isVideoCanPFrame()
	{
		return videoCanPFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	/**
	 * Each int overload widens its value to long and stores the same value as its long setter.
	 */
	public void setStartTC(int startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public void setStartTCOffset(int startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public void setEndTC(int endTC)
	{
		this.endTC = endTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public void setLastTC(int lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public void setLastAudioTC(int lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public void setLastVideoTC(int lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public void setLastBroadcastTC(int lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void setLastVideoFastTC(int lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public void setForceVideoTC(int forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public void setRealStartTime(int realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public void setSeekReqLocation(int seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public void setSeekResLocation(int seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public void setAudioSampleDesc(int audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void setVideoSampleDesc(int videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public int getAudioPacketCount()
	{
		return audioPacketCount;
	}

	public void setAudioPacketCount(int audioPacketCount)
	{
		this.audioPacketCount = audioPacketCount;
	}

	public int getVideoPacketCount()
	{
		return videoPacketCount;
	}

	public void setVideoPacketCount(int videoPacketCount)
	{
		this.videoPacketCount = videoPacketCount;
	}

	public int getDataPacketCount()
	{
		return dataPacketCount;
	}

	public void setDataPacketCount(int dataPacketCount)
	{
		this.dataPacketCount = dataPacketCount;
	}

	public long getRealStartTC()
	{
		return realStartTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	/**
	 * The sum has no bound or overflow check.
	 */
	public void incLastVideoFastTC(long delta)
	{
		this.lastVideoFastTC += delta;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	/**
	 * The live list: adding to it or clearing it changes the cursor's seek types.
	 */
	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(Integer.valueOf(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public void setLastAudioCodecConfig(byte[] config)
	{
		this.lastAudioCodecConfig = config;
	}

	public void setLastVideoCodecConfig(byte[] config)
	{
		this.lastVideoCodecConfig = config;
	}

	/**
	 * True when config equals the audio codec config sent last; else it becomes the last one.
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] config)
	{
		// The first call, and the first one after reset, returns false and stores config. The
		// array is kept by reference, not copied. A null config never matches and is stored as
		// null.
		if (lastAudioCodecConfig != null && Arrays.equals(lastAudioCodecConfig, config))
			return true;
		lastAudioCodecConfig = config;
		return false;
	}

	/**
	 * Same rule as the audio method, applied to the last video config.
	 */
	public boolean compareAndSetVideoCodecConfig(byte[] config)
	{
		if (lastVideoCodecConfig != null && Arrays.equals(lastVideoCodecConfig, config))
			return true;
		lastVideoCodecConfig = config;
		return false;
	}

	/**
	 * The timecode the player sends for a file timecode: unchanged, or scaled by the fast play
	 * settings.
	 */
	public long calcTCAdj(long timecode)
	{
		// With no fast play settings the file timecode passes through unchanged.
		if (fastPlaySettings == null)
			return timecode;
		return fastPlaySettings.adjustTimecode(timecode);
	}

	public long getLastTCAdj()
	{
		// lastTC as the player sends it, after any fast play scaling.
		return calcTCAdj(lastTC);
	}

	public synchronized void enterReader()
	{
		// Set before a pass so that setInterruptPlay can mark it.
		inReader = true;
	}

	public synchronized void leaveReader()
	{
		// Clearing breakLoop here means an interrupt raised during one pass never breaks the next
		// one.
		inReader = false;
		breakLoop = false;
	}

	/**
	 * Breaks the reader pass in progress (a seek, a reset, a shutdown).
	 */
	public synchronized void setInterruptPlay()
	{
		// An interrupt raised outside a pass is dropped, not kept for the next one.
		if (inReader)
			breakLoop = true;
	}

	public synchronized boolean isBreakLoop()
	{
		return breakLoop;
	}

	/**
	 * Back to the state of a new play: the node's timecodes, seek and codec configs are
	 * forgotten.
	 */
	public void reset()
	{
		// reset leaves these untouched: the node, fast play settings, firstStream, playlistReset,
		// startPlaying, the real start time and timecode, and the seek request and result
		// locations. It also leaves the send sequence count, buffer time, lastAudioWasZero, the
		// video frame flags and the reader flags.
		startTC = 0;
		startTCOffset = 0;
		endTC = -1;
		lastTC = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		forceVideoTC = -1;
		seekTarget = 0;
		seekVideoTarget = 0;
		seekType = 0;
		seeking = false;
		seekStartStreamPos = null;
		seekVideoStreamPos = null;
		seekTypes.clear();
		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;
		waitForKeyFrame = true;
		fillBuffer = true;
		delayedFillBuffer = false;
		// With both cleared, the next compareAndSet call for each returns false.
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
		resetSampleDesc();
		resetPacketCounts();
		// Both are reset in place, not replaced, so objects set through setWriteControl or
		// setWriteResults stay in use.
		writeControl.reset();
		writeResults.reset();
	}
}
