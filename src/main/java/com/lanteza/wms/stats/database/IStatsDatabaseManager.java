package com.lanteza.wms.stats.database;

/**
 * Hands out one stats database per application, per virtual host, for the server and for the
 * machine. Each can also be deleted on its own.
 */
public interface IStatsDatabaseManager
{
	public void setStorageRoot(String storageRoot);
	public boolean isStorageAvailable();
	public IStatsDatabase<?> applicationGetDatabase(String vhostName, String appName);
	public IStatsDatabase<?> vhostGetDatabase(String vhostName);
	public IStatsDatabase<?> serverGetDatabase();
	public IStatsDatabase<?> machineGetDatabase();
	public void serverDeleteDatabase();
	public void machineDeleteDatabase();
	public void vhostDeleteDatabase(String vhostName);
	public void applicationDeleteDatabase(String vhostName, String appName);
	public void setDebugLogging(boolean debugLogging);
	public void checkStorage();
}
