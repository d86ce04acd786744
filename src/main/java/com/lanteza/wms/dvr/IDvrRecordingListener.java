package com.lanteza.wms.dvr;

/** Told by the stream manager when a store's recording starts, pauses, resumes, stops, resets or its time jumps. */
public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore store);
	public void recordingPaused(IDvrStreamStore store);
	public void recordingResumed(IDvrStreamStore store);
	public void recordingStopped(IDvrStreamStore store);
	public void recordingReset(IDvrStreamStore store);
	/**
	 * Gets the time before and after the jump, and the time map record tied to it.
	 */
	public void timeReset(IDvrStreamStore store, long previousTime, long currentTime, TimeMapRecord timeMap);
}
