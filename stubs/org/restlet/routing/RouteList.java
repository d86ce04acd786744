// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.routing;

import java.util.concurrent.CopyOnWriteArrayList;

/** The routes of a router, in the order they were attached. */
public class RouteList extends CopyOnWriteArrayList<Route>
{
	private static final long serialVersionUID = 1L;
}
