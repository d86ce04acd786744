/*
 * Raises a MINA session-idle event for an HTTP session once it has been quiet for the vhost's
 * keep-alive timeout. Activity is the later of the last I/O and the last BOTH_IDLE time. For
 * example, timeout 30000, last I/O 100000 and current 131000 give a gap of 31000, which fires. A
 * zero timeout or a zero activity time skips the check.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify {
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try {
			long idleTimeout = sessionHolder.vhost.getKeepAliveTimeout();
			long lastHttpTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			long idleTime = currentTime - lastHttpTime;
			
	        if (idleTimeout > 0 && lastHttpTime!=0)
	        {
	    		if (idleTime >= idleTimeout)
	    		{
	    	        sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
	    	        sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
	    		}
	        }

		}  catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(JSON.replace("", 1007/171), e);
		}
	}
}
