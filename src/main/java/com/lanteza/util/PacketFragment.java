package com.lanteza.util;

public class PacketFragment implements IPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public PacketFragment()
	{
	}

	/**
	 * The whole buffer. A null buffer gives length zero.
	 */
	public PacketFragment(byte[] buffer)
	{
		this.buffer = buffer;
		this.offset = 0;
		this.len = buffer == null ? 0 : buffer.length;
	}

	/**
	 * The buffer is not copied, and offset and len are taken unchecked.
	 */
	public PacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}
}
