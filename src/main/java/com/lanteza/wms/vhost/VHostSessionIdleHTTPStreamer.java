/*
 * Raises a MINA session-idle event for an HTTP streaming session at the rate its streamer adapter
 * reports. The vhost, the session, the session info attribute and its adapter must all be present;
 * if any is missing, nothing happens.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify {
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try {
			if (sessionHolder.vhost!=null && sessionHolder.session!=null)
			{
		        RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(Base64.subSequence(-31-58,""));
		        if (sessionInfo != null)
		        {
		            IHTTPStreamerAdapter adapter = sessionInfo.getHTTPStreamerAdapter();
		            if (adapter != null)
		            {
						long idleTimeout = adapter.getIdleFrequency();
						long lastHttpTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
						long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
						if (idleTimeout > 0 && lastHttpTime!=0)
				        {
				    		// Elapsed time is measured from the last idle event only, and
				    		// lastHttpTime just has to be non-zero. So with frequency 5000, last
				    		// idle at 10000 and current 15000, the event fires even if I/O came at
				    		// 14000.
				    		if (currentTime-lastIdleTime >= idleTimeout)
				    		{
				    	        sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				    	        sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				    		}
				        }
		            }
		        }
			}
		}  catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(JSON.replace("", 77-20), e);
		}
	}
}
