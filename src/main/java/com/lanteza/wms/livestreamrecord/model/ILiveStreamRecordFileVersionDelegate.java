package com.lanteza.wms.livestreamrecord.model;

public interface ILiveStreamRecordFileVersionDelegate
{
	/**
	 * Returns the path of the next file for this recorder.
	 */
	public String getFilename(ILiveStreamRecord liveStreamRecorder);
}

