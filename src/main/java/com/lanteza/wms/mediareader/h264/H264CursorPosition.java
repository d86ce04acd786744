package com.lanteza.wms.mediareader.h264;

/**
 * A saved H264Cursor position: each track's current sample and whether it was switched off.
 */
public class H264CursorPosition
{
	/**
	 * A value of -1 means the track had no cursor when the position was saved.
	 */
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;
	/**
	 * These are the cursor's switch-off flags, not whether a cursor had passed its last sample.
	 */
	private boolean audioAtEnd = false;
	private boolean videoAtEnd = false;
	private boolean dataAtEnd = false;

	/**
	 * The argument order is audio, video, data.
	 */
	public H264CursorPosition(long audioSample, long videoSample, long dataSample, boolean audioAtEnd, boolean videoAtEnd, boolean dataAtEnd)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
		this.audioAtEnd = audioAtEnd;
		this.videoAtEnd = videoAtEnd;
		this.dataAtEnd = dataAtEnd;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	public boolean isAudioAtEnd()
	{
		return audioAtEnd;
	}

	public boolean isVideoAtEnd()
	{
		return videoAtEnd;
	}

	public boolean isDataAtEnd()
	{
		return dataAtEnd;
	}
}
