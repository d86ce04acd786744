package com.lanteza.util;

// Reads big-endian bit fields from a byte array.
public class BitReader implements IBitReader
{
	protected byte[] buffer;
	protected int offset;
	protected int length;
	protected int bitPos = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public BitReader(byte[] buffer, int length)
	{
		this(buffer, 0, length);
	}

	public BitReader(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
	}

	public int getBit()
	{
		// Bit 0 is the top bit of buffer[offset], and bitPos counts on from there.
		int b = (buffer[offset + (bitPos >> 3)] >> (7 - (bitPos & 7))) & 1;
		bitPos++;
		return b;
	}

	public long getLong(int bits)
	{
		long v = 0;
		for (int i = 0; i < bits; i++)
			v = (v << 1) | getBit();
		return v;
	}

	public int getInt(int bits)
	{
		// For widths over 32, only the low 32 bits are kept.
		return (int)getLong(bits);
	}

	// two's complement field of the given width
	public int getIntSigned(int bits)
	{
		int v = getInt(bits);
		// With 3 bits, 111 is 7; the top bit is set, so the result is 7 - 8 = -1. Width 32 is
		// already signed by the int cast.
		if (bits < 32 && (v & (1 << (bits - 1))) != 0)
			v -= (1 << bits);
		return v;
	}

	public int peekInt(int bits)
	{
		int save = bitPos;
		int v = getInt(bits);
		bitPos = save;
		return v;
	}

	public void skip()
	{
		bitPos++;
	}

	public void skip(int bits)
	{
		bitPos += bits;
	}

	// bits left
	public int remaining()
	{
		return length * 8 - bitPos;
	}

	// bits read
	public int count()
	{
		return bitPos;
	}

	// unsigned Exp-Golomb code ue(v)
	public int readExpGolomb()
	{
		// Counts zero bits and consumes the 1 that ends them, then reads that many bits. For 00101
		// that is 2 zeros and suffix 01, so the value is (4 - 1) + 1 = 4, and a lone 1 gives 0.
		int zeros = 0;
		while (remaining() > 0 && getBit() == 0)
			zeros++;
		if (zeros == 0)
			return 0;
		return (int)((1L << zeros) - 1 + getLong(zeros));
	}

	// signed Exp-Golomb code se(v)
	public int readExpGolombSigned()
	{
		int k = readExpGolomb();
		// Maps 1 to 1, 2 to -1, 3 to 2 and 4 to -2.
		return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
	}
}
