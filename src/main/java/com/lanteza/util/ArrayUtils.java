package com.lanteza.util;

public class ArrayUtils
{
	public static boolean isEmpty(Object[] a)
	{
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(byte[] a)
	{
		return a == null || a.length == 0;
	}

	/**
	 * length and getLength agree, and null counts as 0.
	 */
	public static int length(byte[] a)
	{
		return a == null ? 0 : a.length;
	}

	public static int getLength(Object[] a)
	{
		return a == null ? 0 : a.length;
	}

	public static int getLength(byte[] a)
	{
		return a == null ? 0 : a.length;
	}
}
