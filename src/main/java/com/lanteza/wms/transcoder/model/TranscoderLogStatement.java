package com.lanteza.wms.transcoder.model;

/**
 * A log line from the native side: its context, level and text (read by field name).
 */
public class TranscoderLogStatement
{
	/**
	 * contextType starts at -1 and contextIndex at 0 until the native side fills them.
	 */
	public int contextType = -1;
	public int contextIndex = 0;
	public int level = 0;
	public String statement = null;
}
