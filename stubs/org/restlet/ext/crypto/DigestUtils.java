// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.ext.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Digest helpers. */
public class DigestUtils
{
	/** HMAC-SHA256 of the text with the key */
	public static byte[] toHMacSha256(String text, String key)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			byte[] keyBytes = key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
			mac.init(new SecretKeySpec(keyBytes.length == 0 ? new byte[1] : keyBytes, "HmacSHA256"));
			return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
