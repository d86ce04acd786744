package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Told when a push publish session of a stream is created or destroyed.
 */
public interface IPushPublishSessionNotify
{
	public void onPushPublishSessionCreate(String srcStreamName, IMediaStream stream, IPushPublishSession session);
	public void onPushPublishSessionDestroy(String srcStreamName, IMediaStream stream, IPushPublishSession session);
}
