package com.lanteza.wms.transcoder.model;

import java.util.Arrays;

/**
 * The output frame an encoder asks of the scaler: size, fit mode, crop and source rectangle, pixel format,
 * scale mode and the multiple the size is rounded to. Encoders asking the same share one scaled frame.
 */
public class TranscoderVideoFrameSize
{
	private int width = 0;
	private int height = 0;
	private int fitMode = TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX;
	private int[] crop = null;
	private int[] srcRect = null;
	private int fourcc = 0;
	private long scaleMode = 0;
	private int round = 1;

	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, long scaleMode, int round)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.crop = crop;
		this.srcRect = srcRect;
		this.fourcc = fourcc;
		this.scaleMode = scaleMode;
		// A round below 1 becomes 1. This keeps the divisions in calculateActualSize from dividing
		// by zero, and round 1 leaves sizes unchanged.
		this.round = round < 1 ? 1 : round;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	/**
	 * The arrays are returned as held. Changing them changes the equality and hash of a size
	 * already used as a key.
	 */
	public int[] getCrop()
	{
		return crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public long getScaleMode()
	{
		return scaleMode;
	}

	public int getRound()
	{
		return round;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof TranscoderVideoFrameSize))
			return false;
		TranscoderVideoFrameSize other = (TranscoderVideoFrameSize)obj;
		return width == other.width && height == other.height && fitMode == other.fitMode && fourcc == other.fourcc && scaleMode == other.scaleMode
			&& round == other.round && Arrays.equals(crop, other.crop) && Arrays.equals(srcRect, other.srcRect);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same fields that equals compares, with arrays by content, so equal sizes
		// share a hash and encoders can share one scaled frame.
		return Arrays.hashCode(new long[] { width, height, fitMode, fourcc, scaleMode, round, Arrays.hashCode(crop), Arrays.hashCode(srcRect) });
	}

	@Override
	public String toString()
	{
		return width + "x" + height + " fitMode:" + fitMode + " fourcc:" + fourcc + " scaleMode:" + scaleMode + " round:" + round;
	}
}
