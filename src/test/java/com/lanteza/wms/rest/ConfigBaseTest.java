package com.lanteza.wms.rest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;

/** A config resource answers an unsupported accepted media type as such. */
public class ConfigBaseTest
{
	public static class DeletableConfig extends ConfigBase
	{
		@Override
		protected boolean exists()
		{
			return true;
		}

		@Override
		public WMSResponse deleteObject()
		{
			return new WMSResponse();
		}
	}

	@Test
	public void deleteWithUnsupportedAcceptedTypeIsAnsweredAsUnsupported()
	{
		Request request = new Request(Method.DELETE, "http://127.0.0.1:8087/v2/servers/_defaultServer_/vhosts/_defaultVHost_");
		request.getClientInfo().setAccept("text/html");
		Response response = new Response(request);
		DeletableConfig config = new DeletableConfig();
		config.init(null, request, response);
		config.delete();
		assertEquals(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE.getCode(), response.getStatus().getCode());
	}
}
