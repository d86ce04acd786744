package com.lanteza.util;

// an output stream that may keep a reference to the bytes instead of copying them
public interface IFasterByteArrayWriteReference
{
	/**
	 * With isReference true, callers should leave the bytes unchanged afterwards, since they may
	 * be kept.
	 */
	public void write(byte[] buffer, int offset, int len, boolean isReference);
}
