package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

/**
 * An audio sample entry: channel count, sample size and sample rate (16.16 fixed point).
 */
public class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig
{
	public static final int BODYSIZE = 20;

	private int audioChannelCount = 2;
	private int audioSampleSize = 16;
	private int audioSampleRate = 44100;

	public boolean isPreFormatted()
	{
		return false;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getAudioSampleSize()
	{
		return audioSampleSize;
	}

	public void setAudioSampleSize(int audioSampleSize)
	{
		this.audioSampleSize = audioSampleSize;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getSize()
	{
		return BODYSIZE;
	}

	public byte[] getBytes()
	{
		byte[] b = new byte[BODYSIZE];
		// Offsets are within the body. parse reads the same fields at ENTRYHEADERSIZE plus these
		// offsets. The rate is 16.16 fixed point, so 44100 is written as 0xAC440000.
		BufferUtils.intToByteArray(audioChannelCount, b, 8, 2);
		BufferUtils.intToByteArray(audioSampleSize, b, 10, 2);
		BufferUtils.longToByteArray(((long)audioSampleRate) << 16, b, 16, 4);
		return b;
	}

	public int parse(byte[] cBuffer)
	{
		int offset = ENTRYHEADERSIZE;
		// Returns 0 and leaves the fields unchanged when the array is shorter than the header plus
		// the body.
		if (cBuffer.length < offset + BODYSIZE)
			return 0;
		audioChannelCount = BufferUtils.byteArrayToInt(cBuffer, offset + 8, 2);
		audioSampleSize = BufferUtils.byteArrayToInt(cBuffer, offset + 10, 2);
		// Shifting right by 16 drops the fractional part of the 16.16 rate.
		audioSampleRate = (int)(BufferUtils.byteArrayToLong(cBuffer, offset + 16, 4) >> 16);
		return offset + BODYSIZE;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof QTWriterTrackCodecConfigAudio))
			return false;
		QTWriterTrackCodecConfigAudio other = (QTWriterTrackCodecConfigAudio)obj;
		return audioChannelCount == other.audioChannelCount && audioSampleSize == other.audioSampleSize && audioSampleRate == other.audioSampleRate;
	}

	@Override
	public int hashCode()
	{
		// The hash leaves out the sample size; this still agrees with equals, since equal configs
		// hash equally.
		return audioChannelCount * 31 + audioSampleRate;
	}
}
