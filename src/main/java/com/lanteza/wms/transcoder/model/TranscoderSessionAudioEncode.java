package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * The state of one audio encode of a transcoder session: its codec info once the encoder is set up,
 * and the private data and audio format the encoder reported.
 */
public class TranscoderSessionAudioEncode
{
	private String name = null;
	/**
	 * Every accessor below synchronizes on this object. After setLock, they synchronize on the
	 * given one instead.
	 */
	private Object lock = new Object();
	private MediaCodecInfoAudio codecInfo = null;
	private boolean setup = false;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;

	public TranscoderSessionAudioEncode(String name)
	{
		this.name = name;
	}

	/**
	 * Replace the lock before other threads use this object. A thread already holding the old lock
	 * does not exclude one using the new lock.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getName()
	{
		return name;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public boolean isSetup()
	{
		synchronized (lock)
		{
			return setup;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized (lock)
		{
			this.setup = setup;
		}
	}

	public byte[] getAudioPrivateData()
	{
		synchronized (lock)
		{
			return audioPrivateData;
		}
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		synchronized (lock)
		{
			this.audioPrivateData = audioPrivateData;
		}
	}

	/**
	 * Both values are written under one lock hold. The two getters lock separately, so reading
	 * both can straddle an update.
	 */
	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		synchronized (lock)
		{
			this.encoderChannels = channels;
			this.encoderSampleRate = sampleRate;
		}
	}

	public int getEncoderChannels()
	{
		synchronized (lock)
		{
			return encoderChannels;
		}
	}

	public int getEncoderSampleRate()
	{
		synchronized (lock)
		{
			return encoderSampleRate;
		}
	}
}
