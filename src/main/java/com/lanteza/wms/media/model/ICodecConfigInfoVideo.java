package com.lanteza.wms.media.model;

/**
 * Frame and display size, frame rate, profile and level read from a video codec config.
 */
public interface ICodecConfigInfoVideo
{
	public int getFrameWidth();
	public int getFrameHeight();
	public int getDisplayWidth();
	public int getDisplayHeight();
	public double getFrameRate();
	public int getProfile();
	public int getLevel();
	/**
	 * The same codec id that CodecConfigInfoUtils dispatches on, e.g. 12 for H.265.
	 */
	public int getCodec();
	public int getNALUnitLen();
}
