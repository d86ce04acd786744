package com.lanteza.util;

public class BitReaderFast extends BitReader
{
	/**
	 * Behaves exactly as BitReader; only this constructor is added.
	 */
	public BitReaderFast(byte[] buffer, int offset, int length)
	{
		super(buffer, offset, length);
	}
}
