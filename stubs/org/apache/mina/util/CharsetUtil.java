// Stand-in for MINA's org.apache.mina.util.CharsetUtil: the JVM's default charset.
package org.apache.mina.util;

import java.nio.charset.Charset;

public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}

	public static String getDefaultCharsetName()
	{
		return Charset.defaultCharset().name();
	}
}
