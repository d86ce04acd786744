// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet;

import org.restlet.data.Protocol;

/** A client connector (the HTTP calls are made by ClientResource). */
public class Client extends Restlet
{
	private final Protocol protocol;

	public Client(Protocol protocol)
	{
		this.protocol = protocol;
	}

	public Protocol getProtocol()
	{
		return protocol;
	}
}
