package com.lanteza.wms.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Application;
import org.restlet.Component;
import org.restlet.Restlet;
import org.restlet.data.Protocol;
import org.restlet.routing.Router;

/** A config resource served at its restLocation answers in the media type the client accepts. */
public class RESTInfoResourceTest
{
	private static Component component;
	private static int port;

	@BeforeClass
	public static void start() throws Exception
	{
		component = new Component();
		// Port 0 lets the system pick a free port. The real port is read after start.
		org.restlet.Server server = component.getServers().add(Protocol.HTTP, 0);
		// Listening on loopback only.
		server.setAddress("127.0.0.1");
		component.getDefaultHost().attach("", new Application()
		{
			@Override
			public Restlet createInboundRoot()
			{
				Router router = new Router(getContext());
				// The route comes from the config's own annotation, so the test follows its
				// restLocation.
				router.attach(RESTInfoConfig.class.getAnnotation(WMSConfig.class).restLocation(), RESTInfoConfig.class);
				return router;
			}
		});
		component.start();
		// The actual port is known only once the component has started.
		port = server.getActualPort();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		component.stop();
	}

	private static HttpURLConnection get(String path, String accept) throws Exception
	{
		// The Accept header picks the representation. With null, none is sent.
		HttpURLConnection conn = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
		if (accept != null)
			conn.setRequestProperty("Accept", accept);
		return conn;
	}

	private static String body(HttpURLConnection conn) throws Exception
	{
		try (InputStream in = conn.getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void answersInTheMediaTypeTheClientAccepts() throws Exception
	{
		HttpURLConnection json = get("/restinfo", "application/json");
		assertEquals(200, json.getResponseCode());
		// startsWith, since a charset parameter may follow the media type.
		assertTrue(json.getContentType().startsWith("application/json"));
		assertTrue(body(json).contains("\"apiVersion\""));

		HttpURLConnection xml = get("/restinfo", "application/xml");
		assertEquals(200, xml.getResponseCode());
		// The XML element name differs from the JSON key for the same field.
		assertTrue(body(xml).contains("<APIVersion>"));
	}
}
