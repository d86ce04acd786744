package com.lanteza.util;

/**
 * Grants bytes to send in portions of what a caller asks for.
 */
public interface IBandwidthThrottler
{
	// how many of the wanted bytes may go now (waits for at least one)
	public long getByteAllocation(long wanted);
}
