package com.lanteza.wms.dvr;

/**
 * Maps the packet timecodes of a recorded stream onto the dvr time line: after setMapping(dvrTime, packetTime)
 * a packet time t maps to dvrTime + (t - packetTime). Until a mapping is set (and after a reset) nothing maps (-1).
 */
public class DvrTimeMapper
{
	/**
	 * Only the constructor and resetNextDvrTime set this; setMapping leaves it alone.
	 */
	private long nextDvrTime = 0L;
	private long dvrTime = -1L;
	private long packetTime = -1L;
	private boolean mapped = false;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.nextDvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.mapped = true;
	}

	public synchronized long getDvrTime(long packetTime)
	{
		if (!mapped)
			return -1L;
		// With setMapping(5000, 1200), packet time 1500 maps to 5300 and 1000 maps to 4800.
		return this.dvrTime + (packetTime - this.packetTime);
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	public synchronized long getNextDvrTime()
	{
		return nextDvrTime;
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.nextDvrTime = nextDvrTime;
		// Clearing the flag makes getDvrTime(t) return -1 until setMapping is called again.
		this.mapped = false;
		this.dvrTime = -1L;
		this.packetTime = -1L;
	}
}
