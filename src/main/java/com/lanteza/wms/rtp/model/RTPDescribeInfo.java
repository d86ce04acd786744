package com.lanteza.wms.rtp.model;

/**
 * Filled by a packetizer's getDescribeInfo. Fields left unset keep null or 0; the H.263 packetizer
 * never sets channels.
 */
public class RTPDescribeInfo
{
	private String sdpStr = null;
	private int timescale = 0;
	private int channels = 0;
	private int sdpTypeId = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
