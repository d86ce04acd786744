// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.engine.util;

/** Base64 encoding (RFC 4648). */
public class Base64
{
	public static String encode(byte[] bytes, boolean newlines)
	{
		if (newlines)
			return java.util.Base64.getMimeEncoder().encodeToString(bytes);
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String encoded)
	{
		return java.util.Base64.getMimeDecoder().decode(encoded);
	}
}
