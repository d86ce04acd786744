package com.lanteza.io;

// a buffer of file data read at a position
public class FileChunk
{
	/**
	 * File offset this chunk was, or will be, read from.
	 */
	private long pos;
	private int size;
	private int length = 0;
	private byte[] buffer = null;

	public FileChunk(long pos, int size)
	{
		this.pos = pos;
		this.size = size;
	}

	public void allocate()
	{
		// Keeps an existing buffer of at least size bytes and allocates only when it is missing or
		// too small.
		if (buffer == null || buffer.length < size)
			buffer = new byte[size];
	}

	public byte[] getBuffer() { return buffer; }
	public void setBuffer(byte[] buffer) { this.buffer = buffer; }
	public long getPos() { return pos; }
	public void setPos(long pos) { this.pos = pos; }
	public long getLength() { return length; }
	public void setLength(int length) { this.length = length; }
	public int getSize() { return size; }
}
