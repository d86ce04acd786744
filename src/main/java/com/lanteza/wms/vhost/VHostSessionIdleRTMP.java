/*
 * Calls the RTMP client's doIdle once the session has been quiet for the client's idle frequency,
 * instead of firing a MINA idle event. Quiet time runs from the later of the last I/O and the last
 * BOTH_IDLE time. A zero frequency or a zero activity time skips the check.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify {
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try {
			long idleFrequency = sessionHolder.client.getIdleFrequency();
			long lastRTMPTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			long idleTime = currentTime - lastRTMPTime;
			
	        if (idleFrequency > 0 && lastRTMPTime!=0)
	        {
	    		if (idleTime >= idleFrequency)
	    		{
	        		sessionHolder.client.doIdle();
	    		}
	        }

		}  catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.subSequence(7*39, ""), e);
		}
	}
}
