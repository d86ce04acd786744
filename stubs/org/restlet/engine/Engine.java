// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The registry of connector helpers and converters. */
public class Engine
{
	public static final String DESCRIPTOR_HEADERS = "org.restlet.http.headers";

	private static final Engine instance = new Engine();

	/**
	 * These start empty; the real Engine registers discovered helpers.
	 */
	private final List<Object> registeredServers = new CopyOnWriteArrayList<Object>();
	private final List<Object> registeredClients = new CopyOnWriteArrayList<Object>();
	private final List<Object> registeredConverters = new CopyOnWriteArrayList<Object>();

	public static Engine getInstance()
	{
		return instance;
	}

	public List getRegisteredServers()
	{
		return registeredServers;
	}

	public List getRegisteredClients()
	{
		return registeredClients;
	}

	public List getRegisteredConverters()
	{
		return registeredConverters;
	}
}
