package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

/**
 * Registered with the vhost idle workers for an RTP session that has no RTSP connection of its own.
 */
public class RTPIdleHandler implements IIdleNotify
{
	/**
	 * Set only in the constructor.
	 */
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void onIdle(long currentTime)
	{
		// currentTime is not used; each idle tick touches the session and then runs its idle work.
		RTPSession session = rtpSession;
		if (session != null)
		{
			session.touch();
			session.doIdle();
		}
	}
}
