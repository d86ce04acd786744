package com.lanteza.wms.mediareader.webm.util;

/**
 * Reads EBML data from a byte range: element ids, variable length sizes and values.
 */
public class WebMRandomAccessReaderBuffer
{
	private byte[] buffer;
	private int position;
	private int end;

	public WebMRandomAccessReaderBuffer(byte[] buffer, int start, int end)
	{
		this.buffer = buffer;
		this.position = start;
		// end is clamped to the array length.
		this.end = Math.min(end, buffer.length);
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getEnd()
	{
		return end;
	}

	public int remaining()
	{
		return end - position;
	}

	public int read()
	{
		// Masked to 0..255 so bytes above 0x7f are not returned as negative.
		return buffer[position++] & 0xff;
	}

	private int vintLength(int first)
	{
		// The vint length is one plus the number of leading zero bits in the first byte. For
		// example, 0x1A (00011010) gives 4. A zero byte gives 9.
		int len = 1;
		int mask = 0x80;
		while (len <= 8 && (first & mask) == 0)
		{
			mask >>= 1;
			len++;
		}
		return len;
	}

	/** An element id with its marker bits kept; -1 if it does not fit. */
	public long readId()
	{
		int first = read();
		int len = vintLength(first);
		// Ids longer than 4 bytes, or ids whose remaining bytes pass end, give -1. Their first
		// byte has already been consumed.
		if (len > 4 || position + len - 1 > end)
			return -1;
		long id = first;
		for (int i = 1; i < len; i++)
			id = (id << 8) | read();
		return id;
	}

	/** A size with the marker bit removed; -1 for the unknown size (all ones). */
	public long readSize()
	{
		int first = read();
		int len = vintLength(first);
		if (len > 8 || position + len - 1 > end)
			return -1;
		// Strips the length marker. For example, 0x82 gives len 1, mask 0x7f and value 2.
		long value = first & (0xff >> len);
		// A size whose value bits are all ones is the unknown size. For example, the single byte
		// 0xFF returns -1.
		boolean allOnes = value == (0xff >> len);
		for (int i = 1; i < len; i++)
		{
			int b = read();
			allOnes &= b == 0xff;
			value = (value << 8) | b;
		}
		return allOnes ? -1 : value;
	}

	public long readUnsigned(int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | read();
		return value;
	}

	public double readFloat(int len)
	{
		if (len == 4)
			return Float.intBitsToFloat((int)readUnsigned(4));
		if (len == 8)
			return Double.longBitsToDouble(readUnsigned(8));
		// Floats of any size other than 4 or 8 bytes are skipped and read as 0.
		position += len;
		return 0;
	}

	public byte[] readBytes(int len)
	{
		byte[] b = new byte[len];
		System.arraycopy(buffer, position, b, 0, len);
		position += len;
		return b;
	}

	public String readString(int len)
	{
		// The string stops at the first zero byte, but the position still moves past all len
		// bytes.
		int n = 0;
		while (n < len && buffer[position + n] != 0)
			n++;
		String s = new String(buffer, position, n, java.nio.charset.StandardCharsets.UTF_8);
		position += len;
		return s;
	}
}
