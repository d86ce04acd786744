package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.sun.net.httpserver.HttpServer;

import keyserver.EZDRMKeyServer;

/**
 * The module's constructor refuses without a licence, and its service URL and property names are hidden,
 * so the key request is driven from behind: the call getPlayReadyLicense makes, at the stand-in on 127.0.0.1.
 */
public class EZDRMKeyRequestTest
{
	@Test
	public void keyRequestGetsAGeneratedPlayReadyKeyTheModuleCanDecode() throws Exception
	{
		// Port 0 lets the server take a free port, which is read back through getAddress.
		HttpServer server = EZDRMKeyServer.start(0);
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/key";
			EZDRMKeyResponse response = EZDRMUtils.keyRequest(url, "user", "secret", 2000);
			assertNotNull(response);
			// The key id is 16 bytes in hex (32 characters), the content key 16 bytes in Base64,
			// the checksum 8 bytes.
			assertEquals(16, BufferUtils.decodeHexString(response.keyId).length);
			assertEquals(16, Base64.decode(response.contentKey).length);
			assertEquals(8, Base64.decode(response.keyChecksum).length);
			// The licence URL must point back at the local server.
			assertTrue(response.licenseURL.startsWith("http://127.0.0.1:"));

			EZDRMKeyResponse second = EZDRMUtils.keyRequest(url, "user", "secret", 2000);
			// Two requests for the same user must not share a content key.
			assertTrue("each request gets a new key", !second.contentKey.equals(response.contentKey));
			// An empty password must yield null rather than a response.
			assertNull("an empty password gets no key", EZDRMUtils.keyRequest(url, "user", "", 2000));
		}
		finally
		{
			server.stop(0);
		}
	}
}
