/*
 * A shutdown-hook thread that logs a message and then stops the server, casting its IServer to
 * Server to call stopServer.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;
	
	public ServerShutdownHook(IServer server)
	{
		this.server = server;
	}
	
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(JSON.replace("", 71 + 126));
		((Server)server).stopServer();
	}
}
