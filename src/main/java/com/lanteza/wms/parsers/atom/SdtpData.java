/*
 * Pairs a version with a raw payload. toString prints the version, the payload length and a short
 * byte dump without newlines, so data must not be null.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public int version = -1;
	public byte[] data = null;
	
	public SdtpData(int version, byte[] data)
	{	
		this.version = version;
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(Base64.subSequence(4 - 54, ""), version, data.length, DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}
}
