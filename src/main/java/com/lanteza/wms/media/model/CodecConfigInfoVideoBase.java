package com.lanteza.wms.media.model;

/**
 * Base of the parsed video codec configs (H.264, H.265, MPEG-2, MPEG-4).
 */
public abstract class CodecConfigInfoVideoBase implements ICodecConfigInfoVideo
{
	/**
	 * The default for subclasses that do not override it. H265CodecConfigInfo returns its
	 * nalUnitLen, 4 unless changed.
	 */
	public int getNALUnitLen()
	{
		return 0;
	}
}
