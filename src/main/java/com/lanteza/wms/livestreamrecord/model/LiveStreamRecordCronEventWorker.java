package com.lanteza.wms.livestreamrecord.model;

/**
 * Run on the thread pool when a scheduled (cron) segment ends: the recorder starts a new file
 * with its next write.
 */
public class LiveStreamRecordCronEventWorker implements Runnable
{
	private ILiveStreamRecord recorder = null;

	public LiveStreamRecordCronEventWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	public void run()
	{
		// Only sets the split flag. It runs on the vhost thread pool rather than on the thread
		// that raised the cron event.
		recorder.splitRecordingNow();
	}
}
