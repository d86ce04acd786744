package com.lanteza.util;

// Counts messages and bytes in and out (and file bytes) and their rates per second since the last rate sample.
public class IOPerformanceCounter implements Cloneable
{
	private long messagesInCount = 0;
	private long messagesInBytes = 0;
	private long messagesOutCount = 0;
	private long messagesOutBytes = 0;
	private long messagesLossCount = 0;
	private long messagesLossBytes = 0;
	private long fileInBytes = 0;
	private long fileOutBytes = 0;
	/**
	 * Rates divide totals by time since construction; a clone keeps this start time.
	 */
	private long startTime = System.currentTimeMillis();

	public synchronized void incrementMessagesIn(int bytes)
	{
		messagesInCount++;
		messagesInBytes += bytes;
	}

	/**
	 * The long overloads return the new byte total, read under the same lock as the update.
	 */
	public synchronized long incrementMessagesIn(long bytes)
	{
		messagesInCount++;
		messagesInBytes += bytes;
		return messagesInBytes;
	}

	public synchronized void incrementMessagesIn(int bytes, int count)
	{
		messagesInCount += count;
		messagesInBytes += bytes;
	}

	public synchronized void incrementMessagesOut(int bytes)
	{
		messagesOutCount++;
		messagesOutBytes += bytes;
	}

	public synchronized long incrementMessagesOut(long bytes)
	{
		messagesOutCount++;
		messagesOutBytes += bytes;
		return messagesOutBytes;
	}

	public synchronized void incrementMessagesOut(int bytes, int count)
	{
		messagesOutCount += count;
		messagesOutBytes += bytes;
	}

	public synchronized long incrementMessagesOut(long bytes, long count)
	{
		messagesOutCount += count;
		messagesOutBytes += bytes;
		return messagesOutBytes;
	}

	/**
	 * Returns the new loss count, not bytes, unlike the other long overloads.
	 */
	public synchronized long incrementMessagesLoss(long bytes, long count)
	{
		messagesLossCount += count;
		messagesLossBytes += bytes;
		return messagesLossCount;
	}

	/**
	 * Adds bytes without counting a message.
	 */
	public synchronized void incrementBytesOut(int bytes)
	{
		messagesOutBytes += bytes;
	}

	public synchronized void incrementFileIn(int bytes)
	{
		fileInBytes += bytes;
	}

	public synchronized void incrementFileOut(int bytes)
	{
		fileOutBytes += bytes;
	}

	// this += (current - baseline)
	public synchronized void addDifference(IOPerformanceCounter current, IOPerformanceCounter baseline)
	{
		// A null baseline counts as zero, so all of current is added; this 10, current 25,
		// baseline 20 gives 15.
		if (baseline == null)
			baseline = new IOPerformanceCounter();
		messagesInCount += current.messagesInCount - baseline.messagesInCount;
		messagesInBytes += current.messagesInBytes - baseline.messagesInBytes;
		messagesOutCount += current.messagesOutCount - baseline.messagesOutCount;
		messagesOutBytes += current.messagesOutBytes - baseline.messagesOutBytes;
		messagesLossCount += current.messagesLossCount - baseline.messagesLossCount;
		messagesLossBytes += current.messagesLossBytes - baseline.messagesLossBytes;
		fileInBytes += current.fileInBytes - baseline.fileInBytes;
		fileOutBytes += current.fileOutBytes - baseline.fileOutBytes;
	}

	/**
	 * A shallow copy suffices as every field is a primitive; taken under the lock so the fields
	 * agree.
	 */
	public synchronized IOPerformanceCounter clone()
	{
		try
		{
			return (IOPerformanceCounter)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	private double rate(long value)
	{
		// Elapsed milliseconds; value * 1000 / ms is per second, e.g. 5000 bytes over 2500 ms is
		// 2000.0.
		long secs = (System.currentTimeMillis() - startTime);
		// Zero elapsed time gives 0 rather than a division by zero.
		return secs <= 0 ? 0 : (value * 1000.0) / secs;
	}

	public long getMessagesInCount() { return messagesInCount; }
	public long getMessagesInBytes() { return messagesInBytes; }
	public long getMessagesOutCount() { return messagesOutCount; }
	public long getMessagesOutBytes() { return messagesOutBytes; }
	public long getMessagesLossCount() { return messagesLossCount; }
	public long getMessagesLossBytes() { return messagesLossBytes; }
	public long getFileInBytes() { return fileInBytes; }
	public long getFileOutBytes() { return fileOutBytes; }
	public long getMessagesInCountRate() { return (long)rate(messagesInCount); }
	public double getMessagesInBytesRate() { return rate(messagesInBytes); }
	public long getMessagesOutCountRate() { return (long)rate(messagesOutCount); }
	public double getMessagesOutBytesRate() { return rate(messagesOutBytes); }
	public double getFileInBytesRate() { return rate(fileInBytes); }
	public double getFileOutBytesRate() { return rate(fileOutBytes); }
}
