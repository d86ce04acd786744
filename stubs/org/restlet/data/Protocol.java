// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.data;

/** A connector protocol. */
public final class Protocol
{
	public static final Protocol HTTP = new Protocol("http", 80);
	public static final Protocol HTTPS = new Protocol("https", 443);

	private final String schemeName;
	private final int defaultPort;

	private Protocol(String schemeName, int defaultPort)
	{
		this.schemeName = schemeName;
		this.defaultPort = defaultPort;
	}

	public String getSchemeName()
	{
		return schemeName;
	}

	public int getDefaultPort()
	{
		return defaultPort;
	}

	@Override
	public String toString()
	{
		return schemeName.toUpperCase();
	}
}
