package com.lanteza.wms.mediareader.h264.atom;

/**
 * Codec configuration box bytes with profile and level.
 */
public abstract class QTCodecDataBase implements IQTCodecData
{
	/**
	 * The byte array is held as given. Profile and level stay 0 until set.
	 */
	private byte[] codecSpecificBytes = null;
	private int profile = 0;
	private int level = 0;

	public byte[] getCodecSpecificBytes()
	{
		return codecSpecificBytes;
	}

	public void setCodecSpecificBytes(byte[] codecSpecificBytes)
	{
		this.codecSpecificBytes = codecSpecificBytes;
	}

	public int getProfile()
	{
		return profile;
	}

	public void setProfile(int profile)
	{
		this.profile = profile;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}
}
