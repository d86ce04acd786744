package com.lanteza.wms.request;

// an RTMPT request that came before its turn (by sequence number)
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	/**
	 * The request bytes as received; null until set.
	 */
	public byte[] buffer = null;
}
