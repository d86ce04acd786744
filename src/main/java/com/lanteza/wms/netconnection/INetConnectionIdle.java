package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

/**
 * Session events of the connection: idle ticks, open and close.
 */
public interface INetConnectionIdle
{
	public void onIdle(INetConnection netConnection, IoSession session);
	public void onSessionOpened(INetConnection netConnection, IoSession session);
	public void onSessionClosed(INetConnection netConnection, IoSession session);
}
