package com.lanteza.wms.mediareader.h264.atom;

/**
 * The esds box of an MPEG-4 audio/video sample description: decoder config and decoder specific info.
 */
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	/**
	 * This returns the held array itself, not a copy.
	 */
	public byte[] getSpecData()
	{
		return specData;
	}
}
