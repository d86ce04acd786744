// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.security;

/** A verifier that knows the secret of each identifier. */
public abstract class LocalVerifier extends SecretVerifier
{
	public abstract char[] getLocalSecret(String identifier);

	@Override
	public int verify(String identifier, char[] secret)
	{
		char[] local = getLocalSecret(identifier);
		if (local == null)
			return RESULT_UNKNOWN;
		return compare(local, secret) ? RESULT_VALID : RESULT_INVALID;
	}
}
