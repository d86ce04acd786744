// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.data.ChallengeRequest;
import org.restlet.data.Status;

/** A call's response: status, entity, challenges. */
public class Response extends Message
{
	private final Request request;
	private Status status = Status.SUCCESS_OK;
	private final List<ChallengeRequest> challengeRequests = new CopyOnWriteArrayList<ChallengeRequest>();

	public Response(Request request)
	{
		this.request = request;
	}

	public Request getRequest()
	{
		return request;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public void setStatus(Status status, String description)
	{
		this.status = description == null ? status : new Status(status, description);
	}

	/**
	 * The throwable is dropped here, whereas Restlet keeps it in the status.
	 */
	public void setStatus(Status status, Throwable throwable, String description)
	{
		setStatus(status, description);
	}

	public List<ChallengeRequest> getChallengeRequests()
	{
		return challengeRequests;
	}
}
