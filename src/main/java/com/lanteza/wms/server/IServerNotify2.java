package com.lanteza.wms.server;

public interface IServerNotify2 extends IServerNotify
{
	/**
	 * Called after every listener's onServerCreate, before the thread pools and vhosts start.
	 */
	public void onServerConfigLoaded(IServer server);
}
