// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.ext.crypto;

import java.security.SecureRandom;

import org.restlet.Context;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.Verifier;

/**
 * HTTP digest authentication: the challenge carries a server nonce made of a time stamp signed
 * with the server key; a nonce older than maxServerNonceAge is stale.
 */
public class DigestAuthenticator extends ChallengeAuthenticator
{
	private final String serverKey;
	private long maxServerNonceAge = 5 * 60 * 1000L;
	private final String opaque;

	public DigestAuthenticator(Context context, String realm, String serverKey)
	{
		super(context, ChallengeScheme.HTTP_DIGEST, realm);
		this.serverKey = serverKey == null ? "" : serverKey;
		byte[] bytes = new byte[8];
		new SecureRandom().nextBytes(bytes);
		this.opaque = ChallengeResponse.md5(new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	public long getMaxServerNonceAge()
	{
		return maxServerNonceAge;
	}

	public void setMaxServerNonceAge(long maxServerNonceAge)
	{
		this.maxServerNonceAge = maxServerNonceAge;
	}

	/**
	 * The nonce is plain "time-md5(time:key)", while Restlet's nonce is Base64 of
	 * "time:md5(time:key)", so the two formats don't match.
	 */
	public String generateServerNonce()
	{
		long now = System.currentTimeMillis();
		return now + "-" + ChallengeResponse.md5(now + ":" + serverKey);
	}

	/** RESULT_VALID for a nonce of this server that is not too old, RESULT_STALE when old */
	public int checkServerNonce(String nonce)
	{
		int dash = nonce.indexOf('-');
		if (dash <= 0)
			return Verifier.RESULT_INVALID;
		long time;
		try
		{
			time = Long.parseLong(nonce.substring(0, dash));
		}
		catch (NumberFormatException e)
		{
			return Verifier.RESULT_INVALID;
		}
		if (!ChallengeResponse.md5(time + ":" + serverKey).equals(nonce.substring(dash + 1)))
			return Verifier.RESULT_INVALID;
		if (System.currentTimeMillis() - time > maxServerNonceAge)
			return Verifier.RESULT_STALE;
		return Verifier.RESULT_VALID;
	}

	@Override
	protected ChallengeRequest createChallengeRequest(boolean stale)
	{
		ChallengeRequest request = super.createChallengeRequest(stale);
		request.setServerNonce(generateServerNonce());
		request.setOpaque(opaque);
		request.setQuality("auth");
		return request;
	}
}
