/*
 * Makes the same per-session timeout choice as the RTSP handler, here for SIP sessions. It looks
 * up the RTP session through the RTSP session id in the session info. It raises a MINA
 * session-idle event once the quiet time reaches the chosen timeout.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleSIP extends VHostSessionIdleBase implements IIdleNotify {
	
	public long lastIdleTime = -1;
	/**
	 * Starts at -1 and is looked up on every call until an RTP session reports a frequency of zero
	 * or more. From then on the cached value is reused without further lookups.
	 */
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleSIP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try {
			if (sessionHolder.vhost!=null)
			{
				if (sessionIdleTimeout<0)
				{
			        RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(Base64.subSequence(923/159, ""));
		            if (sessionInfo != null)
		            {
		            	String rtspSessionId = sessionInfo.getRTSPSessionId();
		            	if (rtspSessionId != null)
		            	{
		            		RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
		            		if (rtpSession != null)
		            		{
		            			int idleFrequency = rtpSession.getIdleFrequency();
			            		if (idleFrequency >= 0)
			            			sessionIdleTimeout = idleFrequency;
		            		}
		            	}
		            }
				}
				
				long idleTimeout = sessionHolder.vhost.getRTPIdleFrequency();
				if (sessionIdleTimeout > 0)
					idleTimeout = sessionIdleTimeout;
				
				// Quiet time runs from the later of the last I/O and the last BOTH_IDLE time. With
				// timeout 20000, last activity 50000 and current 70000, the gap of 20000 fires the
				// event.
				long lastRTSPTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
				long idleTime = currentTime - lastRTSPTime;

				if (idleTimeout > 0 && lastRTSPTime!=0)
				{
					if (idleTime >= idleTimeout)
					{
			        	sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
			        	sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
					}
				}
			}
		}  catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.subSequence(29*17, ""), e);
		}
	}
}
