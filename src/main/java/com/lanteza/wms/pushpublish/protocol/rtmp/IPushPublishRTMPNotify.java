package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

import java.io.OutputStream;

/**
 * Told about the connection steps of an RTMP push publish session.
 */
public interface IPushPublishRTMPNotify
{
	/**
	 * Listeners are called on a copy of the publisher's listener list, so a callback may add or
	 * remove listeners. A listener exception reaches the caller of the notify method and skips the
	 * remaining listeners.
	 */
	public void onConnectStart(PushPublishRTMPNetConnectionSession session);
	public void onConnectSuccess(PushPublishRTMPNetConnectionSession session);
	public void onConnectFailure(PushPublishRTMPNetConnectionSession session);
	/**
	 * Fires for the session of every connect attempt, including failed ones, which are then
	 * destroyed.
	 */
	public void onPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession session);
	public void onPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession session);
	public void onSessionOpened(PushPublishRTMPNetConnectionSession session);
	public void onSessionIdle(PushPublishRTMPNetConnectionSession session);
	public void onSessionClosed(PushPublishRTMPNetConnectionSession session);
	public void onValidateSession(PushPublishRTMPNetConnectionSession session);
	public void onValidateSessionResult(PushPublishRTMPNetConnectionSession session, boolean result);
	/**
	 * counts is the numMsgLeft array passed to the publish handler's play; called on every send
	 * pass unless close commands are pending.
	 */
	public void onPublishHandlerPlay(PushPublishRTMPNetConnectionSession session, OutputStream out, long[] counts);
	public void onHandshakeResult(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onConnect(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onStreamCreate(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	/**
	 * The three akamai callbacks fire only when the publisher has an akamai user name set.
	 */
	public void onAkamaiClientLogin(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onAkamaiSetChallenge(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onFCAnnounce(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onFCPublish(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onStreamOnStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onStreamOnPlayStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
}
