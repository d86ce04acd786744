// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;

/** A route of a router to its next restlet. */
public abstract class Route extends Filter
{
	private final Router router;

	public Route(Router router, org.restlet.Restlet next)
	{
		super(router == null ? null : router.getContext(), next);
		this.router = router;
	}

	public Router getRouter()
	{
		return router;
	}

	/** how well the call matches: negative when it does not */
	public abstract float score(Request request, Response response);
}
