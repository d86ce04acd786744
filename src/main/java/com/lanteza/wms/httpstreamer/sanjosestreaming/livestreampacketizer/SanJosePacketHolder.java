/*
 * Carries one media packet with its type, codec, timecode, key-frame and codec-config flags, plus
 * an optional metadata packet and codec info. The full constructor sets dataLen from the packet
 * size, except for codec-config packets. The other members are plain accessors.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class SanJosePacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	/**
	 * Media payload bytes; a codec-config packet or a null packet leaves this at 0, so neither
	 * counts as data.
	 */
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	/**
	 * Leaves every field at its default, including a null packet and dataLen 0.
	 */
	public SanJosePacketHolder()
	{}
	
	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		
		if(packet != null)
		{
			if(!codecConfig)
				this.dataLen += packet.getSize();
		}
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public long getTimecode()
	{
		return timecode;
	}

	/**
	 * No setter changes duration or packetCount here, so both read 0 unless set elsewhere in this
	 * class.
	 */
	public int getDuration()
	{
		return duration;
	}

	public int getPacketCount()
	{
		return packetCount;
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
	
	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
	
	/**
	 * Formats five arguments with the pattern returned by Base64.subSequence: type, codec, one of
	 * two strings chosen by codecConfig, timecode and dataLen. The pattern must accept those five
	 * arguments in that order.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(4+7, ""), type, codec, codecConfig?JSON.replace("", 827/177):JSON.replace("", 211/45), timecode, dataLen);
	}
}
