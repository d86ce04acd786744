package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabaseLevel
{
	public int getLevelIndex();
	public void dropIndexData();
	/**
	 * The boolean lookups write time and row into timeOut instead of returning them.
	 */
	public boolean findTime(long seconds, StatsFileDatabaseTime timeOut);
	public boolean getFirstTime(StatsFileDatabaseTime timeOut);
	public long getLastWriteTime();
	public boolean deleteRowsAll();
	public boolean deleteRows(int row);
	public boolean getLastTime(StatsFileDatabaseTime timeOut);
	public boolean getTime(int row, StatsFileDatabaseTime timeOut);
	/**
	 * Copies times into timesOut and returns an int.
	 */
	public int getTimes(int row, int rows, long timesOut[]);
	public int getRowStorageSize();
	/**
	 * Copies raw row bytes into buffer, starting at offset.
	 */
	public boolean readRows(int table, int row, int rows, byte[] buffer, int offset);
	public boolean writeRow(long time, int counts[]);
	/**
	 * One form takes a single array of counts, the other an array of arrays.
	 */
	public boolean writeRow(long time, int counts[][]);
	public int getRowCountMax();
	public void setRowCountMax(int rowCountMax);
	public int getFieldCount();
	public void setFieldCount(int fieldCount);
	public int getTableCount();
	public void setTableCount(int tableCount);
	public int getBytesPerField();
	public void setBytesPerField(int bytesPerField);
	public int getTimeIncrement();
	public void setTimeIncrement(int timeIncrement);
	public int getTimeIndexFactor();
	public void setTimeIndexFactor(int timeIndexFactor);
	public int getRowCountCurrent();
	public int getVersion();
	public int getFlags();
	public String toString();
}
