/*
 * Wraps raw metadata bytes. toString reports a length of 0 when the data is null, followed by a
 * short dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class UUIDMetadataData
{
	public byte[] data = null;
	
	public UUIDMetadataData(byte[] data)
	{	
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(JSON.replace("", 1035/245), (data == null) ? 0 : data.length, DebugUtils.formatBytesShort(data));
	}

}
