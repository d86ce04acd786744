package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;

import java.util.Date;

/**
 * An entry of an MPEG-DASH index: its position, time range, creation time and encryption settings.
 */
public interface IHTTPStreamerMPEGDashIndexItem
{
	int getIndex();
	void setIndex(int index);
	long getStartTimecode();
	void setStartTimecode(long startTimecode);
	long getStopTimecode();
	void setStopTimecode(long stopTimecode);
	Date getCreationDate();
	void setCreationDate(Date creationDate);
	CencInfo getEncInfo();
	void setEncInfo(CencInfo encInfo);
}
