package com.lanteza.wms.stats.database.file;

/**
 * A stats file made of levels, each reached by index through getLevel and putLevel.
 */
public interface IStatsFileDatabase
{
	public void close();
	public boolean writeEmptyDatabase(String path);
	public StatsFileDatabaseLevel getLevel(int levelIndex);
	public void putLevel(int levelIndex, StatsFileDatabaseLevel level);
	public boolean isValidSecondsTime(long secondsDBTime);
	public StatsFileDatabaseStorageContext getStorageContext();
	public long getEpoch();
	public int getVersion();
	public int getFlags();
}
