package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Told about the life of a stream recorder of the recorder manager.
 */
public interface IStreamRecorderActionNotify
{
	public void onCreateRecorder(IStreamRecorder recorder);
	public void onStartRecorder(IStreamRecorder recorder);
	public void onStopRecorder(IStreamRecorder recorder);
	public void onSplitRecorder(IStreamRecorder recorder);
	/**
	 * newStream is the stream now published under the recorder's name; it replaces the one that
	 * was recorded.
	 */
	public void onSwitchRecorder(IStreamRecorder recorder, IMediaStream newStream);
	public void onSegmentStart(IStreamRecorder recorder);
	public void onSegmentEnd(IStreamRecorder recorder);
}
