// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.security;

/** An authenticated user. */
public class User
{
	private String identifier;

	public User()
	{
	}

	public User(String identifier)
	{
		this.identifier = identifier;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public String getName()
	{
		return identifier;
	}

	@Override
	public String toString()
	{
		return identifier;
	}
}
