// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;

/** A call's request: method, references, client, credentials. */
public class Request extends Message
{
	private Method method;
	private Reference resourceRef;
	private Reference originalRef;
	private Reference hostRef;
	private Reference rootRef;
	private final ClientInfo clientInfo = new ClientInfo();
	private ChallengeResponse challengeResponse;

	public Request()
	{
	}

	public Request(Method method, String resourceUri)
	{
		this(method, new Reference(resourceUri));
	}

	public Request(Method method, Reference resourceRef)
	{
		this.method = method;
		setResourceRef(resourceRef);
	}

	public Request(Method method, String resourceUri, Representation entity)
	{
		this(method, resourceUri);
		setEntity(entity);
	}

	public Method getMethod()
	{
		return method;
	}

	public void setMethod(Method method)
	{
		this.method = method;
	}

	public Reference getResourceRef()
	{
		return resourceRef;
	}

	public void setResourceRef(Reference resourceRef)
	{
		this.resourceRef = resourceRef;
		if (originalRef == null && resourceRef != null)
			originalRef = resourceRef.copy();
	}

	public void setResourceRef(String uri)
	{
		setResourceRef(new Reference(uri));
	}

	public Reference getOriginalRef()
	{
		return originalRef;
	}

	public void setOriginalRef(Reference originalRef)
	{
		this.originalRef = originalRef;
	}

	public Reference getHostRef()
	{
		return hostRef;
	}

	public void setHostRef(Reference hostRef)
	{
		this.hostRef = hostRef;
	}

	public Reference getRootRef()
	{
		return rootRef;
	}

	public void setRootRef(Reference rootRef)
	{
		this.rootRef = rootRef;
	}

	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	public ChallengeResponse getChallengeResponse()
	{
		return challengeResponse;
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse)
	{
		this.challengeResponse = challengeResponse;
	}
}
