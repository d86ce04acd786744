// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.ext.simple;

import org.restlet.Server;

/** Registers a server connector kind with the engine; the connector itself is org.restlet.Server. */
public class HttpsServerHelper
{
	private final Server server;

	public HttpsServerHelper(Server server)
	{
		this.server = server;
	}

	public Server getHelped()
	{
		return server;
	}
}
