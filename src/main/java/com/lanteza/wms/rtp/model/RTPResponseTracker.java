package com.lanteza.wms.rtp.model;

/**
 * Follows the bytes and packets of one RTSP response as they are queued and written.
 */
public class RTPResponseTracker
{
	/**
	 * totalSize only grows; remaining falls as bytes are written. Neither is checked against zero,
	 * so remaining can go negative.
	 */
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 until set.
	 */
	private long sendTime = -1;
	private long completeTime = -1;

	/**
	 * Returns the new value from inside the lock, so the caller sees a consistent count.
	 */
	public synchronized long incTotalSize(long size)
	{
		totalSize += size;
		remaining += size;
		return remaining;
	}

	public synchronized long decRemaingSize(long size)
	{
		remaining -= size;
		return remaining;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getTotalSize()
	{
		return totalSize;
	}

	public synchronized int incPacketCount()
	{
		return ++packetCount;
	}

	public synchronized int decPacketCount()
	{
		return --packetCount;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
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
}
