// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.security;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;

/** Checks an HTTP digest response (RFC 2617, MD5, qop auth) with the local secret of the user. */
public class DigestVerifier<T extends LocalVerifier> extends LocalVerifier
{
	private final DigestAuthenticator digestAuthenticator;
	private final T wrappedVerifier;
	private final String wrappedAlgorithm;

	public DigestVerifier(DigestAuthenticator digestAuthenticator, T wrappedVerifier, String wrappedAlgorithm)
	{
		this.digestAuthenticator = digestAuthenticator;
		this.wrappedVerifier = wrappedVerifier;
		this.wrappedAlgorithm = wrappedAlgorithm;
	}

	public DigestAuthenticator getDigestAuthenticator()
	{
		return digestAuthenticator;
	}

	public T getWrappedVerifier()
	{
		return wrappedVerifier;
	}

	public String getWrappedAlgorithm()
	{
		return wrappedAlgorithm;
	}

	@Override
	public char[] getLocalSecret(String identifier)
	{
		return wrappedVerifier == null ? null : wrappedVerifier.getLocalSecret(identifier);
	}

	@Override
	public int verify(Request request, Response response)
	{
		ChallengeResponse cr = request.getChallengeResponse();
		if (cr == null || cr.getIdentifier() == null)
			return RESULT_MISSING;
		if (cr.getScheme() != ChallengeScheme.HTTP_DIGEST)
			return RESULT_UNSUPPORTED;
		if (cr.getServerNonce() == null || cr.getResponseDigest() == null || cr.getDigestUri() == null)
			return RESULT_INVALID;
		if (digestAuthenticator != null)
		{
			int nonceResult = digestAuthenticator.checkServerNonce(cr.getServerNonce());
			if (nonceResult != RESULT_VALID)
				return nonceResult;
		}
		char[] secret = getLocalSecret(cr.getIdentifier());
		if (secret == null)
			return RESULT_UNKNOWN;
		// The wrapped algorithm is ignored and the local secret is always hashed as plain text,
		// whereas Restlet uses it for secrets stored already in digest form.
		String ha1 = ChallengeResponse.md5(cr.getIdentifier() + ":" + (cr.getRealm() == null ? "" : cr.getRealm()) + ":" + new String(secret));
		String ha2 = ChallengeResponse.md5(request.getMethod().getName() + ":" + cr.getDigestUri());
		String expected;
		if (cr.getQuality() != null)
			expected = ChallengeResponse.md5(ha1 + ":" + cr.getServerNonce() + ":" + cr.getNonceCount() + ":" + cr.getClientNonce() + ":" + cr.getQuality() + ":" + ha2);
		else
			expected = ChallengeResponse.md5(ha1 + ":" + cr.getServerNonce() + ":" + ha2);
		if (!expected.equalsIgnoreCase(cr.getResponseDigest()))
			return RESULT_INVALID;
		request.getClientInfo().setUser(new User(cr.getIdentifier()));
		return RESULT_VALID;
	}
}
