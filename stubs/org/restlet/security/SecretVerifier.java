// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.security;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;

/** Checks an identifier and a secret (basic credentials); the valid user is set on the call. */
public abstract class SecretVerifier implements Verifier
{
	public abstract int verify(String identifier, char[] secret);

	public static boolean compare(char[] a, char[] b)
	{
		if (a == null || b == null || a.length != b.length)
			return false;
		int diff = 0;
		for (int i = 0; i < a.length; i++)
			diff |= a[i] ^ b[i];
		return diff == 0;
	}

	public int verify(Request request, Response response)
	{
		ChallengeResponse cr = request.getChallengeResponse();
		if (cr == null || cr.getIdentifier() == null)
			return RESULT_MISSING;
		int result = verify(cr.getIdentifier(), cr.getSecret());
		if (result == RESULT_VALID)
			request.getClientInfo().setUser(new User(cr.getIdentifier()));
		return result;
	}
}
