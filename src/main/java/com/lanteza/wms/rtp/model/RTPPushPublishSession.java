package com.lanteza.wms.rtp.model;

/**
 * What RTPUtils.startRTPPull hands back: the RTP session that sends the stream and its SDP.
 */
public class RTPPushPublishSession
{
	/**
	 * Both stay null until the setters are called.
	 */
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public String getSDPData()
	{
		return sdpData;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
