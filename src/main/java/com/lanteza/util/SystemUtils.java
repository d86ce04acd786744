package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	// seconds between 1900-01-01 (NTP era) and 1970-01-01
	private static final long NTP_OFFSET_SECS = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, (Map)null);
	}

	// replaces ${name} with the value from the map, else a system property, else an environment variable
	public static String expandEnvironmentVariables(String str, Map map)
	{
		if (str == null || str.indexOf("${") < 0)
			return str;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			// A ${ with no closing brace ends the scan, and the rest is copied as it is.
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (start < 0 || end < 0)
			{
				sb.append(str.substring(pos));
				break;
			}
			sb.append(str, pos, start);
			String name = str.substring(start + 2, end);
			Object value = map == null ? null : map.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			// A name found nowhere is left in the output as ${name}.
			sb.append(value == null ? str.substring(start, end + 1) : value.toString());
			// Replaced text is not scanned again, so a value holding ${...} stays literal.
			pos = end + 1;
		}
		return sb.toString();
	}

	// milliseconds since 1970 to a 64 bit NTP timestamp (32.32 fixed point seconds since 1900)
	public static long toNTPTime(long millis)
	{
		long secs = millis / 1000 + NTP_OFFSET_SECS;
		// Milliseconds are scaled to 2^32 units per second: 500 ms gives 0x80000000.
		long frac = ((millis % 1000) << 32) / 1000;
		return (secs << 32) | frac;
	}

	public static void addBouncyCastleSecurityProvider()
	{
		try
		{
			// An already registered BC provider is kept, so repeated calls add it only once.
			if (Security.getProvider("BC") != null)
				return;
			// Loaded by name so the class need not be present at compile time.
			Class<?> c = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
			Security.addProvider((Provider)c.getDeclaredConstructor().newInstance());
		}
		catch (Throwable e)
		{
			// provider not on the class path: the JDK's providers serve
		}
	}
}
