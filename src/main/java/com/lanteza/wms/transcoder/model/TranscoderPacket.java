package com.lanteza.wms.transcoder.model;

/**
 * An encoded packet that the native encoder fills (read and written by field name).
 */
public class TranscoderPacket
{
	/**
	 * All fields stay null or zero until the native side fills them by name.
	 */
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public long frameType = 0;
}
