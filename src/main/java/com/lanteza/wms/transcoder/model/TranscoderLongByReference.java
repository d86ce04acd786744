package com.lanteza.wms.transcoder.model;

/**
 * A long that the native side writes back (read by field name).
 */
public class TranscoderLongByReference
{
	/**
	 * Stays 0 if the native side writes nothing back.
	 */
	public long value = 0;
}
