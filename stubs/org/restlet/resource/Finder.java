// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.resource;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;

/** Creates a new server resource of the target class for each call and lets it handle the call. */
public class Finder extends Restlet
{
	private final Class<?> targetClass;

	public Finder(Context context, Class<?> targetClass)
	{
		super(context);
		this.targetClass = targetClass;
	}

	public Class<?> getTargetClass()
	{
		return targetClass;
	}

	public ServerResource create(Request request, Response response) throws Exception
	{
		return (ServerResource)targetClass.getDeclaredConstructor().newInstance();
	}

	@Override
	public void handle(Request request, Response response)
	{
		super.handle(request, response);
		ServerResource resource;
		try
		{
			resource = create(request, response);
		}
		catch (Exception e)
		{
			org.apache.log4j.Logger.getLogger(Finder.class).error("Cannot create resource " + targetClass.getName(), e);
			// A resource that cannot be created gives 500 here; Restlet's Finder answers 404.
			response.setStatus(Status.SERVER_ERROR_INTERNAL, e.toString());
			return;
		}
		resource.init(getContext(), request, response);
		resource.handle();
	}

	@Override
	public String toString()
	{
		return "Finder(" + targetClass.getName() + ")";
	}
}
