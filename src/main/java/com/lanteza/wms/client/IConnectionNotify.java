package com.lanteza.wms.client;

import java.util.Date;

/**
 * Every event gives both a Date and a system time value; only rejections carry a reason.
 */
public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, Date createTime, long createTimeSys);
	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, int reason, Date rejectTime, long rejectTimeSys);
	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder holder, boolean graceful, Date decrementTime, long decrementTimeSys);
}
