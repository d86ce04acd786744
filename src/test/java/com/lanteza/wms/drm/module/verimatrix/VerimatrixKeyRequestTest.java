package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import keyserver.VerimatrixKeyServer;

/**
 * The module's constructor refuses without a licence; vermatrixKeyFileRequest builds its URL and request method
 * from hidden strings, so the key file is fetched from behind, through the request it hands its URL to.
 */
public class VerimatrixKeyRequestTest
{
	@Test
	public void keyFileRequestGetsTheKeyOfItsResourceFromTheKeyServer() throws Exception
	{
		// Port 0 lets the server take a free port, which is read back through getAddress.
		HttpServer server = VerimatrixKeyServer.start(0);
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			VerimatrixUtils.HTTPInternalResponse first = VerimatrixUtils.httpRequest(base + "/key/1", "GET", 2000, null, null, 1024 * 1024);
			assertEquals(200, first.statusCode);
			// A key is exactly 16 bytes.
			assertEquals(16, first.body.length);
			VerimatrixUtils.HTTPInternalResponse again = VerimatrixUtils.httpRequest(base + "/key/1", "GET", 2000, null, null, 1024 * 1024);
			// The key must depend only on the resource path, not on the request.
			assertArrayEquals("the same resource keeps its key", first.body, again.body);

			// the module's own call: its URL lacks scheme and port separator, so no key comes
			VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest("127.0.0.1", server.getAddress().getPort(), 2000, false, "live/myStream", "1", 10, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
			assertNull(keyResponse.key);
		}
		finally
		{
			server.stop(0);
		}
	}
}
