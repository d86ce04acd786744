package com.lanteza.wms.standalone.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

import com.lanteza.wms.rest.restserver.RESTConfig;

/** The licence update server on a loopback port asks for digest credentials before its resources. */
public class RESTLicenseUpdateServerTest
{
	/**
	 * Binding port 0 lets the system pick a free port; the socket closes with its try block so the
	 * server can bind that port.
	 */
	@Test
	public void challengesForDigestCredentials() throws Exception
	{
		final int freePort;
		try (ServerSocket socket = new ServerSocket(0))
		{
			freePort = socket.getLocalPort();
		}
		RESTConfig config = new RESTConfig()
		{
			{
				enable = true;
				ipAddress = "127.0.0.1";
				port = freePort;
				digestEnabled = true;
			}
		};
		RESTLicenseUpdateServer server = new RESTLicenseUpdateServer(new File("target").getAbsolutePath() + "/", config);
		server.start();
		try
		{
			HttpURLConnection conn = (HttpURLConnection)new URL("http://127.0.0.1:" + freePort + "/v2/servers/_defaultServer_/licenses").openConnection();
			// No credentials are sent, so the server answers 401 with a Digest challenge instead
			// of the resource.
			assertEquals(401, conn.getResponseCode());
			assertTrue(conn.getHeaderField("WWW-Authenticate").startsWith("Digest"));
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}
}
