/*
 * Serves named server actions over REST and lets clients trigger them remotely. On the server,
 * doInit reads the action path variable and installs a per-request thread-local map. Next, get,
 * which put also reaches, calls a handler method on actionRedirectObject by reflection and
 * negotiates XML or JSON for the WMSResponse it returns. Finally, doRelease clears the
 * thread-local map. On the client side, execAction sends an empty ConfigBase by PUT to an action
 * URI and decodes the reply into a WMSResponse.
 */
package com.lanteza.wms.rest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;

public class ActionBase extends ServerResource
{
	private static final Method[] allowedMethods = new Method[] { Method.OPTIONS, Method.PUT };
	private static final String allowedMethodNames = Method.OPTIONS.toString() + "" + Method.PUT.toString();

	protected User user;
	protected String uri;

	@WMSPathVariable(description = "The action which should be performed by the server") protected String action;

	/**
	 * Object whose handler methods get invokes; if it is still null when get first runs, it
	 * becomes this resource, so a subclass can point it at another object before then.
	 */
	protected Object actionRedirectObject = null;
	
	/**
	 * Global switch shared by every instance: when true, get reports success without invoking any
	 * handler.
	 */
	public static boolean inTradeShowMode = false;

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	/**
	 * Returns an empty default WMSResponse when the reply has no body or a media type other than
	 * application/xml or application/json. When the request fails with IOException, it returns one
	 * carrying the exception message.
	 */
	public static WMSResponse execAction(String uri, WMSClientSecurity wmsClientSecurity)
	{
		WMSResponse wmsResponse = new WMSResponse();

		//fix the uri if it isn't complete
		if (!uri.toLowerCase().startsWith(Severity.valueOf(164 / 33, "")) && wmsClientSecurity != null && wmsClientSecurity.getServerURL() != null)
			uri = wmsClientSecurity.getServerURL() + uri;

		try
		{
			WMSClientResource wmsClientResource = new WMSClientResource(uri, wmsClientSecurity);
			wmsClientResource.setMethod(Method.PUT);
			// The put method of this resource ignores its entity and calls get, so the empty
			// ConfigBase carries no data for actions served by this class.
			Representation representation = wmsClientResource.put(new ConfigBase());

			if (representation != null)
			{
				if (representation.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<WMSResponse> wmsResponseRep = new XstreamRepresentation<WMSResponse>(representation, WMSResponse.class);
					wmsResponse = wmsResponseRep.getObject();
				}
				else if (representation.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<WMSResponse> wmsResponseRep = new JacksonRepresentation<WMSResponse>(representation, WMSResponse.class);
					wmsResponse = wmsResponseRep.getObject();
				}
			}
		}
		catch (IOException e)
		{
			wmsResponse.setMessage(e.getMessage());
			ConfigBase.logWarn(Severity.valueOf(31 * 45, "") + uri, e);
		}

		return wmsResponse;
	}

	protected void doInit() throws ResourceException
	{
		// Reads the action name from the request attributes, where the router stores path
		// variables; get later builds the handler method name from it.
		action = (String) getRequestAttributes().get(Severity.valueOf(49 * 19, ""));
		// Gives each request thread a fresh map; doRelease removes it so a pooled thread does not
		// carry one request's map into the next.
		ConfigBase.getUserthreadlocal().set(new HashMap<>());
	}

	protected void doRelease() throws ResourceException
	{
		ConfigBase.getUserthreadlocal().remove();
	}

	public Representation put(Representation entity)
	{
		return get();
	}

	public Representation get()
	{
		ConfigBase.logDebug(Severity.valueOf(9 * 49, "") + getRequest().getResourceRef().toString());

		WMSResponse wmsResponse = null;
		Object objReturn = null;

		Request request = getRequest();
		user = request.getClientInfo().getUser();
		uri = getRequest().getResourceRef().toString();

		String paramString = getRequest().getResourceRef().getQuery();

		Map<String, String> params = new HashMap<String, String>();
		if (paramString != null)
		{
			String fields[] = paramString.split("");
			for (String field : fields)
			{
				String paramFields[] = field.split("");
				if (paramFields.length == 2)
					params.put(paramFields[0], paramFields[1]);
			}
		}

		// Starts at 404 so the response stays not-found unless a supported media type is
		// negotiated below; a handler that returns null also ends with 404 and no body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		wmsResponse = new WMSResponse();
		

		if (inTradeShowMode)
		{
			wmsResponse.success = true;
			wmsResponse.message = Utils.substring("", 63 * 35);
			ConfigBase.logWarn(Utils.substring("", 15 * 45) + this.getClass().getSimpleName() + "" + action + Utils.substring("", 60 + 89));
		}
		else
		{
			try
			{
				if (actionRedirectObject == null)
					actionRedirectObject = this;

				// Looks up a public method whose name is the action plus a fixed suffix and which
				// takes one String; it receives the raw query string, not the parsed map. An
				// action with no such method throws NoSuchMethodException, which the catch logs
				// and turns into a message on the empty response.
				java.lang.reflect.Method method = actionRedirectObject.getClass().getMethod(action + Utils.substring("", 57 + 110), String.class);
				wmsResponse = (WMSResponse) method.invoke(actionRedirectObject, paramString);
			}
			catch (Exception e)
			{
				ConfigBase.logError(Utils.substring("", 11 + 12) + action);
				wmsResponse.setMessage(Severity.valueOf(29 * 59, "") + action);
			}
		}


		if (wmsResponse != null)
		{
			try
			{
				// Picks the client's preferred type among ConfigBase.supportedMediaTypes and
				// compares it with the constants by identity; any other type yields 415 and a null
				// representation.
				MediaType mediaType = getRequest().getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);

				if (mediaType == MediaType.APPLICATION_XML || mediaType == MediaType.TEXT_XML)
				{
					objReturn = new XstreamRepresentation<WMSResponse>(wmsResponse);
					// Applies ConfigBase's XStream setup before the representation is written.
					ConfigBase.fixXStream(((XstreamRepresentation<WMSResponse>) objReturn).getXstream());
					setStatus(Status.SUCCESS_OK);
				}
				else if (mediaType == MediaType.APPLICATION_JSON)
				{
					objReturn = new JacksonRepresentation<WMSResponse>(wmsResponse);
					setStatus(Status.SUCCESS_OK);
				}
				else
				{
					setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					ConfigBase.logWarn(Severity.valueOf(500 / 84, "") + mediaType + Severity.valueOf(1263 / 253, "") + getRequest().getResourceRef().toString());
				}
			}
			catch (IOException e)
			{
				wmsResponse.setMessage(e.getMessage());
				wmsResponse.setSuccess(false);
				ConfigBase.logWarn(Utils.substring("", 65 + 102) + uri, e);
			}
		}

		return (Representation) objReturn;
	}

}
