package com.lanteza.wms.stream;

/**
 * Listener for publish, play, pause, seek and stop actions of a single stream
 * (registered through IMediaStream.addClientListener).
 */
public interface IMediaStreamActionNotify
{
	/**
	 * These are the same play values IMediaStream.notifyActionPlay takes.
	 */
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	/**
	 * location arrives as a double, while IMediaStream.notifyActionPause passes a long.
	 */
	public void onPause(IMediaStream stream, boolean isPause, double location);
	public void onSeek(IMediaStream stream, double location);
	public void onStop(IMediaStream stream);
}
