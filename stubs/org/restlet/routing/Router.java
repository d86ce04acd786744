// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;
import org.restlet.resource.Finder;

/**
 * Chooses the route whose template best matches the remaining part of the path: a match of the
 * whole remaining path for resources (MODE_EQUALS), of its start for routers and filters on them.
 * The most specific template (most literal characters) wins; among equals, the first attached.
 */
public class Router extends Restlet
{
	private final RouteList routes = new RouteList();
	private int defaultMatchingMode = Template.MODE_EQUALS;

	public Router()
	{
		this(null);
	}

	public Router(Context context)
	{
		super(context);
	}

	public RouteList getRoutes()
	{
		return routes;
	}

	public int getDefaultMatchingMode()
	{
		return defaultMatchingMode;
	}

	public void setDefaultMatchingMode(int defaultMatchingMode)
	{
		this.defaultMatchingMode = defaultMatchingMode;
	}

	protected int getMatchingMode(Restlet target)
	{
		if (target instanceof Router)
			return Template.MODE_STARTS_WITH;
		if (target instanceof Filter && ((Filter)target).getNext() != null)
			return getMatchingMode(((Filter)target).getNext());
		return defaultMatchingMode;
	}

	public TemplateRoute attach(String pathTemplate, Class<?> targetClass)
	{
		return attach(pathTemplate, new Finder(getContext(), targetClass));
	}

	public TemplateRoute attach(String pathTemplate, Restlet target)
	{
		return attach(pathTemplate, target, getMatchingMode(target));
	}

	public TemplateRoute attach(String pathTemplate, Restlet target, int matchingMode)
	{
		TemplateRoute route = new TemplateRoute(this, new Template(pathTemplate, matchingMode), target);
		routes.add(route);
		return route;
	}

	public TemplateRoute attach(Restlet target)
	{
		return attach("", target);
	}

	public Route getNext(Request request, Response response)
	{
		Route best = null;
		float bestScore = 0;
		for (Route route : routes)
		{
			float score = route.score(request, response);
			// The highest score always wins here; Restlet's Router by default takes the first
			// route that matches.
			if (score > bestScore)
			{
				best = route;
				bestScore = score;
			}
		}
		return best;
	}

	@Override
	public synchronized void start() throws Exception
	{
		for (Route route : routes)
			route.start();
		super.start();
	}

	@Override
	public void handle(Request request, Response response)
	{
		super.handle(request, response);
		Route route = getNext(request, response);
		if (route == null)
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		else
			route.handle(request, response);
	}
}
