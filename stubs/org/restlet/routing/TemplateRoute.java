// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.routing;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Reference;

/** A route chosen by a URI template on the remaining part of the path. */
public class TemplateRoute extends Route
{
	private final Template template;

	public TemplateRoute(Router router, String uriTemplate, Restlet next)
	{
		this(router, new Template(uriTemplate, Template.MODE_EQUALS), next);
	}

	public TemplateRoute(Router router, Template template, Restlet next)
	{
		super(router, next);
		this.template = template;
	}

	public Template getTemplate()
	{
		return template;
	}

	@Override
	public float score(Request request, Response response)
	{
		int len = template.match(request.getResourceRef().getRemainingPart());
		if (len < 0)
			return -1;
		// Scored by literal length here; Restlet scores the share of remaining path matched.
		return 1 + template.getLiteralLength() + template.getVariableNames().size() * 0.1f;
	}

	/** parses the template variables into the request attributes and moves the base of the path */
	@Override
	protected int beforeHandle(Request request, Response response)
	{
		Reference ref = request.getResourceRef();
		String remaining = ref.getRemainingPart();
		int len = template.parse(remaining, request.getAttributes());
		if (len > 0)
			ref.setBaseRef(ref.getBaseRef() + remaining.substring(0, len));
		return CONTINUE;
	}

	@Override
	public String toString()
	{
		return template.getPattern() + " -> " + getNext();
	}
}
