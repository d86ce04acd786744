package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * One segment: start and stop timecodes in milliseconds and its 0-based position in its list.
 */
public interface IHTTPStreamerCupertinoIndexItem
{
	CupertinoEncInfo getEncInfo();
	void setEncInfo(CupertinoEncInfo encInfo);
	long getStartTimecode();
	void setStartTimecode(long startTimecode);
	long getStopTimecode();
	void setStopTimecode(long stopTimecode);
	int getIndex();
	void setIndex(int index);
}
