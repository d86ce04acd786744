package com.lanteza.wms.stats;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;

/**
 * Started with a server and stopped again. It reaches storage through the database manager set on
 * it, and rollup takes a database of any entry type.
 */
public interface IStatsManager
{
	public void startManager(IServer server);
	public void stopManager();
	public void setStatsDatabaseManager(IStatsDatabaseManager manager);
	public IStatsDatabaseManager getStatsDatabaseManager();
	public void setDebugLogging(boolean debugLogging);
	public void rollup(IStatsDatabase<?> database);
	public void logDebug(String msg);
	public void logInfo(String msg);
	public void logWarn(String msg);
	public void logError(String msg);
	public boolean isEnabled();
}
