package com.lanteza.wms.media.mp3.model.idtags;

/**
 * The frames of an ID3v2 tag and the bytes the tag took.
 */
public class ID3DeserializeFramesResult
{
	/**
	 * Stays null unless the tag's frames were read. len is then the byte count the tag took.
	 */
	public ID3Frames frames = null;
	public int len = 0;
}
