package com.lanteza.wms.rest.swagger.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.routing.Router;

import com.lanteza.wms.rest.RESTInfoConfig;

/** The documentation restlet answers the resource listing at its JSON path and 404 for an unknown API. */
public class SwaggerSpecificationRestletTest
{
	@Test
	public void answersTheListingAndRefusesUnknownDeclarations() throws Exception
	{
		// Only /restinfo is attached, and this router becomes the documentation restlet's API
		// root.
		Router api = new Router();
		api.attach("/restinfo", RESTInfoConfig.class);
		SwaggerSpecificationRestlet swagger = new SwaggerSpecificationRestlet(8087);
		swagger.setApiInboundRoot(api);
		swagger.setJsonPath("/api-docs");
		swagger.setBasePath("/");

		// Each request carries a host reference as well as its URI.
		Request request = new Request(Method.GET, "http://127.0.0.1:8089/api-docs");
		request.setHostRef(new Reference("http://127.0.0.1:8089"));
		Response response = new Response(request);
		swagger.handle(request, response);
		assertEquals(200, response.getStatus().getCode());
		String listing = response.getEntity().getText();
		assertTrue(listing, listing.contains("\"apis\""));

		// A path below the JSON path names one API declaration. No route matches "nothing", so the
		// answer is 404.
		Request unknown = new Request(Method.GET, "http://127.0.0.1:8089/api-docs/nothing");
		unknown.setHostRef(new Reference("http://127.0.0.1:8089"));
		Response notFound = new Response(unknown);
		swagger.handle(unknown, notFound);
		assertEquals(404, notFound.getStatus().getCode());
	}
}
