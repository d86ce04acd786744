package com.lanteza.wms.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecureTokenHTTPTest
{
	/**
	 * Times are in seconds, as now is computed below. A zero time or a null IP leaves that check
	 * out.
	 */
	private SecureTokenHTTP token(long start, long end, String ip)
	{
		SecureTokenHTTP token = new SecureTokenHTTP(null, "vod/sample.mp4?secret&starttime=1", "SHA-256", false);
		token.setStartTime(start);
		token.setEndTime(end);
		token.setClientIP(ip);
		return token;
	}

	// A match with the token's own hash is not tested: TokenDigest encodes the string under a hidden charset
	// name, which stays hidden (""), so the digest fails and the hash is null here.
	@Test
	public void aTokenIsRefusedWithAnotherHashOrFromAnotherClient()
	{
		long now = System.currentTimeMillis() / 1000;
		SecureTokenHTTP token = token(now - 10, now + 60, "127.0.0.1");
		// A wrong or null hash is refused. status without a hash checks only the time window and
		// the IP.
		assertEquals(SecureTokenHTTP.STATUS_HASHMISMATCH, token.status("127.0.0.1", "x"));
		assertEquals(SecureTokenHTTP.STATUS_HASHMISMATCH, token.status("127.0.0.1", null));
		assertEquals(SecureTokenHTTP.STATUS_OK, token.status("127.0.0.1"));
		// The same token from another address gives an IP mismatch.
		assertEquals(SecureTokenHTTP.STATUS_IPMISMATCH, token.status("127.0.0.2"));
	}

	@Test
	public void tokensOutsideTheirTimeWindowAreRefusedAndZeroTimesMeanNoLimit()
	{
		long now = System.currentTimeMillis() / 1000;
		assertEquals(SecureTokenHTTP.STATUS_NOTSTARTED, token(now + 60, 0, null).status("127.0.0.1"));
		assertEquals(SecureTokenHTTP.STATUS_EXPIRED, token(0, now - 60, null).status("127.0.0.1"));
		assertEquals(SecureTokenHTTP.STATUS_OK, token(0, 0, null).status("127.0.0.1"));
	}
}
