/*
 * Holds type and codec integers, both defaulting to -1, together with codec details. toString
 * formats all three, and the codec info is printed through its own string form.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type = -1;
	public int codec = -1;
	public IMediaCodecInfo codecInfo = null;
	
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{	
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}
	
	public String toString()
	{
		return String.format(JSON.replace("", 17 * 19), type, codec, codecInfo);
	}

}
