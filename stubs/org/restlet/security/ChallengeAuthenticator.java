// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.security;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

/** Lets a call through when its verifier accepts its credentials, else answers 401 with a challenge. */
public class ChallengeAuthenticator extends Filter
{
	private final ChallengeScheme scheme;
	private final String realm;
	private Verifier verifier;

	public ChallengeAuthenticator(Context context, ChallengeScheme scheme, String realm)
	{
		super(context);
		this.scheme = scheme;
		this.realm = realm;
	}

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getRealm()
	{
		return realm;
	}

	public Verifier getVerifier()
	{
		return verifier;
	}

	public void setVerifier(Verifier verifier)
	{
		this.verifier = verifier;
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		int result = Verifier.RESULT_INVALID;
		if (verifier != null && (request.getChallengeResponse() == null || request.getChallengeResponse().getScheme() == scheme))
			result = verifier.verify(request, response);
		else if (request.getChallengeResponse() == null)
			result = Verifier.RESULT_MISSING;
		if (result == Verifier.RESULT_VALID)
			return CONTINUE;
		challenge(response, result == Verifier.RESULT_STALE);
		return STOP;
	}

	public void challenge(Response response, boolean stale)
	{
		response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		response.getChallengeRequests().add(createChallengeRequest(stale));
	}

	protected ChallengeRequest createChallengeRequest(boolean stale)
	{
		return new ChallengeRequest(scheme, realm);
	}
}
