// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.service.StatusService;

/** A set of resources behind one inbound root restlet, with a status service for error pages. */
public class Application extends Restlet
{
	private volatile Restlet inboundRoot;
	private StatusService statusService = new StatusService();

	public Application()
	{
		this(new Context());
	}

	public Application(Context context)
	{
		super(context == null ? new Context() : context);
	}

	public Restlet createInboundRoot()
	{
		return null;
	}

	public synchronized Restlet getInboundRoot()
	{
		if (inboundRoot == null)
			inboundRoot = createInboundRoot();
		return inboundRoot;
	}

	public synchronized void setInboundRoot(Restlet inboundRoot)
	{
		this.inboundRoot = inboundRoot;
	}

	public StatusService getStatusService()
	{
		return statusService;
	}

	public void setStatusService(StatusService statusService)
	{
		this.statusService = statusService;
	}

	@Override
	public synchronized void start() throws Exception
	{
		if (!isStarted())
		{
			getInboundRoot();
			super.start();
		}
	}

	@Override
	public void handle(Request request, Response response)
	{
		super.handle(request, response);
		Restlet root = getInboundRoot();
		if (root == null)
		{
			response.setStatus(Status.SERVER_ERROR_INTERNAL, "No inbound root");
		}
		else
		{
			try
			{
				root.handle(request, response);
			}
			catch (RuntimeException e)
			{
				org.apache.log4j.Logger.getLogger(Application.class).error("Unexpected error handling " + request.getResourceRef(), e);
				response.setStatus(Status.SERVER_ERROR_INTERNAL, e.toString());
				response.setEntity(null);
			}
		}
		// error responses without an entity get the status service's page
		if (response.getStatus().isError() && response.getEntity() == null && statusService != null)
		{
			Representation page = null;
			try
			{
				page = statusService.getRepresentation(response.getStatus(), request, response);
			}
			catch (RuntimeException e)
			{
				org.apache.log4j.Logger.getLogger(Application.class).warn("Unable to get the custom status representation", e);
			}
			if (page == null)
				page = new StringRepresentation(response.getStatus().getReasonPhrase() + " (" + response.getStatus().getCode() + ")\n" + response.getStatus().getDescription() + "\n", MediaType.TEXT_PLAIN);
			response.setEntity(page);
		}
	}
}
