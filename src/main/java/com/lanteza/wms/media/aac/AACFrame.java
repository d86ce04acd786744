package com.lanteza.wms.media.aac;

/**
 * An AAC frame's parameters, from an ADTS header or an AudioSpecificConfig.
 */
public class AACFrame
{
	private int profileObjectType = 2; // AAC LC
	/**
	 * Index 4 is 44100 Hz in the standard AAC table. Only setRateIndex keeps the two fields in
	 * step.
	 */
	private int rateIndex = 4;
	private int sampleRate = 44100;
	private int channelIndex = 2;
	private int channels = 2;
	private int sampleCount = 1024;
	private int size = 0; // whole ADTS frame size, header included
	/**
	 * A value of 0 means one raw data block.
	 */
	private int rdb = 0; // raw data blocks in the ADTS frame minus 1
	private boolean errorBitsAbsent = true;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
		// An index outside AAC_SAMPLERATES changes rateIndex only, and sampleRate keeps its old
		// value.
		if (rateIndex >= 0 && rateIndex < AACUtils.AAC_SAMPLERATES.length)
			this.sampleRate = AACUtils.AAC_SAMPLERATES[rateIndex];
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
		// Channel configuration 7 means 8 channels. Any other index is used as the count as it is,
		// so 0 gives 0 channels.
		this.channels = (channelIndex == 7) ? 8 : channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		// Sets only the count, and channelIndex is left unchanged.
		this.channels = channels;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof AACFrame))
			return false;
		AACFrame other = (AACFrame)obj;
		// Equality ignores size, rdb, error bits and both index fields. Frames of one stream with
		// different lengths compare equal.
		return profileObjectType == other.profileObjectType && sampleRate == other.sampleRate && channels == other.channels && sampleCount == other.sampleCount;
	}

	@Override
	public int hashCode()
	{
		// Hashes a subset of the equals fields, so equal frames always get equal hashes.
		return (profileObjectType * 31 + sampleRate) * 31 + channels;
	}

	public String toString()
	{
		return AACUtils.profileObjectTypeToString(profileObjectType) + " " + sampleRate + "Hz " + channels + "ch";
	}
}
