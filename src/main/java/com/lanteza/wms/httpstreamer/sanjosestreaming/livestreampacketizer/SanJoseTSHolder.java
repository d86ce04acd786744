package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.JSON;

/**
 * Holds one media item by reference: len bytes of block from offset, with its type, codec and
 * timecode. The constructor keeps the caller's array, so it must not be reused while this holder
 * is in use.
 */
public class SanJoseTSHolder
{
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	/**
	 * dataLen, key and duration are not set by the constructor and stay 0 or false until their
	 * setters are called.
	 */
	private int dataLen = 0;
	private boolean key = false;
	private int type = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = -1;

	public SanJoseTSHolder(int type,int codec,byte[] block,int offset,int len,long timecode)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
	}

	public boolean isKey() 
	{
		return key;
	}

	public void setKey(boolean key) 
	{
		this.key = key;
	}

	public byte[] getBlock() 
	{
		return block;
	}

	public void setBlock(byte[] block) 
	{
		this.block = block;
	}

	public long getTimecode() 
	{
		return timecode;
	}

	public void setTimecode(long timecode) 
	{
		this.timecode = timecode;
	}

	public int getDuration() 
	{
		return duration;
	}

	public void setDuration(int duration) 
	{
		this.duration = duration;
	}

	public int getCodec() 
	{
		return codec;
	}

	public void setCodec(int codec) 
	{
		this.codec = codec;
	}

	public int getType() 
	{
		return type;
	}

	public void setType(int type) 
	{
		this.type = type;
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

	public int getDataLen() {
		return dataLen;
	}

	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.replace("", 756 / 111), 
				type,
				key,
				codec,
				timecode,
				duration,
				offset,
				len,
				dataLen);
	}
}
