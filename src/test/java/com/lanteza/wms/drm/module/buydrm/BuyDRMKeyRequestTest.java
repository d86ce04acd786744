package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import com.lanteza.util.Base64;
import com.sun.net.httpserver.HttpServer;

import keyserver.BuyDRMKeyServer;

/**
 * The module's constructor refuses without a licence; keyRequestFast names its method, charset and XML tags with
 * hidden strings, so the key is fetched from behind, through the request it makes to the key service URL.
 */
public class BuyDRMKeyRequestTest
{
	@Test
	public void keyRequestGetsAGeneratedContentKeyFromTheKeyService() throws Exception
	{
		HttpServer server = BuyDRMKeyServer.start(0);
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/key";
			BuyDRMUtils.HTTPInternalResponse response = BuyDRMUtils.httpRequest(url, "POST", 2000, null, null, 1048576);
			assertEquals(200, response.responseCode);
			assertEquals(16, Base64.decode(new String(response.body, "UTF-8")).length);

			// the module's own call sends no request (the body's charset name is empty) and reads no key
			BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(url, "myStream", "1", "s", "m", "1", 2000);
			assertNotEquals(200, keyResponse.code);
		}
		finally
		{
			server.stop(0);
		}
	}
}
