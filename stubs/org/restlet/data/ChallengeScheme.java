// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.data;

/** An authentication scheme. */
public final class ChallengeScheme
{
	/**
	 * Only Basic and Digest exist here, whereas Restlet defines more schemes.
	 */
	public static final ChallengeScheme HTTP_BASIC = new ChallengeScheme("HTTP_BASIC", "Basic");
	public static final ChallengeScheme HTTP_DIGEST = new ChallengeScheme("HTTP_DIGEST", "Digest");

	private final String name;
	private final String technicalName;

	private ChallengeScheme(String name, String technicalName)
	{
		this.name = name;
		this.technicalName = technicalName;
	}

	public String getName()
	{
		return name;
	}

	public String getTechnicalName()
	{
		return technicalName;
	}

	public static ChallengeScheme valueOfTechnicalName(String technicalName)
	{
		if (HTTP_BASIC.technicalName.equalsIgnoreCase(technicalName))
			return HTTP_BASIC;
		if (HTTP_DIGEST.technicalName.equalsIgnoreCase(technicalName))
			return HTTP_DIGEST;
		return null;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
