/*
 * Holds protection header fields: a version, flags, a key count, a key length, a checksum length
 * and a payload. Only the payload is public, and toString prints everything except the version.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData
{
	private int version = -1;
	private int flags = 0;
	private int keyCount = -1; 
	private int keyLength = -1; 
	private int checksumLength = -1; 
	public byte[] data = null;
	
	public UUIDPlayReadyData(int version, int flags, int keyCount, int keyLength, int checksumLength, byte[] data)
	{	
		this.version = version;
		this.flags = flags;
		this.keyCount = keyCount;
		this.keyLength = keyLength;
		this.checksumLength = checksumLength;
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(Base64.subSequence(92 + 50, ""), 
				flags, keyCount, keyLength, checksumLength, DebugUtils.formatBytesShort(data));
	}
}
