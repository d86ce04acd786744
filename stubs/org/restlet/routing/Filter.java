// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;

/** Runs code before (and after) passing a call on to the next restlet. */
public abstract class Filter extends Restlet
{
	public static final int CONTINUE = 0;
	public static final int SKIP = 1;
	public static final int STOP = 2;

	private volatile Restlet next;

	public Filter()
	{
		this(null);
	}

	public Filter(Context context)
	{
		this(context, null);
	}

	public Filter(Context context, Restlet next)
	{
		super(context);
		this.next = next;
	}

	public Restlet getNext()
	{
		return next;
	}

	public void setNext(Restlet next)
	{
		this.next = next;
	}

	public void setNext(Class<?> targetClass)
	{
		this.next = new org.restlet.resource.Finder(getContext(), targetClass);
	}

	protected int beforeHandle(Request request, Response response)
	{
		return CONTINUE;
	}

	protected int doHandle(Request request, Response response)
	{
		if (next == null)
			response.setStatus(Status.SERVER_ERROR_INTERNAL, "The filter has no next restlet");
		else
			next.handle(request, response);
		return CONTINUE;
	}

	protected void afterHandle(Request request, Response response)
	{
	}

	@Override
	public synchronized void start() throws Exception
	{
		if (next != null && !next.isStarted())
			next.start();
		super.start();
	}

	@Override
	public void handle(Request request, Response response)
	{
		super.handle(request, response);
		switch (beforeHandle(request, response))
		{
			case CONTINUE:
				// The result of doHandle is ignored here, unlike Restlet, where a result other
				// than CONTINUE skips afterHandle.
				doHandle(request, response);
				afterHandle(request, response);
				break;
			case SKIP:
				afterHandle(request, response);
				break;
			default:
				break;
		}
	}
}
