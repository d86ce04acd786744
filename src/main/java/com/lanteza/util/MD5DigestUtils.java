package com.lanteza.util;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	/**
	 * Digest of the UTF-8 bytes of str. Any failure, a null str included, comes back wrapped in an
	 * unchecked RuntimeException.
	 */
	public static byte[] generateHashBytes(String str)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			return md.digest(str.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hex text of the MD5 digest of str, as BufferUtils encodes it.
	 */
	public static String generateHash(String str)
	{
		return BufferUtils.encodeHexString(generateHashBytes(str));
	}

	// RFC 2617 digest response: MD5(HA1:nonce[:nc:cnonce:qop]:HA2), HA1 = MD5(user:realm:password), HA2 = MD5(method:uri)
	public static String generateAuth(String method, String uri, String userName, String password, String realm, String nonce, String qop, String nonceCount, String clientNonce)
	{
		String ha1 = generateHash(userName + ":" + realm + ":" + password);
		String ha2 = generateHash(method + ":" + uri);
		// With no qop the shorter form is used, and nonceCount and clientNonce are ignored.
		if (qop == null || qop.length() == 0)
			return generateHash(ha1 + ":" + nonce + ":" + ha2);
		return generateHash(ha1 + ":" + nonce + ":" + nonceCount + ":" + clientNonce + ":" + qop + ":" + ha2);
	}

	public static String generateAuthHTTP(String method, String uri, String userName, String password, String realm, String nonce, String qop, String nonceCount, String clientNonce)
	{
		return generateAuth(method, uri, userName, password, realm, nonce, qop, nonceCount, clientNonce);
	}
}
