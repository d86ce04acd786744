package com.lanteza.wms.dvr;

/** Decides what of a dvr store falls out of its window: it follows the store's current dvr time and remembers its last purge. */
public interface IDvrPurgeController
{
	public long getCurrentTime();
	/**
	 * The store's dvr time is pushed in as it moves.
	 */
	public void setCurrentDvrTime(long currentDvrTime);
	public long getLastPurgeTime();
}
