package com.lanteza.wms.livestreamrecord.model;

/**
 * Told when a recorder starts and ends a segment (a file) of its recording.
 */
public interface ILiveStreamRecordNotify
{
	/**
	 * The base class calls this on a copy of the listener list, so a listener may add or remove
	 * listeners from inside the call.
	 */
	public void onSegmentStart(ILiveStreamRecord liveStreamRecord);
	public void onSegmentEnd(ILiveStreamRecord liveStreamRecord);
}
