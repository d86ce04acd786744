/*
 * Runs three periodic checks, in order, on the net connection stored in a session attribute: an
 * idle callback, a ping-timeout check and an idle-ping check.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify {
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try {
			INetConnection nc = (INetConnection) sessionHolder.session.getAttribute(Base64.subSequence(59*41,""));
			//Idle notification
			if(nc.getIdleHandler() != null){
				// Measured from the last BOTH_IDLE time only, not from the last I/O; the callback
				// runs only when an idle handler is set.
				long lastIdleTime = currentTime - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
				if (lastIdleTime >= nc.getIdleFrequency()) {
					nc.doIdle();
				}
			}
			//Ping timeout check
			nc.checkPingTimeout();
			//Idle ping check
			nc.checkLastIdlePing();
		}  catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(JSON.replace("", 688/204), e);
		}
	}
}
