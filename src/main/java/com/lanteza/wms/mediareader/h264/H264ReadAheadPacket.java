/*
 * Holds one sample queued for read-ahead: its kind, sample number, file offset and size, plus
 * where its bytes sit in the shared buffer. The constructor sets only the file-side fields;
 * boffset, buffer and isAfterTrigger keep their defaults until a read fills them in.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.JSON;

public class H264ReadAheadPacket
{
	public int type = -1;
	public long sample = -1;
	public long foffset = -1;
	public long size = 0;
	public long desc = 0;
	public int boffset = -1;
	public boolean isAfterTrigger = false;
	public byte[] buffer = null;
	
	public H264ReadAheadPacket()
	{
		
	}
	
	public H264ReadAheadPacket(int type, long sample, long foffset, long size, long desc)
	{
		this.type = type;
		this.sample = sample;
		this.foffset = foffset;
		this.size = size;
		this.desc = desc;
	}
	
	/**
	 * Copies every field, but buffer is assigned by reference, so the copy and the original share
	 * one array until a caller gives the copy its own buffer.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket pkt = new H264ReadAheadPacket();
		pkt.type = type;
		pkt.sample = sample;
		pkt.foffset = foffset;
		pkt.size = size;
		pkt.desc = desc;
		pkt.boffset = boffset;
		pkt.isAfterTrigger = isAfterTrigger;
		pkt.buffer = buffer;
		
		return pkt;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	public int getBufferOffet()
	{
		return boffset;
	}
	
	public boolean isAfterTrigger()
	{
		return isAfterTrigger;
	}

	public long getSize() 
	{
		return size;
	}
	
	public long getSampleDesc()
	{
		return desc;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.replace("", -12), sample, type, size, foffset, boffset, desc, isAfterTrigger);
	}
}
