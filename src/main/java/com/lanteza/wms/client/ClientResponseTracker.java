package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks one response (a group of packets written in one go) to a client: its size, how much of it is
 * still on the way, and any info the players attach to it.
 */
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 marks a time not yet set.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = null;

	public synchronized long incTotalSize(long bytes)
	{
		// Growing size and remaining together leaves getSent unchanged until decRemaingSize
		// reports progress.
		size += bytes;
		remaining += bytes;
		return size;
	}

	public synchronized long decRemaingSize(long bytes)
	{
		// Clamped at zero: size 100, remaining 30, dec 50 leaves remaining 0 and getSent 100.
		remaining -= bytes;
		if (remaining < 0)
			remaining = 0;
		return remaining;
	}

	public synchronized int incPacketCount()
	{
		return ++packetCount;
	}

	public synchronized int decPacketCount()
	{
		// Extra decrements are ignored, so the count stops at zero.
		if (packetCount > 0)
			packetCount--;
		return packetCount;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized long getSendTime()
	{
		return sendTime;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized long getCompleteTime()
	{
		return completeTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		if (info == null)
			info = new HashMap<String, Object>();
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info == null ? null : info.get(key);
	}
}
