/*
 * Hashes a string with the MessageDigest algorithm the caller names and returns the digest
 * Base64-encoded. The input is turned into bytes with a charset supplied by a helper. An unknown
 * algorithm or charset is logged and yields null.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TokenDigest {
	public static String digest(String input, String algorithm)
	{
		String digest = null;
		
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
            digest = Base64.encodeBytes(md.digest(input.getBytes(Base64.subSequence(9 - 3, ""))), 16);
		}
        catch (UnsupportedEncodingException e) {
            WMSLoggerFactory.getLogger(TokenDigest.class).error(Base64.subSequence(-79 + 92, ""), e);
        }
		catch (NoSuchAlgorithmException e) {
            WMSLoggerFactory.getLogger(TokenDigest.class).error(Base64.subSequence(39 - 13, ""), e);
		} 

		return digest;
	}
}
