package com.lanteza.wms.mediawriter.webm;

import java.util.Arrays;

/**
 * A growable byte buffer the EBML writer writes into at a position.
 */
public class WebMWriterOutputStream
{
	private byte[] buffer;
	private int position = 0;
	private int size = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private void ensure(int end)
	{
		// Grows at least twofold, so many small writes do not copy the buffer each time.
		if (end > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(end, buffer.length * 2));
	}

	public void write(int b)
	{
		ensure(position + 1);
		buffer[position++] = (byte)b;
		// size keeps the furthest byte written, so writing back at an earlier position, such as a
		// size field, never shrinks it.
		size = Math.max(size, position);
	}

	public void write(byte[] b, int off, int len)
	{
		ensure(position + len);
		System.arraycopy(b, off, buffer, position, len);
		position += len;
		size = Math.max(size, position);
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		// Moving past the end extends size; the gap bytes are zero, since the buffer starts and
		// grows zero-filled.
		ensure(position);
		this.position = position;
		size = Math.max(size, position);
	}

	public int size()
	{
		return size;
	}

	/** The bytes written: a copy of exactly that length when trimmed, else the buffer itself. */
	public byte[] getBuffer(boolean trim)
	{
		// The untrimmed buffer may be longer than size().
		return trim ? Arrays.copyOf(buffer, size) : buffer;
	}
}
