package com.lanteza.wms.stream;

/**
 * Fast forward / rewind of a file play: the file is read multiplier times as fast, in the given
 * direction (1 forward, -1 backward), from startTC on.
 */
public class FastPlaySettings
{
	public static final int DIRECTION_FORWARD = 1;
	public static final int DIRECTION_BACKWARD = -1;

	private double multiplier = 1.0;
	private int direction = DIRECTION_FORWARD;
	private long startTC = 0;
	private long startTCOffset = 0;

	public FastPlaySettings()
	{
	}

	public FastPlaySettings(double multiplier, int direction)
	{
		this.multiplier = multiplier;
		this.direction = direction;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public void setMultiplier(double multiplier)
	{
		this.multiplier = multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public boolean isForward()
	{
		// Any direction of 0 or more counts as forward, which matches adjustTimecode treating only
		// negative values as backward.
		return direction >= 0;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	/**
	 * The player's timecode of a file timecode: the distance from startTC is divided by the
	 * multiplier (and mirrored when playing backward).
	 */
	public long adjustTimecode(long timecode)
	{
		// A multiplier of zero or below is treated as 1, which also avoids dividing by zero.
		double mult = multiplier <= 0 ? 1.0 : multiplier;
		long delta = direction < 0 ? startTC - timecode : timecode - startTC;
		// Forward example: startTC 1000, timecode 5000, multiplier 4 gives delta 4000 and a result
		// of 2000. Backward example: startTC 10000, timecode 6000, multiplier 2 gives delta 4000
		// and a result of 12000.
		return startTC + Math.round(delta / mult);
	}

	public String toString()
	{
		return "FastPlaySettings[multiplier:" + multiplier + " direction:" + direction + " startTC:" + startTC + "]";
	}
}
