package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class CollectionUtils
{
	public static int size(Collection<?> c)
	{
		return c == null ? 0 : c.size();
	}

	public static boolean isEmpty(Collection<?> c)
	{
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m)
	{
		return m == null || m.isEmpty();
	}

	/**
	 * Gives null for a null map and when no key is at or below key; floorValue does the same.
	 */
	public static <K, V> K floorKey(TreeMap<K, V> map, K key)
	{
		return map == null ? null : map.floorKey(key);
	}

	public static <K, V> V floorValue(TreeMap<K, V> map, K key)
	{
		if (map == null)
			return null;
		Map.Entry<K, V> e = map.floorEntry(key);
		return e == null ? null : e.getValue();
	}
}
