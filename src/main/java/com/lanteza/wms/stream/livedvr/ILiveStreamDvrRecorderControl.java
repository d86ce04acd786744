package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a stream is recorded by the DVR recorder of the given name.
 */
public interface ILiveStreamDvrRecorderControl
{
	/**
	 * Decided per pair of recorder name and stream, so one stream can be recorded by some
	 * recorders and not others.
	 */
	public boolean shouldDvrRecord(String recorderName, IMediaStream stream);
}
