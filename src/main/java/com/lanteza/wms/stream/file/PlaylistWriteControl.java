package com.lanteza.wms.stream.file;

/**
 * What a media reader may write in one pass: up to which timecode, whether audio goes out and
 * which video frames (videoFilter bits: 1 key frames, 2 inter frames, 4 disposable frames).
 */
public class PlaylistWriteControl
{
	public static final int VIDEOFILTER_NONE = 0;
	public static final int VIDEOFILTER_KEYFRAMES = 1;
	/**
	 * 3 is key plus inter frames (1|2); 7 adds disposable frames (4).
	 */
	public static final int VIDEOFILTER_KEYANDPFRAMES = 3;
	public static final int VIDEOFILTER_ALL = 7;

	private long maxTC = 0;
	private int videoFilter = VIDEOFILTER_ALL;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private boolean writeGeneratedKeyFrameSendSeekFrame = false;
	/**
	 * reset leaves chunkSize unchanged; only the filter and time fields go back to their defaults.
	 */
	private int chunkSize = 128;

	public void reset()
	{
		maxTC = 0;
		videoFilter = VIDEOFILTER_ALL;
		audioFilter = false;
		skipAudio = false;
		writeGeneratedKeyFrameSendSeekFrame = false;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	/**
	 * The int value is widened to long, so this matches the long setter.
	 */
	public void setMaxTC(int maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	/**
	 * Whether a video frame passes the filter; firstByte is the FLV video tag's first byte
	 * (frame type in its upper four bits: 1 key, 2 inter, 3 disposable inter, 4 generated key,
	 * 5 info).
	 */
	public boolean testVideoFrame(int firstByte)
	{
		// Upper four bits of the byte; e.g. 0x17 gives frame type 1 and 0x27 gives 2.
		int frameType = (firstByte >> 4) & 0x0f;
		switch (frameType)
		{
		case 1:
		// Generated key frames pass or fail together with ordinary key frames under bit 1.
		case 4:
			return (videoFilter & 1) != 0;
		case 2:
			return (videoFilter & 2) != 0;
		case 3:
			return (videoFilter & 4) != 0;
		// Info frames and any other type pass under any non-zero filter; only VIDEOFILTER_NONE
		// drops them.
		default:
			return videoFilter != VIDEOFILTER_NONE;
		}
	}

	/**
	 * True when audio is held back.
	 */
	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public boolean isWriteGeneratedKeyFrameSendSeekFrame()
	{
		return writeGeneratedKeyFrameSendSeekFrame;
	}

	public void setWriteGeneratedKeyFrameSendSeekFrame(boolean value)
	{
		this.writeGeneratedKeyFrameSendSeekFrame = value;
	}
}
