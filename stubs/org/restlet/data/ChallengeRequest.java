// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.data;

import java.util.Map;

/** A challenge sent by a server (WWW-Authenticate header). */
public class ChallengeRequest extends ChallengeMessage
{
	public ChallengeRequest(ChallengeScheme scheme, String realm)
	{
		super(scheme);
		this.realm = realm;
	}

	/** parses a WWW-Authenticate header value; null for unknown schemes */
	public static ChallengeRequest parse(String header)
	{
		if (header == null)
			return null;
		String h = header.trim();
		int sp = h.indexOf(' ');
		String schemeName = sp < 0 ? h : h.substring(0, sp);
		ChallengeScheme scheme = ChallengeScheme.valueOfTechnicalName(schemeName);
		if (scheme == null)
			return null;
		Map<String, String> params = parseParameters(sp < 0 ? "" : h.substring(sp + 1));
		ChallengeRequest request = new ChallengeRequest(scheme, params.get("realm"));
		request.serverNonce = params.get("nonce");
		request.opaque = params.get("opaque");
		request.quality = params.get("qop");
		request.algorithm = params.get("algorithm");
		return request;
	}

	public String getQuality()
	{
		return quality;
	}

	public void setQuality(String quality)
	{
		this.quality = quality;
	}

	/** the WWW-Authenticate header value */
	public String format()
	{
		StringBuilder sb = new StringBuilder(scheme.getTechnicalName());
		sb.append(" realm=\"").append(realm == null ? "" : realm).append('"');
		if (scheme == ChallengeScheme.HTTP_DIGEST)
		{
			sb.append(", qop=\"auth\"");
			if (serverNonce != null)
				sb.append(", nonce=\"").append(serverNonce).append('"');
			if (opaque != null)
				sb.append(", opaque=\"").append(opaque).append('"');
			sb.append(", algorithm=MD5");
		}
		return sb.toString();
	}
}
