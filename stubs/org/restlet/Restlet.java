// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet;

import org.restlet.data.Status;

/** Something that handles a call (request + response). */
public abstract class Restlet
{
	private Context context;
	private String name;
	private String description;
	private String owner;
	private String author;
	private volatile boolean started = false;

	public Restlet()
	{
		this(null);
	}

	public Restlet(Context context)
	{
		this.context = context;
	}

	public Context getContext()
	{
		return context;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public boolean isStarted()
	{
		return started;
	}

	public boolean isStopped()
	{
		return !started;
	}

	public synchronized void start() throws Exception
	{
		started = true;
	}

	public synchronized void stop() throws Exception
	{
		started = false;
	}

	/** handles a call; the base implementation starts the restlet on its first call */
	public void handle(Request request, Response response)
	{
		if (!started)
		{
			try
			{
				start();
			}
			catch (Exception e)
			{
				response.setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
			}
		}
	}

	/** a call made inside the JVM */
	public Response handle(Request request)
	{
		Response response = new Response(request);
		handle(request, response);
		return response;
	}
}
