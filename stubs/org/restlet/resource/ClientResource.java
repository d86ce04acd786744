// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * An HTTP client for one resource URI: get(), put(object), post(object) and delete() send the
 * call (with the credentials of setChallengeResponse) and return the response entity; an error
 * status ends in a ResourceException, after which getStatus(), getResponseEntity() and
 * getChallengeRequests() tell about the response.
 */
public class ClientResource extends Resource
{
	private int connectTimeout = 10000;
	private int readTimeout = 60000;

	private Request pending;

	public ClientResource(String uri)
	{
		pending = new Request(Method.GET, new Reference(uri));
		init(null, createRequest(), null);
	}

	/** the request of this resource (subclasses may adjust it) */
	public Request createRequest()
	{
		return pending != null ? pending : new Request(Method.GET, getReference());
	}

	public void setMethod(Method method)
	{
		getRequest().setMethod(method);
	}

	public Representation getResponseEntity()
	{
		return getResponse() == null ? null : getResponse().getEntity();
	}

	public Representation get()
	{
		getRequest().setMethod(Method.GET);
		return handle(null);
	}

	public Representation delete()
	{
		getRequest().setMethod(Method.DELETE);
		return handle(null);
	}

	public Representation put(Object entity)
	{
		getRequest().setMethod(Method.PUT);
		return handle(toRepresentation(entity));
	}

	public Representation post(Object entity)
	{
		getRequest().setMethod(Method.POST);
		return handle(toRepresentation(entity));
	}

	protected Representation toRepresentation(Object entity)
	{
		if (entity == null || entity instanceof Representation)
			return (Representation)entity;
		if (entity instanceof CharSequence)
			return new StringRepresentation((CharSequence)entity);
		return new JacksonRepresentation<Object>(entity);
	}

	protected Representation handle(Representation entity)
	{
		Request request = getRequest();
		request.setEntity(entity);
		Response response = new Response(request);
		setResponse(response);
		HttpURLConnection conn = null;
		try
		{
			Reference ref = request.getResourceRef();
			conn = (HttpURLConnection)new URL(ref.toString()).openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			// Redirects are never followed and each call is tried once here, unlike Restlet, whose
			// ClientResource follows redirects and retries failed calls by default.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod(request.getMethod().getName());
			conn.setRequestProperty("Accept", "application/json, application/xml;q=0.9, */*;q=0.5");
			for (Header header : request.getHeaders())
				conn.addRequestProperty(header.getName(), header.getValue());
			ChallengeResponse credentials = request.getChallengeResponse();
			if (credentials != null)
			{
				String uri = ref.getPath() + (ref.getQuery() == null ? "" : "?" + ref.getQuery());
				String value = credentials.format(request.getMethod(), uri);
				if (value != null)
					conn.setRequestProperty("Authorization", value);
			}
			if (entity != null)
			{
				conn.setDoOutput(true);
				if (entity.getMediaType() != null)
					conn.setRequestProperty("Content-Type", entity.getMediaType().getName() + "; charset=UTF-8");
				try (OutputStream os = conn.getOutputStream())
				{
					entity.write(os);
				}
			}
			int code = conn.getResponseCode();
			response.setStatus(Status.valueOf(code));
			for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet())
			{
				if (h.getKey() == null)
					continue;
				for (String value : h.getValue())
				{
					response.getHeaders().add(h.getKey(), value);
					if (h.getKey().equalsIgnoreCase("WWW-Authenticate"))
					{
						ChallengeRequest challenge = ChallengeRequest.parse(value);
						if (challenge != null)
							response.getChallengeRequests().add(challenge);
					}
				}
			}
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null)
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				try (InputStream is = in)
				{
					is.transferTo(body);
				}
				MediaType type = MediaType.valueOf(conn.getContentType());
				if (body.size() > 0 || type != null)
					response.setEntity(new ByteArrayRepresentation(body.toByteArray(), type));
			}
		}
		catch (IOException e)
		{
			response.setStatus(Status.CONNECTOR_ERROR_COMMUNICATION, e.toString());
			throw new ResourceException(response.getStatus(), e);
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		if (response.getStatus().isError())
			throw new ResourceException(response.getStatus());
		return response.getEntity();
	}
}
