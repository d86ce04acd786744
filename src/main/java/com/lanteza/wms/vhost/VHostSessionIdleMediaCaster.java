/*
 * Raises a MINA session-idle event for a media-caster session once it has been quiet for the
 * caster's own idle timeout. The caster comes from a session attribute. Quiet time runs from the
 * later of the last I/O and the last BOTH_IDLE time, and a zero timeout or a zero activity time
 * skips the check.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify {
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try {
			IMediaCaster mediaCaster = (IMediaCaster) sessionHolder.session.getAttribute(JSON.replace("", 82+78));
			// A missing caster attribute makes this call throw, and the catch below logs it.
			long idleTimeout = mediaCaster.getIdleTimeout();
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
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(JSON.replace("", 37*55), e);
		}
	}
}
