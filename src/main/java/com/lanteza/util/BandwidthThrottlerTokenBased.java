package com.lanteza.util;

// Token bucket: a thread adds rate/frequency bytes to the bucket frequency times a second, up to maxBucketSize.
public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
	private long rate = 1024 * 1024;
	private long maxBucketSize = 1024 * 1024;
	private int fillFrequency = 10;
	private long bucketSize = 0;
	private long bytesTaken = 0;
	private long startTime = System.currentTimeMillis();
	private volatile boolean running = true;

	/**
	 * Polls every 100 ms until the bucket holds bytes or the thread stops, then grants at most
	 * wanted. After quit or an interrupt it can return 0.
	 */
	public synchronized long getByteAllocation(long wanted)
	{
		while (bucketSize <= 0 && running)
		{
			try
			{
				wait(100);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		// The bucket can still be empty when the wait ends early, and max keeps the grant from
		// going negative.
		long n = Math.min(wanted, Math.max(bucketSize, 0));
		bucketSize -= n;
		bytesTaken += n;
		return n;
	}

	public void run()
	{
		while (running)
		{
			try
			{
				// With the defaults, the thread sleeps 100 ms and adds 1048576 / 10 = 104857
				// bytes, capped at maxBucketSize. A frequency of 0 is treated as 1.
				Thread.sleep(Math.max(1, 1000 / Math.max(1, fillFrequency)));
			}
			catch (InterruptedException e)
			{
				break;
			}
			synchronized (this)
			{
				bucketSize = Math.min(maxBucketSize, bucketSize + rate / Math.max(1, fillFrequency));
				notifyAll();
			}
		}
	}

	public void quit()
	{
		// The interrupt ends the sleep at once so the loop sees running as false.
		running = false;
		interrupt();
	}

	// bytes per second handed out since the start
	public synchronized double getThroughput()
	{
		long ms = System.currentTimeMillis() - startTime;
		return ms <= 0 ? 0 : bytesTaken * 1000.0 / ms;
	}

	public long getRate() { return rate; }
	public void setRate(long rate) { this.rate = rate; }
	public long getMaxBucketSize() { return maxBucketSize; }
	public void setMaxBucketSize(long maxBucketSize) { this.maxBucketSize = maxBucketSize; }
	public int getFillFrequency() { return fillFrequency; }
	public void setFillFrequency(int fillFrequency) { this.fillFrequency = fillFrequency; }
	public synchronized long getBucketSize() { return bucketSize; }
}
