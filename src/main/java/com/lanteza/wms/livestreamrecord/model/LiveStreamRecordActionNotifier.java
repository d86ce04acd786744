package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

/**
 * Listens to the recorded stream: a (re)publish reopens the recorder's file, an unpublish
 * closes it.
 */
public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	private LiveStreamRecorderBase recorder = null;

	public LiveStreamRecordActionNotifier(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	/**
	 * The stream and name are not passed on; the recorder works with the stream it already holds.
	 */
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onPublish();
	}

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onUnPublish();
	}

	/**
	 * Play, pause, seek and stop events do not affect recording.
	 */
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	{
	}

	public void onPause(IMediaStream stream, boolean isPause, double location)
	{
	}

	public void onSeek(IMediaStream stream, double location)
	{
	}

	public void onStop(IMediaStream stream)
	{
	}
}
