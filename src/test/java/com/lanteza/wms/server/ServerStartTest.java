package com.lanteza.wms.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.lanteza.wms.bootstrap.Bootstrap;

public class ServerStartTest
{
	@Test
	public void startsFromTheShippedHomeAndStops()
	{
		System.setProperty(Bootstrap.PROP_SERVERHOME, new File("home").getAbsolutePath());
		assertNotNull(Bootstrap.getServerXMLURL());
		Server server = Server.getInstance();
		server.startServer();
		try
		{
			assertTrue(server.isRunning());
			assertNotNull(server.getHandlerThreadPool());
			assertNotNull(server.getTransportThreadPool());
		}
		finally
		{
			server.stopServer();
		}
		assertFalse(server.isRunning());
	}
}
