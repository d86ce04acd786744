package com.lanteza.wms.pushpublish.protocol.rtmp;

import java.io.OutputStream;

/**
 * Told about the connection steps of an RTMP push publish session.
 */
public interface IPushPublishRTMPNotify
{
	public void onConnectStart(PushPublishRTMPNetConnectionSession session);
	public void onConnectSuccess(PushPublishRTMPNetConnectionSession session);
	public void onConnectFailure(PushPublishRTMPNetConnectionSession session);
	public void onPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession session);
	public void onPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession session);
	public void onSessionOpened(PushPublishRTMPNetConnectionSession session);
	public void onSessionIdle(PushPublishRTMPNetConnectionSession session);
	public void onSessionClosed(PushPublishRTMPNetConnectionSession session);
	public void onValidateSession(PushPublishRTMPNetConnectionSession session);
	public void onValidateSessionResult(PushPublishRTMPNetConnectionSession session, boolean result);
	public void onPublishHandlerPlay(PushPublishRTMPNetConnectionSession session, OutputStream out, long[] counts);
}
