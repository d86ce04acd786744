package com.lanteza.wms.transcoder.model;

/**
 * A frame the decoder produced: its slot in the decoder's frame ring, its timecode and frame type.
 */
public class TranscoderDecodedFrame
{
	/**
	 * Both slots start at -1, before any frame is assigned.
	 */
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
	public long timecode = 0;
	public long frameType = 0;
}
