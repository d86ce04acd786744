package com.lanteza.wms.stream;

/**
 * A stream whose timecodes can be reset (live publish streams).
 */
public interface IMediaStreamTimecodeControl
{
	/**
	 * Resets the timecodes the stream itself keeps; the caller passes no values.
	 */
	public void resetTimecodes();
}
