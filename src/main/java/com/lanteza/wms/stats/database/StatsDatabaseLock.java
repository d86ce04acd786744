package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.database.file.IStatsFileDatabase;

public class StatsDatabaseLock
{
	private IStatsFileDatabase db = null;
	private int refCount = 0;

	public IStatsFileDatabase getDb()
	{
		return db;
	}

	public void setDb(IStatsFileDatabase db)
	{
		this.db = db;
	}

	public synchronized int getRefCount()
	{
		return refCount;
	}

	/**
	 * Returns the count after the increment, so 1 means this is the first holder.
	 */
	public synchronized int incrementRefcount()
	{
		return ++refCount;
	}

	/**
	 * Never goes below zero. An extra decrement leaves the count at 0.
	 */
	public synchronized int decrementRefCount()
	{
		if (refCount > 0)
			refCount--;
		return refCount;
	}
}
