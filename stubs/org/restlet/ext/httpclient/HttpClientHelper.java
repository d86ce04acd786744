// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.ext.httpclient;

import org.restlet.Client;

/** Registers the HTTP client kind with the engine; the calls are made by ClientResource. */
public class HttpClientHelper
{
	private final Client client;

	public HttpClientHelper(Client client)
	{
		this.client = client;
	}

	public Client getHelped()
	{
		return client;
	}
}
