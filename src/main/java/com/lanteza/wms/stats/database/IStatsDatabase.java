package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;
import java.util.List;
import org.joda.time.DateTime;

/**
 * Rows are addressed by level number. read also takes a table number and a start and end time.
 */
public interface IStatsDatabase<T extends StatsEntry>
{
	public String getFilename();
	public void setFilename(String filename);
	public boolean create(String filename, int fieldCount);
	public boolean open();
	public List read(int levelNum, int tableNum, DateTime startTime, DateTime endTime);
	public boolean write(int levelNum, StatsEntry[] statsEntries);
	public boolean delete(int levelNum, DateTime startTime);
	public void close();
	public void setDebugLogging(boolean log);
	public Class<T> getTypeParameterClass();
	public int getRefCount();
	public String toString();
	public void dumpDebug();
}
