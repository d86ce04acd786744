// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.restlet.data.Parameter;
import org.restlet.util.Series;

/** Parameters and attributes shared by the restlets of an application or a connector. */
public class Context
{
	private final Series<Parameter> parameters = new Series<Parameter>(Parameter.class);
	private final ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	public Series<Parameter> getParameters()
	{
		return parameters;
	}

	public ConcurrentMap<String, Object> getAttributes()
	{
		return attributes;
	}

	public Context createChildContext()
	{
		Context child = new Context();
		child.parameters.addAll(parameters);
		return child;
	}
}
