package com.lanteza.wms.protocol.wowz;

// A WOWZ peer marks its handshake block (C1 or S1): bytes 8..11 are "WOWZ" and bytes 12..15 its protocol version.
public class WOWZUtils
{
	public static final byte[] MARKER = {'W', 'O', 'W', 'Z'};
	public static final int MARKER_OFFSET = 8;

	public static int getWOWZVersion(byte[] handshake, int offset)
	{
		// Null or too short counts as no marker. The check needs offset + 16 bytes: 8 before the
		// marker, 4 marker bytes and 4 version bytes.
		if (handshake == null || handshake.length < offset + MARKER_OFFSET + 8)
			return 0;
		for (int i = 0; i < MARKER.length; i++)
			if (handshake[offset + MARKER_OFFSET + i] != MARKER[i])
				return 0;
		int p = offset + MARKER_OFFSET + 4;
		// Big-endian; & 0xff stops a negative byte from spreading ones into the higher bits.
		return ((handshake[p] & 0xff) << 24) | ((handshake[p + 1] & 0xff) << 16) | ((handshake[p + 2] & 0xff) << 8) | (handshake[p + 3] & 0xff);
	}

	// version the client offers in C1 (0 = plain RTMP)
	public static int getWOWZClientVersion(byte[] c1, int offset)
	{
		return getWOWZVersion(c1, offset);
	}

	// version the server answers in S1 (0 = plain RTMP)
	public static int getWOWZServerVersion(byte[] s1, int offset)
	{
		return getWOWZVersion(s1, offset);
	}

	public static void setWOWZVersion(byte[] handshake, int offset, int version)
	{
		// The caller must supply at least offset + 16 bytes; the marker and version overwrite
		// bytes 8..15.
		System.arraycopy(MARKER, 0, handshake, offset + MARKER_OFFSET, MARKER.length);
		int p = offset + MARKER_OFFSET + 4;
		handshake[p] = (byte)(version >> 24);
		handshake[p + 1] = (byte)(version >> 16);
		handshake[p + 2] = (byte)(version >> 8);
		handshake[p + 3] = (byte)version;
	}
}
