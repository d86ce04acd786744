package com.lanteza.util;

/**
 * Long view of FastTypeBuffer; each method forwards to its long variant, so behaviour lives in the
 * base class.
 */
public class FastLongBuffer extends FastTypeBuffer implements IFastLongBuffer
{
	public long get(int index)
	{
		return getLong(index);
	}

	public long get(int index, int i)
	{
		return getLong(index, i);
	}

	public int binarySearch(long search)
	{
		return binarySearchLong(search);
	}

	public int binarySearch(long search, int i)
	{
		return binarySearchLong(search, i);
	}

	public void generateIndex()
	{
		generateLongIndex();
	}
}
