package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * Position and start and stop timecodes of one index entry.
 */
public interface IHTTPStreamerSanJoseIndexItem
{
	int getIndex();
	void setIndex(int index);
	long getStartTimecode();
	void setStartTimecode(long startTimecode);
	long getStopTimecode();
	void setStopTimecode(long stopTimecode);
}
