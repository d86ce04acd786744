package com.lanteza.util;

import java.util.TreeMap;

public class TreeMapUtils
{
	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		return map.ceilingKey(key);
	}

	public static <K, V> K floorKey(TreeMap<K, V> map, K key)
	{
		return map.floorKey(key);
	}

	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		// A copy of the range, so later changes to either map leave the other as it was.
		return new TreeMap<K, V>(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
	}
}
