// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.resource;

import org.restlet.data.Status;

/** A call that ended with an error status. */
public class ResourceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final Status status;

	public ResourceException(Status status)
	{
		this(status, status == null ? null : status.getDescription());
	}

	public ResourceException(Status status, String description)
	{
		super(description == null ? String.valueOf(status) : status + ": " + description);
		this.status = status;
	}

	public ResourceException(Status status, Throwable cause)
	{
		super(String.valueOf(status), cause);
		this.status = status;
	}

	public ResourceException(int code)
	{
		this(Status.valueOf(code));
	}

	public ResourceException(Throwable cause)
	{
		this(Status.SERVER_ERROR_INTERNAL, cause);
	}

	public Status getStatus()
	{
		return status;
	}
}
