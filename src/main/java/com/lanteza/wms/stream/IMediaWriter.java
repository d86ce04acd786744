package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;
import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	/**
	 * Each kind (audio, video, data) comes as a packet list with its own timecode list; isFirst
	 * and isLast flag the first and last batch.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecode, List videoTimecode, List dataTimecode, List otherPackets, boolean isFirst, boolean isLast);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public void putMetaData(String key, AMFData amfMetaData);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public long getDuration();
	public boolean isRecordData();
	public void setRecordData(boolean recordData);
}

