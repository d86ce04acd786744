package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import java.util.Arrays;

/**
 * An in-memory buffer written like a random access file, used to build abst boxes whose sizes are filled
 * in after their content.
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// The minimum of 16 means a zero or negative size still gives a buffer that doubling can
		// grow.
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private final void ensure(int size)
	{
		// Growing to at least double keeps a run of single-byte writes from copying the array on
		// every write.
		if (size > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(size, buffer.length * 2));
	}

	public long getFilePointer()
	{
		return position;
	}

	public void seek(long pos)
	{
		// Seeking past length is allowed. A later write there leaves zeros in the gap and extends
		// length.
		position = (int)pos;
	}

	public void write(int b)
	{
		ensure(position + 1);
		buffer[position++] = (byte)b;
		length = Math.max(length, position);
	}

	public void write(byte[] bytes)
	{
		write(bytes, 0, bytes.length);
	}

	public void write(byte[] bytes, int offset, int len)
	{
		ensure(position + len);
		System.arraycopy(bytes, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	/**
	 * Writes the size of the box that starts at atomPos (from there to the current position) as its first
	 * four bytes, big-endian.
	 */
	public void writeAtomSize(long atomPos)
	{
		int pos = (int)atomPos;
		int size = position - pos;
		// Example: a box starting at 8 with position at 40 has size 32, stored as 00 00 00 20.
		ensure(pos + 4);
		buffer[pos] = (byte)(0xFF & (size >> 24));
		buffer[pos + 1] = (byte)(0xFF & (size >> 16));
		buffer[pos + 2] = (byte)(0xFF & (size >> 8));
		buffer[pos + 3] = (byte)(0xFF & size);
		length = Math.max(length, pos + 4);
	}

	public long length()
	{
		return length;
	}

	public void close()
	{
	}

	public byte[] toArray()
	{
		// Returns only the bytes up to length, not the spare capacity.
		return Arrays.copyOf(buffer, length);
	}
}
