package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;

/**
 * Names the next file of a stream recorder from its file template (stream name, base name,
 * start time, segment number), versioned when the recorder keeps old files. The naming is the
 * one of LiveStreamRecordFileVersionDelegate, applied to an IStreamRecorder.
 */
@SuppressWarnings("deprecation")
public class StreamRecorderFileVersionDelegate extends LiveStreamRecordFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	/**
	 * All naming inputs are read from the IStreamRecorder at call time: base path, stream name,
	 * start time, segment number and the version flag.
	 */
	public String getFilename(IStreamRecorder recorder)
	{
		return createFileName(recorder.getBaseFilePath(), recorder.getStreamName(), recorder.getStartTime(), recorder.getSegmentNumber(), recorder.isVersionFile());
	}
}
