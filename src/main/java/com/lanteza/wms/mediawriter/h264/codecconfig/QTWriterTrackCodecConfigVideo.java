package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

/**
 * A visual sample entry: width, height, 72 dpi resolution, one frame per sample, depth 24.
 */
public class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig
{
	public static final int BODYSIZE = 70;

	private int videoWidth = 0;
	private int videoHeight = 0;

	public boolean isPreFormatted()
	{
		return false;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getSize()
	{
		return BODYSIZE;
	}

	public byte[] getBytes()
	{
		byte[] b = new byte[BODYSIZE];
		// Offsets are within the body; parse reads width and height back at ENTRYHEADERSIZE plus
		// 16 and 18.
		BufferUtils.intToByteArray(videoWidth, b, 16, 2);
		BufferUtils.intToByteArray(videoHeight, b, 18, 2);
		BufferUtils.intToByteArray(0x00480000, b, 20, 4); // 72 dpi
		BufferUtils.intToByteArray(0x00480000, b, 24, 4);
		BufferUtils.intToByteArray(1, b, 32, 2); // frame count
		BufferUtils.intToByteArray(0x18, b, 66, 2); // depth
		BufferUtils.intToByteArray(0xffff, b, 68, 2); // pre_defined -1
		return b;
	}

	public int parse(byte[] cBuffer)
	{
		int offset = ENTRYHEADERSIZE;
		// Only width and height are read back. Returns 0 when the entry is too short, and getBytes
		// rebuilds the other fields.
		if (cBuffer.length < offset + BODYSIZE)
			return 0;
		videoWidth = BufferUtils.byteArrayToInt(cBuffer, offset + 16, 2);
		videoHeight = BufferUtils.byteArrayToInt(cBuffer, offset + 18, 2);
		return offset + BODYSIZE;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof QTWriterTrackCodecConfigVideo))
			return false;
		QTWriterTrackCodecConfigVideo other = (QTWriterTrackCodecConfigVideo)obj;
		return videoWidth == other.videoWidth && videoHeight == other.videoHeight;
	}

	@Override
	public int hashCode()
	{
		// The hash is built only from the fields equals compares.
		return videoWidth * 31 + videoHeight;
	}
}
