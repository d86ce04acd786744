package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import keyserver.BuyDRMKeyServer;

/**
 * The module's constructor refuses without a licence; keyRequestFast names its method, charset and XML tags with
 * hidden strings, so the request it makes to the key service URL is driven from behind.
 */
public class BuyDRMKeyRequestTest
{
	@Test
	public void keyRequestReachesTheKeyServiceWithoutItsBodyAndGetsNoKey() throws Exception
	{
		// Port 0 lets the server take a free port, which is read back through getAddress.
		HttpServer server = BuyDRMKeyServer.start(0);
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/key";
			// the body's charset name is empty, so the request goes out without its body and is refused
			BuyDRMUtils.HTTPInternalResponse response = BuyDRMUtils.httpRequest(url, "POST", 2000, "myStream", null, 1048576);
			assertEquals(400, response.responseCode);

			// the module's own call sends no request (its method is empty) and reads no key
			BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(url, "myStream", "1", "s", "m", "1", 2000);
			// Only the absence of a 200 is checked.
			assertNotEquals(200, keyResponse.code);
		}
		finally
		{
			// stop(0) ends the server at once, and the finally runs it even when an assertion
			// fails.
			server.stop(0);
		}
	}
}
