package com.lanteza.util;

/**
 * Reads ints of a given bit width from a stream of bits.
 */
public interface IBitReader
{
	public int getInt(int bits);

	public int peekInt(int bits);

	public void skip(int bits);

	public int remaining();
}
