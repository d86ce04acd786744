package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

/**
 * What an H.264 SPS (read from an AVCC record) says: profile, level, frame and display size,
 * frame rate and the NAL unit length size of the AVCC.
 */
public class H264CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int profileIDC = 0;
	public int constraintFlags = 0;
	public int levelIDC = 0;
	/**
	 * 1 (4:2:0) stays when the SPS profile carries no chroma_format_idc. The crop units in
	 * decodeSPS depend on it.
	 */
	public int chromaFormatIDC = 1;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	/**
	 * A 1:1 default leaves the display width equal to the frame width.
	 */
	public int sarWidth = 1;
	public int sarHeight = 1;
	public double frameRate = 0;
	/**
	 * Overwritten from the AVCC lengthSizeMinusOne field; 4 only when no record was read.
	 */
	public int nalUnitLen = 4;
	public int numRefFrames = 0;
	public boolean frameMbsOnly = true;

	public H264CodecConfigInfo()
	{
		super();
	}

	@Override
	public int getFrameWidth()
	{
		return width;
	}

	@Override
	public int getFrameHeight()
	{
		return height;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getProfile()
	{
		return profileIDC;
	}

	@Override
	public int getLevel()
	{
		return levelIDC;
	}

	@Override
	public int getCodec()
	{
		// The FLV video codec id of H.264 (AVC).
		return 7;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	public String toString()
	{
		return H264Utils.profileIDCToString(profileIDC) + "/" + H264Utils.levelIDCToString(levelIDC) + " " + width + "x" + height + " [" + displayWidth + "x" + displayHeight + "] " + frameRate;
	}
}
