package com.lanteza.wms.rtp.model;

/**
 * Called when an RTP session is created or destroyed.
 */
public interface IRTPSessionNotify
{
	public void onRTPSessionCreate(RTPSession rtpSession);

	public void onRTPSessionDestroy(RTPSession rtpSession);
}
