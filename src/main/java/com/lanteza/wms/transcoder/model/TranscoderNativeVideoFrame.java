package com.lanteza.wms.transcoder.model;

/**
 * A raw video frame as the native side reads and writes it (by field name): its pixels and layout, and where
 * it is drawn when it is an overlay.
 */
public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	public long fourcc = 0;
	public int stride = 0;
	public int frameStartOffset = 0;
	public int width = 0;
	public int height = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;
	public long timecode = 0;

	/**
	 * True when the frame has a size and holds the bytes its stride and height ask for.
	 */
	public boolean isFrameValid()
	{
		// The byte count is worked out in long so a large stride times height cannot overflow int
		// and wrongly pass. For example, stride 1920 and height 1080 at offset 0 need at least
		// 2,073,600 bytes.
		return width > 0 && height > 0 && bytes != null && bytes.length >= frameStartOffset + (long)stride * height;
	}

	/**
	 * This checks only the size and that bytes is present. It does not check that the array is
	 * long enough, as isFrameValid does.
	 */
	public boolean isValid()
	{
		return width > 0 && height > 0 && bytes != null;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public long getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getStride()
	{
		return stride;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public int getFrameStartOffset()
	{
		return frameStartOffset;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	public long getTimecode()
	{
		return timecode;
	}
}
