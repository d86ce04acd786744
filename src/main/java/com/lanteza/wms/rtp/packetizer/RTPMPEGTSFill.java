package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

/**
 * Stuffing bytes (0xFF) for the adaptation field of a 188 byte MPEG-TS packet.
 */
public class RTPMPEGTSFill
{
	/**
	 * One shared static array. Callers copy from it and must never write into it.
	 */
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xff);
	}
}
