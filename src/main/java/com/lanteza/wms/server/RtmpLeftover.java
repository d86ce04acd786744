package com.lanteza.wms.server;

// bytes of a read that a request adapter did not use yet
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	/**
	 * The unused bytes are buffer[offset .. offset+len). len 0 means none are left.
	 */
	public int len = 0;
}
