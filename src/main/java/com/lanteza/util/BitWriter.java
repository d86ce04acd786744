package com.lanteza.util;

// Writes big-endian bit fields into a byte array.
public class BitWriter
{
	private byte[] buffer;
	private int offset = 0;
	private int length;
	private int bitPos = 0;

	public BitWriter(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public BitWriter(byte[] buffer, int length)
	{
		this(buffer, 0, length);
	}

	public BitWriter(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
	}

	public void putInt(int bits, int value)
	{
		// A negative int is sign-extended, but only the low bits are written, so the output is the
		// same.
		putLong(bits, value);
	}

	public void putLong(int bits, long value)
	{
		// Writes the low bits of value, most significant first. Each bit is set or cleared, so
		// earlier contents are overwritten.
		for (int i = bits - 1; i >= 0; i--)
		{
			int idx = offset + (bitPos >> 3);
			int shift = 7 - (bitPos & 7);
			if (((value >> i) & 1) != 0)
				buffer[idx] |= (byte)(1 << shift);
			else
				buffer[idx] &= (byte)~(1 << shift);
			bitPos++;
		}
	}

	public int count()
	{
		return bitPos;
	}

	public int remaining()
	{
		return length * 8 - bitPos;
	}
}
