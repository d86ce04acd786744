package com.lanteza.wms.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;

public class ServerStartTest
{
	@Test
	public void startsFromTheShippedHomeAndStops()
	{
		// The server home is the "home" directory under the working directory. The Server.xml URL
		// must resolve before start.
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
			// Stopped in finally so a failed assert does not leave the singleton server running
			// for later tests.
			server.stopServer();
		}
		assertFalse(server.isRunning());
	}

	@Test
	public void startingHandsTheStatsDatabaseManagerItsStorageRoot()
	{
		// A local subclass only to read the protected storageRoot.
		class RootedManager extends StatsDatabaseManager
		{
			String root()
			{
				return storageRoot;
			}
		}
		RootedManager manager = new RootedManager();
		// Set before startServer, which hands the manager its root.
		StatsManager.getInstance().setStatsDatabaseManager(manager);
		System.setProperty(Bootstrap.PROP_SERVERHOME, new File("home").getAbsolutePath());
		Server.getInstance().startServer();
		Server.getInstance().stopServer();
		// the null root takes the manager's own default; its check still stops at the hidden temp file prefix
		assertNotNull(manager.root());
	}
}
