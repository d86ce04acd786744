package com.lanteza.wms.server;

/**
 * Server calls listeners in registration order: create and init on start, shutdown start and
 * complete on stop.
 */
public interface IServerNotify
{
	public void onServerCreate(IServer server);

	public void onServerInit(IServer server);

	public void onServerShutdownStart(IServer server);

	public void onServerShutdownComplete(IServer server);
}
