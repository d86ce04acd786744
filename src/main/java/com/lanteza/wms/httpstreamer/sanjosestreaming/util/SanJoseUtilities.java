package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

/**
 * Helpers of the HDS (F4F) writers.
 */
public class SanJoseUtilities
{
	/**
	 * Bytes a string takes in an abst box: its UTF-8 bytes and the terminating zero.
	 */
	public static int getABSTStringLength(String str)
	{
		// A null string still takes one byte, its terminating zero.
		if (str == null)
			return 1;
		// The length is counted in UTF-8 bytes, not chars: "abc" takes 3 bytes plus the zero, so
		// 4.
		return str.getBytes(java.nio.charset.StandardCharsets.UTF_8).length + 1;
	}

	/**
	 * The packet of a holder as an FLV tag: 11 byte tag header, payload, 4 byte previous tag size.
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder == null ? null : holder.getPacket();
		if (packet == null)
			return null;
		byte[] data = packet.getData();
		if (data == null)
			return null;

		int len = data.length;
		long timecode = holder.getTimecode();
		byte[] out = new byte[11 + len + 4];
		out[0] = (byte)holder.getType();
		// The payload size is written as 24 bits, big-endian.
		out[1] = (byte)(0xFF & (len >> 16));
		out[2] = (byte)(0xFF & (len >> 8));
		out[3] = (byte)(0xFF & len);
		out[4] = (byte)(0xFF & (timecode >> 16));
		out[5] = (byte)(0xFF & (timecode >> 8));
		out[6] = (byte)(0xFF & timecode);
		// The low 24 bits of the timecode go first and its top byte last, as the extended
		// timestamp. Bytes 8 to 10 stay zero.
		out[7] = (byte)(0xFF & (timecode >> 24));
		System.arraycopy(data, 0, out, 11, len);
		// The previous tag size counts the header and payload but not its own 4 bytes: a 100 byte
		// payload gives 111.
		int tagSize = len + 11;
		out[11 + len] = (byte)(0xFF & (tagSize >> 24));
		out[12 + len] = (byte)(0xFF & (tagSize >> 16));
		out[13 + len] = (byte)(0xFF & (tagSize >> 8));
		out[14 + len] = (byte)(0xFF & tagSize);
		return out;
	}
}
