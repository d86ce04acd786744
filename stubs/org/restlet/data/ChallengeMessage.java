// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.data;

import java.util.LinkedHashMap;
import java.util.Map;

/** Common part of a challenge request (WWW-Authenticate) and response (Authorization). */
public abstract class ChallengeMessage
{
	protected ChallengeScheme scheme;
	protected String realm;
	protected String serverNonce;
	protected String opaque;
	protected String quality;
	protected String algorithm;

	protected ChallengeMessage(ChallengeScheme scheme)
	{
		this.scheme = scheme;
	}

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setRealm(String realm)
	{
		this.realm = realm;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getOpaque()
	{
		return opaque;
	}

	public void setOpaque(String opaque)
	{
		this.opaque = opaque;
	}

	/** parses the name=value / name="value" list after the scheme name of a header */
	public static Map<String, String> parseParameters(String s)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		int i = 0;
		int n = s.length();
		while (i < n)
		{
			while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i))))
				i++;
			int eq = s.indexOf('=', i);
			if (eq < 0)
				break;
			String name = s.substring(i, eq).trim().toLowerCase();
			i = eq + 1;
			String value;
			if (i < n && s.charAt(i) == '"')
			{
				StringBuilder sb = new StringBuilder();
				i++;
				while (i < n && s.charAt(i) != '"')
				{
					if (s.charAt(i) == '\\' && i + 1 < n)
						i++;
					sb.append(s.charAt(i++));
				}
				i++;
				value = sb.toString();
			}
			else
			{
				int comma = s.indexOf(',', i);
				if (comma < 0)
					comma = n;
				value = s.substring(i, comma).trim();
				i = comma;
			}
			map.put(name, value);
		}
		return map;
	}
}
