package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.module.ModulePushPublish;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * Hands the RTSP DESCRIBE of a session to the push publish module (which sets up the RTP
 * destinations of pushed streams); the other RTSP actions need nothing.
 */
public class PushPublishRTSPActionNotify implements IRTSPActionNotify
{
	/**
	 * Set only in the constructor; onDescribe needs it to be non-null.
	 */
	private ModulePushPublish module = null;

	public PushPublishRTSPActionNotify(ModulePushPublish module)
	{
		this.module = module;
	}

	/**
	 * Only DESCRIBE reaches the module, which gets the same session, request and responses
	 * objects.
	 */
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		module.onRTPDescribe(rtpSession, rtspRequest, rtspResponses);
	}

	/**
	 * The remaining actions are empty because the interface requires them and nothing here reacts
	 * to them.
	 */
	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onSetup(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onPlay(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onRecord(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onPause(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onOptions(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}
}
