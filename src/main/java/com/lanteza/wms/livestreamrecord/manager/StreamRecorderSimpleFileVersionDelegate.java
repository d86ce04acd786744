package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordSimpleFileVersionDelegate;

/**
 * Keeps a stream recorder's file name and moves the old file aside (numbered versions), as
 * LiveStreamRecordSimpleFileVersionDelegate does for an IStreamRecorder.
 */
@SuppressWarnings("deprecation")
public class StreamRecorderSimpleFileVersionDelegate extends LiveStreamRecordSimpleFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	/**
	 * Only the base file path is used; stream name, start time and segment number play no part.
	 */
	public String getFilename(IStreamRecorder recorder)
	{
		return createFileName(recorder.getBaseFilePath());
	}
}
