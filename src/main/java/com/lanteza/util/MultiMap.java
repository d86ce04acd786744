package com.lanteza.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// A map from a key to the list of values put under it.
public class MultiMap<K,V>
{
	private Map<K, ArrayList<V>> map = new HashMap<K, ArrayList<V>>();

	/**
	 * Values pile up in the order they are put, and duplicates are kept.
	 */
	public void put(K key, V value)
	{
		ArrayList<V> list = map.get(key);
		if (list == null)
		{
			list = new ArrayList<V>();
			map.put(key, list);
		}
		list.add(value);
	}

	/**
	 * Null for a key never put or already removed, not an empty list. The list returned is the one
	 * held inside.
	 */
	public ArrayList<V> get(K key)
	{
		return map.get(key);
	}

	public boolean containsKey(K key)
	{
		return map.containsKey(key);
	}

	public Set<K> keySet()
	{
		return map.keySet();
	}

	public ArrayList<V> remove(K key)
	{
		return map.remove(key);
	}

	public int size()
	{
		return map.size();
	}
}
