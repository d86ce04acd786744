package com.lanteza.wms.amf;

// A piece of a message body as it came in one chunk.
public class AMFObjChunk
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk()
	{
	}

	/**
	 * keeps the array as given, without copying it
	 */
	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
