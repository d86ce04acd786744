package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

// told of each log line written with event fields
public interface ILogNotify
{
	/**
	 * WMSLogger passes the event's status as feature and its comment as extendedLogStr. The call
	 * comes before the line is written.
	 */
	public void onLog(Level level, String logStr, IMediaStream stream, String category, String event, int feature, String extendedLogStr);
}
