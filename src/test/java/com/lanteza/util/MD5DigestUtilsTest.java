package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5DigestUtilsTest
{
	@Test
	public void answersTheDigestChallengeOfRfc2617()
	{
		// method, uri, user, password, realm, nonce, qop, nonce count, client nonce
		assertEquals("6629fae49393a05397450978507c4ef1", MD5DigestUtils.generateAuth("GET", "/dir/index.html", "Mufasa",
				"Circle Of Life", "testrealm@host.com", "dcd98b7102dd2f0e8b11d0f600bfb0c093", "auth", "00000001", "0a4f113b"));
		// without qop: MD5(HA1:nonce:HA2)
		String ha1 = MD5DigestUtils.generateHash("u:r:p");
		String ha2 = MD5DigestUtils.generateHash("DESCRIBE:rtsp://127.0.0.1/live");
		// With qop, nonce count and client nonce all null, the answer is MD5(HA1:nonce:HA2) with
		// no qop fields.
		assertEquals(MD5DigestUtils.generateHash(ha1 + ":n:" + ha2), MD5DigestUtils.generateAuth("DESCRIBE", "rtsp://127.0.0.1/live", "u", "p", "r", "n", null, null, null));
	}
}
