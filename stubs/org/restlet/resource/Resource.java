// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.resource;

import java.util.List;
import java.util.Map;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.ClientInfo;
import org.restlet.data.Form;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;

/**
 * The common part of server and client resources: the current call (request, response) and its
 * context. The fields are transient so that subclasses serialized with XStream leave them out.
 */
public abstract class Resource
{
	private transient Context context;
	private transient Request request;
	private transient Response response;

	public void init(Context context, Request request, Response response)
	{
		this.context = context;
		this.request = request;
		this.response = response;
	}

	protected void doInit() throws ResourceException
	{
	}

	protected void doRelease() throws ResourceException
	{
	}

	public void release()
	{
		doRelease();
	}

	public Context getContext()
	{
		return context;
	}

	public Request getRequest()
	{
		return request;
	}

	public void setRequest(Request request)
	{
		this.request = request;
	}

	public Response getResponse()
	{
		return response;
	}

	public void setResponse(Response response)
	{
		this.response = response;
	}

	public Map<String, Object> getRequestAttributes()
	{
		return request == null ? null : request.getAttributes();
	}

	public Reference getReference()
	{
		return request == null ? null : request.getResourceRef();
	}

	public Method getMethod()
	{
		return request == null ? null : request.getMethod();
	}

	public ClientInfo getClientInfo()
	{
		return request == null ? null : request.getClientInfo();
	}

	public Form getQuery()
	{
		return request == null || request.getResourceRef() == null ? new Form() : request.getResourceRef().getQueryAsForm();
	}

	public String getQueryValue(String name)
	{
		return getQuery().getFirstValue(name);
	}

	public Status getStatus()
	{
		return response == null ? null : response.getStatus();
	}

	public void setStatus(Status status)
	{
		if (response != null)
			response.setStatus(status);
	}

	public void setStatus(Status status, String description)
	{
		if (response != null)
			response.setStatus(status, description);
	}

	public List<ChallengeRequest> getChallengeRequests()
	{
		return response == null ? null : response.getChallengeRequests();
	}

	public ChallengeResponse getChallengeResponse()
	{
		return request == null ? null : request.getChallengeResponse();
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse)
	{
		if (request != null)
			request.setChallengeResponse(challengeResponse);
	}

	public void setChallengeResponse(ChallengeScheme scheme, String identifier, String secret)
	{
		setChallengeResponse(new ChallengeResponse(scheme, identifier, secret));
	}
}
