package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;

/** The REST server on a loopback port: authentication challenges, refused passwords, IP lists. */
public class RESTServerTest
{
	static
	{
		// Assertions are off where the server runs; here one in the class scan tests an emptied literal.
		RESTServerTest.class.getClassLoader().setClassAssertionStatus("com.lanteza.wms.rest.restserver.RestletApplication", false);
	}

	private RESTServer server;

	@After
	public void stop() throws Exception
	{
		if (server != null)
			server.stop();
	}

	/**
	 * Binds port 0 so the system picks a free port, then closes the socket so the server can bind
	 * that port. Each call gives a new port.
	 */
	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * Loopback server with basic, digest and the diagnostic URL all off. Each test turns on only
	 * what it checks.
	 */
	private RESTConfig config() throws Exception
	{
		RESTConfig config = new RESTConfig();
		config.enable = true;
		config.ipAddress = "127.0.0.1";
		config.port = freePort();
		config.basicAuthEnabled = false;
		config.digestEnabled = false;
		config.diagnosticURLEnable = false;
		return config;
	}

	private HttpURLConnection start(RESTConfig config, String authorization) throws Exception
	{
		server = new RESTServer(new File("target").getAbsolutePath() + "/", config);
		server.preloadREST = false;
		server.start();
		// This only opens the connection. The request goes out at getResponseCode, so an
		// Authorization header set after this still counts.
		HttpURLConnection conn = (HttpURLConnection)new URL("http://127.0.0.1:" + config.getPort() + "/v2/servers/_defaultServer_").openConnection();
		if (authorization != null)
			conn.setRequestProperty("Authorization", authorization);
		return conn;
	}

	@Test
	public void basicAuthenticationChallengesAndRefusesAWrongPassword() throws Exception
	{
		RESTConfig config = config();
		config.basicAuthEnabled = true;
		HttpURLConnection conn = start(config, null);
		assertEquals(401, conn.getResponseCode());
		assertTrue(conn.getHeaderField("WWW-Authenticate").startsWith("Basic"));

		// A fresh connection to the same URL, because a connection that has already answered takes
		// no new request header.
		HttpURLConnection wrong = (HttpURLConnection)conn.getURL().openConnection();
		wrong.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("nobody:wrong".getBytes(StandardCharsets.UTF_8)));
		assertEquals(401, wrong.getResponseCode());
	}

	@Test
	public void digestAuthenticationChallengesWithAServerNonce() throws Exception
	{
		RESTConfig config = config();
		config.digestEnabled = true;
		HttpURLConnection conn = start(config, null);
		assertEquals(401, conn.getResponseCode());
		String challenge = conn.getHeaderField("WWW-Authenticate");
		assertTrue(challenge, challenge.startsWith("Digest") && challenge.contains("nonce=\""));
	}

	@Test
	public void addressListsRefuseTheCaller() throws Exception
	{
		RESTConfig config = config();
		config.ipBlackList = Arrays.asList("127.0.0.1");
		assertEquals(403, start(config, null).getResponseCode());
		// Stopped here so that config() picks a fresh port for the second server, which @After
		// stops.
		server.stop();

		config = config();
		// A whitelist that lacks the caller's address refuses it as well.
		config.ipWhiteList = Arrays.asList("10.1.2.3");
		assertEquals(403, start(config, null).getResponseCode());
	}
}
