// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Restlet;

/** The router of a component: applications are attached by the start of the path. */
public class VirtualHost extends Router
{
	public VirtualHost(Context context)
	{
		super(context);
		// Host, domain and port are never checked here, unlike Restlet's VirtualHost.
		setDefaultMatchingMode(Template.MODE_STARTS_WITH);
	}

	@Override
	protected int getMatchingMode(Restlet target)
	{
		return Template.MODE_STARTS_WITH;
	}
}
