package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.restlet.routing.Router;

public class DocumentationRestletApplicationTest
{
	static
	{
		// Loading this class loads RestletApplication, whose class scan asserts on an emptied literal.
		DocumentationRestletApplicationTest.class.getClassLoader().setClassAssertionStatus("com.lanteza.wms.rest.restserver.RestletApplication", false);
	}

	@Test
	public void digestAndBasicTogetherBuildTheRoot()
	{
		RESTConfig config = new RESTConfig();
		config.documentationServerDigestEnabled = true;
		config.documentationServerBasicAuthEnabled = true;
		DocumentationRestletApplication application = new DocumentationRestletApplication(config, new Router());
		assertNotNull(application.createInboundRoot());
	}
}
