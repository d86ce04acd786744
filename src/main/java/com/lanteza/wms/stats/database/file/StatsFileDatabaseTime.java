package com.lanteza.wms.stats.database.file;

public class StatsFileDatabaseTime
{
	/**
	 * -1 in time or row means that field has not been filled in.
	 */
	public long time = -1;
	public int row = -1;
}
