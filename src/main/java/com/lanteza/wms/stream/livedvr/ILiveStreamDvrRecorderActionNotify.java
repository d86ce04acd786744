package com.lanteza.wms.stream.livedvr;

/**
 * Told when a live DVR recorder is created, initialised and destroyed.
 */
public interface ILiveStreamDvrRecorderActionNotify
{
	/**
	 * Create and init carry the stream name; destroy gives only the recorder.
	 */
	public void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder recorder, String streamName);
	public void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder recorder, String streamName);
	public void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder recorder);
}
