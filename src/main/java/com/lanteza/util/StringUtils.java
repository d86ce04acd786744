package com.lanteza.util;

import java.util.Collection;
import java.util.Map;

public class StringUtils
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static int length(String s)
	{
		return s == null ? 0 : s.length();
	}

	public static String valueOf(Object o)
	{
		// Null gives the text "null", as String.valueOf does.
		return o == null ? "null" : o.toString();
	}

	// value as a decimal string left-padded with zeros to len digits
	public static String intToStr(int value, int len)
	{
		// Longer values are not cut: intToStr(12345, 3) gives 12345.
		StringBuilder sb = new StringBuilder(Integer.toString(value));
		while (sb.length() < len)
			sb.insert(0, '0');
		return sb.toString();
	}

	// value as a hexadecimal string (lower case) left-padded with zeros to len digits
	public static String intToHexStr(int value, int len)
	{
		// A negative value gives its two's complement digits, so -1 gives ffffffff.
		StringBuilder sb = new StringBuilder(Integer.toHexString(value));
		while (sb.length() < len)
			sb.insert(0, '0');
		return sb.toString();
	}

	// elapsed milliseconds as "[Nd ]HH:MM:SS.mmm"
	public static String stampToString(long stamp)
	{
		return stampToStringNoUnits(stamp);
	}

	public static String stampToStringNoUnits(long stamp)
	{
		// For example, 90061001 gives 1d 01:01:01.001. Hours wrap at 24 into days.
		boolean neg = stamp < 0;
		if (neg)
			stamp = -stamp;
		long ms = stamp % 1000;
		long secs = stamp / 1000;
		long days = secs / 86400;
		String ret = String.format("%02d:%02d:%02d.%03d", (secs / 3600) % 24, (secs / 60) % 60, secs % 60, ms);
		if (days > 0)
			ret = days + "d " + ret;
		return (neg ? "-" : "") + ret;
	}

	// "[[HH:]MM:]SS[.mmm]" to milliseconds
	public static long stringToMilliseconds(String str)
	{
		if (str == null)
			return 0;
		str = str.trim();
		long ms = 0;
		int dot = str.lastIndexOf('.');
		if (dot >= 0)
		{
			// The fraction is cut or padded to three digits, so .5 gives 500 ms and .12345 gives
			// 123.
			String frac = (str.substring(dot + 1) + "000").substring(0, 3);
			ms = Long.parseLong(frac);
			str = str.substring(0, dot);
		}
		long secs = 0;
		for (String part : str.split(":"))
			secs = secs * 60 + (part.length() == 0 ? 0 : Long.parseLong(part.trim()));
		return secs * 1000 + ms;
	}

	/**
	 * Null gives {}. Elements are joined with ", " as in {a, b}.
	 */
	public static String toStringList(Collection<?> list)
	{
		StringBuilder sb = new StringBuilder("{");
		boolean first = true;
		if (list != null)
		{
			for (Object o : list)
			{
				if (!first)
					sb.append(", ");
				sb.append(o);
				first = false;
			}
		}
		sb.append("}");
		return sb.toString();
	}

	public static String toStringList(Object[] list)
	{
		return toStringList(list == null ? null : java.util.Arrays.asList(list));
	}

	public static String toStringList(Map<?, ?> map)
	{
		StringBuilder sb = new StringBuilder("{");
		boolean first = true;
		if (map != null)
		{
			for (Map.Entry<?, ?> e : map.entrySet())
			{
				if (!first)
					sb.append(", ");
				sb.append(e.getKey()).append(": ").append(e.getValue());
				first = false;
			}
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * True when both are null or both hold the same characters.
	 */
	public static boolean equals(String s1, String s2)
	{
		return s1 == null ? s2 == null : s1.equals(s2);
	}
}
