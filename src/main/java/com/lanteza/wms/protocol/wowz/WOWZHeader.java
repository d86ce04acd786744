/*
 * Describes one chunk header and chooses how wide each variable field is encoded. Callers fill
 * cid, size, timecode, isTimecodeAbs, src and isProtocol, then call updateFlags, because
 * WOWZSession sizes, writes and reads the header from the flags byte alone.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WOWZHeader
{
	public byte flags = 0;
	public int type = 0;
	public int cid = 0;
	public int size = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public boolean isProtocol = false;
	public int src = 0;
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Base64.subSequence(1106/220, ""));
		sb.append(flags);
		sb.append(Base64.subSequence(23*59, ""));
		sb.append(type);
		sb.append(Base64.subSequence(48-40, ""));
		sb.append(cid);
		sb.append(JSON.replace("", 21-(-27)));
		sb.append(size);
		sb.append(Base64.subSequence(1160/179, ""));
		sb.append(isTimecodeAbs);
		sb.append(JSON.replace("", -25+102));
		sb.append(timecode);
		sb.append("");
		return sb.toString();
	}
	
	/**
	 * Rebuilds flags from scratch on each call. Example: an absolute timecode of 5 with cid 300
	 * gives 0x08|0x01 = 0x09, so the timecode takes 4 bytes and the cid takes 3.
	 */
	public void updateFlags()
	{
		flags = 0;
		if (cid > 0xFF)
			flags |= 0x01;
		if (size > 0xFFFF)
			flags |= 0x02;
		if (isTimecodeAbs)
		{
			flags |= 0x08;
			if (timecode > 0xFFFFFFFFL)
				flags |= 0x04;
		}
		else
		{
			if (timecode > 0xFFL)
				flags |= 0x04;
		}
		if (src > 0xFF)
			flags |= 0x10;
		if (isProtocol)
			flags |= 0x20;
	}
}
