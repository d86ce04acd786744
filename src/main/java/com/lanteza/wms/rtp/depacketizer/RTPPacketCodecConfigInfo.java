package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * Codec parameter sets; each field stays null until set.
 */
public class RTPPacketCodecConfigInfo
{
	public byte[] vps = null;
	public byte[] sps = null;
	public List<byte[]> psps = null;
	public List<byte[]> ppss = null;
}
