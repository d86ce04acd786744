package com.lanteza.util;

/**
 * Int view of FastTypeBuffer; each method forwards to its int variant, so behaviour lives in the
 * base class.
 */
public class FastIntBuffer extends FastTypeBuffer implements IFastIntBuffer
{
	public int get(int index)
	{
		return getInt(index);
	}

	public int get(int index, int i)
	{
		return getInt(index, i);
	}

	public int binarySearch(int search)
	{
		return binarySearchInt(search);
	}

	public int binarySearch(int search, int i)
	{
		return binarySearchInt(search, i);
	}

	public void generateIndex()
	{
		generateIntIndex();
	}
}
