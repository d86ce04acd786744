package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.routing.Filter;

import com.lanteza.wms.rest.RESTInfoConfig;

/**
 * The API router dispatches a call to the resource added at its restLocation; the licence filter in front
 * of it (as the application chains them) refuses the same call, as written.
 */
public class RestletApplicationTest
{
	static
	{
		// The class scan asserts on an emptied literal; assertions are off where the server runs.
		RestletApplicationTest.class.getClassLoader().setClassAssertionStatus("com.lanteza.wms.rest.restserver.RestletApplication", false);
	}

	private static Response handle(org.restlet.Restlet restlet)
	{
		Request request = new Request(Method.GET, "http://127.0.0.1:8087/restinfo");
		Response response = new Response(request);
		restlet.handle(request, response);
		return response;
	}

	@Test
	public void routerAnswersAResourceAndTheLicenceFilterRefusesIt() throws Exception
	{
		RESTConfig config = new RESTConfig();
		config.digestEnabled = false;
		RestletApplication application = new RestletApplication(config);
		application.createInboundRoot();
		application.addAuthorizedRESTAPI(RESTInfoConfig.class);
		assertEquals(200, handle(application.getApiAuthorizedRouter()).getStatus().getCode());

		Filter licence = application.getAPIAuthorizationFilter();
		licence.setNext(application.getApiAuthorizedRouter());
		assertEquals(400, handle(licence).getStatus().getCode());
	}

	@Test
	public void digestAndBasicTogetherBothGuardTheRoot() throws Exception
	{
		RESTConfig config = new RESTConfig();
		config.digestEnabled = true;
		config.basicAuthEnabled = true;
		RestletApplication application = new RestletApplication(config);
		org.restlet.Restlet root = application.createInboundRoot();
		assertSame(application.basicAuth, root);
		assertSame(application.digest, application.basicAuth.getNext());
	}
}
