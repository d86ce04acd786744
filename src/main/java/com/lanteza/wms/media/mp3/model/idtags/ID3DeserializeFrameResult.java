package com.lanteza.wms.media.mp3.model.idtags;

/**
 * A frame read from ID3v2 bytes and the bytes it took.
 */
public class ID3DeserializeFrameResult
{
	/**
	 * Null when the frame did not fit or its body parser threw.
	 */
	public IID3V2Frame frame = null;
	/**
	 * 0 means nothing was read. Otherwise it is the 10-byte header plus the declared body size.
	 */
	public int len = 0;
}
