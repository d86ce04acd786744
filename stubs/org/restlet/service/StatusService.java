// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.service;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

/** Builds the page of an error status; the base one builds none. */
public class StatusService
{
	public StatusService()
	{
	}

	public Representation getRepresentation(Status status, Request request, Response response)
	{
		return null;
	}
}
