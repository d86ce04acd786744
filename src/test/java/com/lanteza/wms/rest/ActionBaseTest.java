package com.lanteza.wms.rest;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;

/** An action answers in the media type the client accepts, or says the type is unsupported. */
public class ActionBaseTest
{
	@BeforeClass
	public static void registerSupportedMediaTypes()
	{
		new ConfigBase();
	}

	private static Response put(String accept)
	{
		Request request = new Request(Method.PUT, "http://127.0.0.1:8087/v2/servers/_defaultServer_/actions/restart");
		request.getClientInfo().setAccept(accept);
		Response response = new Response(request);
		ActionBase action = new ActionBase();
		action.init(null, request, response);
		action.handle();
		return response;
	}

	@Test
	public void unsupportedAcceptedTypeIsAnsweredAsUnsupported()
	{
		assertEquals(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE.getCode(), put("text/html").getStatus().getCode());
	}

	@Test
	public void textXmlIsAnsweredInXml()
	{
		assertEquals(Status.SUCCESS_OK.getCode(), put("text/xml").getStatus().getCode());
	}
}
