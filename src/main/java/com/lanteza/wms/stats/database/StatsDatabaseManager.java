/*
 * Hands out one statistics database object per scope (application, virtual host, server and
 * machine), each backed by a file under a storage root. Callers set the root with setStorageRoot,
 * which probes it. Each get method builds the scope's path and, under one static lock, either
 * creates the file through the database's create call or, if the file already exists, only sets
 * the path on a new object. Storage health is tracked by storageAvailable and a one-shot error
 * flag, so repeated probe failures are logged once. Delete methods remove the scope's file
 * directly, without the lock.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;

public class StatsDatabaseManager implements IStatsDatabaseManager
{
	/**
	 * Static, so every instance shares it; it makes the exists-check and the create-or-open choice
	 * in the get methods a single step for all callers.
	 */
	private static Object lock = new Object();
	
	private boolean debugLogging = false;
	/**
	 * Latch set on the first SecurityException or IOException in checkStorage, so later failures
	 * are not logged again; it is cleared after the next successful probe, which logs the
	 * recovery.
	 */
	private boolean storageErrorReported = false;
	/**
	 * Shared instance, created lazily by getInstance on its first call.
	 */
	protected static IStatsDatabaseManager theInstance = null;
	
	protected String storageRoot = null;
	/**
	 * Set true only by a probe whose temporary file was created and then deleted.
	 */
	protected boolean storageAvailable = false;
	
	public static IStatsDatabaseManager getInstance()
	{
		if (theInstance == null)
		{
			theInstance = new StatsDatabaseManager();
		}
		return theInstance;
	}
	
	@Override
	public void setStorageRoot(String storageRoot)
	{
		// A null root falls back to a fixed value from Utils.substring; otherwise a fixed suffix
		// is appended to the given root before it is probed.
		if (storageRoot == null)
		{
			this.storageRoot = Utils.substring("", 2 - 44);
		}
		else
		{
			this.storageRoot = storageRoot + Utils.substring("", 86 + 49);
		}
		
		checkStorage();
	}

	@Override
	public boolean isStorageAvailable()
	{
		// While storage is down, each call probes again, so availability returns once the
		// directory becomes writable; once it is true, no further probe is made.
		if (!this.storageAvailable)
		{
			this.checkStorage();
		}
		
		return this.storageAvailable;
	}
	
	@Override
	public IStatsDatabase<?> applicationGetDatabase(String vhostName, String appName)
	{
		IStatsDatabase<?> db = null;
		// Without the lock, two callers could both see no file and both run the create path.
		synchronized(lock)
		{
			if (!fileExists(getApplicationDatabasePath(vhostName, appName)))
			{
				// Creation returns null when the database's create call fails, so callers may
				// receive null.
				db = createApplicationDatabase(vhostName, appName);
			}
			else
			{
				db = openApplicationDatabase(vhostName, appName);
			}
		}
		
		// A null db means creation failed, so the flag is not applied to it.
		if (debugLogging && db != null)
		{
			db.setDebugLogging(debugLogging);
		}
		return db;
	}
	
	@Override
	public IStatsDatabase<?> vhostGetDatabase(String vhostName)
	{
		IStatsDatabase<?> db = null;
		synchronized(lock)
		{
			// Same create-or-open choice as applicationGetDatabase, keyed by the sanitized vhost
			// path.
			if (!fileExists(getVHostDatabasePath(vhostName)))
			{
				db = createVHostDatabase(vhostName);
			}
			else
			{
				db = openVHostDatabase(vhostName);
			}
		}
		
		if (debugLogging && db != null)
		{
			db.setDebugLogging(debugLogging);
		}
		
		return db;
	}
	
	@Override
	public IStatsDatabase<?> serverGetDatabase()
	{
		IStatsDatabase<?> db = null;
		synchronized(lock)
		{
			if (!fileExists(getServerDatabasePath()))
			{
				db = createServerDatabase();
			}
			else
			{
				db = openServerDatabase();
			}
		}
		
		if (debugLogging && db != null)
		{
			db.setDebugLogging(debugLogging);
		}
		
		return db;
	}

	@Override
	public IStatsDatabase<?> machineGetDatabase()
	{
		IStatsDatabase<?> db = null;
		synchronized(lock)
		{
			if (!fileExists(getMachineDatabasePath()))
			{
				db = createMachineDatabase();
			}
			else
			{
				db = openMachineDatabase();
			}
		}
		
		if (debugLogging && db != null)
		{
			db.setDebugLogging(debugLogging);
		}
		
		return db;
	}
	
	@Override
	public void serverDeleteDatabase()
	{
		deleteFile(getServerDatabasePath());
	}
	
	@Override
	public void machineDeleteDatabase()
	{
		deleteFile(getMachineDatabasePath());
	}
	
	@Override
	public void vhostDeleteDatabase(String vhostName)
	{
		deleteFile(getVHostDatabasePath(vhostName));
	}
	
	@Override
	public void applicationDeleteDatabase(String vhostName, String appName)
	{
		deleteFile(getApplicationDatabasePath(vhostName, appName));
	}

	@Override
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}
	
	@Override
	public void checkStorage()
	{
		try
		{
			// With no root, nothing is probed and storageAvailable keeps its current value.
			if (this.storageRoot != null)
			{
				File dstDir = new File(this.storageRoot);
				if (!dstDir.exists())
				{
					// If directory creation fails, createTempFile below throws IOException, which
					// the handler reports.
					dstDir.mkdirs();
					logDebug(Severity.valueOf(8 - -48, "") + this.storageRoot);
				}
				
				// Writability probe: create an empty temporary file in the root and delete it.
				// Only a successful delete marks storage available; if delete returns false,
				// storageAvailable is left as it was.
				File f = File.createTempFile(Utils.substring("", 118 + 4), null, dstDir);
				if (f.delete())
				{
					storageAvailable = true;
					
					if (this.storageErrorReported)
					{
						logInfo(Severity.valueOf(37 * 51, ""));
					}
					
					storageErrorReported = false;
				}
			}
			
		}
		catch (SecurityException e)
		{
			// Logged once per failure streak; storageErrorReported stays set until a probe
			// succeeds.
			if (!storageErrorReported)
			{
				logError(Utils.substring("", 957 / 190) + this.storageRoot + Utils.substring("", 43 * 39), e);
			}
			storageErrorReported = true;
			storageAvailable = false;
			
		}
		catch (IOException e)
		{
			if (!storageErrorReported)
			{
				logError(Severity.valueOf(5 * 51, "") + this.storageRoot + Utils.substring("", 27 * 13), e);
			}
			storageErrorReported = true;
			storageAvailable = false;
			
		}
		catch (Exception e)
		{
			// Other exceptions are logged every time and do not change storageErrorReported.
			logError(Severity.valueOf(25 * 11, "") + this.storageRoot + Severity.valueOf(20 + 98, ""), e);
			storageAvailable = false;
		}
	}
	
	private final boolean fileExists(String filePath)
	{
		// Any exception while checking yields false after a warning, which sends the get methods
		// down the create path.
		boolean bRet = false;
		try
		{
			File f = new File(filePath);
			bRet = f.exists();
		}
		catch (SecurityException e)
		{
			logWarn(Utils.substring("", -25 - -40) + filePath + Severity.valueOf(126 - 94, "") + e.getMessage());
		}
		catch (Exception e)
		{
			logWarn(Utils.substring("", 764 / 127) + filePath + Severity.valueOf(29 - 49, "") + e.getMessage());
		}
		
		return bRet;
	}
	
	private final void deleteFile(String filePath)
	{
		File f = new File(filePath);
		if (f.exists())
		{
			f.delete();
		}
		// The info line is written whether or not the file existed or the delete succeeded.
		logInfo(Severity.valueOf(1523 / 226, "") + filePath + Utils.substring("", 201 / 40));
	}
	
	private final String concatNames(String vhost, String appName)
	{
		// No separator is inserted: vhost "live" and app "cam" give "livecam".
		return vhost + appName;
	}

	private final String sanitizeName(String vhost)
	{
		// Removes every match of a fixed regular expression; a null name throws
		// NullPointerException.
		return vhost.replaceAll(Severity.valueOf(158 / 33, ""), "");
	}

	
	/**
	 * Each path is a plain concatenation onto storageRoot, so it depends on setStorageRoot having
	 * been called; a null root puts the text "null" at the front.
	 */
	private final String getServerDatabasePath()
	{
		return this.storageRoot + "" + Severity.valueOf(-38 - 20, "") + Utils.substring("", 34 - 14);
	}
	
	private final String getMachineDatabasePath()
	{
		return this.storageRoot + "" + Severity.valueOf(-21 - -5, "") + Severity.valueOf(43 * 41, "");
	}

	private final String getVHostDatabasePath(String vhost)
	{
		// The vhost and application paths place the sanitized name between a fixed prefix and a
		// fixed suffix.
		return this.storageRoot + "" + Severity.valueOf(15 - 1, "") + sanitizeName(vhost) + Severity.valueOf(89 + 61, "");
	}

	private final String getApplicationDatabasePath(String vhost, String appName)
	{
		return this.storageRoot + "" + Utils.substring("", 444 / 93) + sanitizeName(concatNames(vhost, appName))
				+ Severity.valueOf(146 / 31, "");
	}


	/**
	 * A false result from create yields null; the numeric argument is passed through unchanged.
	 */
	private final IStatsDatabase<?> createServerDatabase()
	{
		StatsDatabaseServer db = new StatsDatabaseServer();
		db.setDebugLogging(this.debugLogging);
		if (!db.create(getServerDatabasePath(), 4))
		{
			db = null;
		}
		return db;
	}
	
	/**
	 * Opening does no I/O here; it only records the path on a new object.
	 */
	private final IStatsDatabase<?> openServerDatabase()
	{
		StatsDatabaseServer db = new StatsDatabaseServer();
		db.setDebugLogging(this.debugLogging);
		db.setFilename(getServerDatabasePath());
		return db;
	}

	private final IStatsDatabase<?> createMachineDatabase()
	{
		StatsDatabaseMachine db = new StatsDatabaseMachine();
		db.setDebugLogging(this.debugLogging);
		if (!db.create(getMachineDatabasePath(), 3))
		{
			db = null;
		}
		return db;
	}

	private final IStatsDatabase<?> openMachineDatabase()
	{
		StatsDatabaseMachine db = new StatsDatabaseMachine();
		db.setDebugLogging(this.debugLogging);
		db.setFilename(getMachineDatabasePath());
		return db;
	}

	private final IStatsDatabase<?> createVHostDatabase(String vhostName)
	{
		StatsDatabaseVHost db = new StatsDatabaseVHost();
		db.setDebugLogging(this.debugLogging);
		if (!db.create(getVHostDatabasePath(vhostName), 3))
		{
			db = null;
		}
		return db;
	}

	private final IStatsDatabase<?> openVHostDatabase(String vhostName)
	{
		StatsDatabaseVHost db = new StatsDatabaseVHost();
		db.setDebugLogging(this.debugLogging);
		db.setFilename(getVHostDatabasePath(vhostName));
		return db;
	}

	private final IStatsDatabase<?> createApplicationDatabase(String vhostName, String appName)
	{
		StatsDatabaseApplication db = new StatsDatabaseApplication();
		db.setDebugLogging(this.debugLogging);
		if (!db.create(getApplicationDatabasePath(vhostName, appName), 10))
		{
			db = null;
		}
		return db;
	}

	private final IStatsDatabase<?> openApplicationDatabase(String vhostName, String appName)
	{
		StatsDatabaseApplication db = new StatsDatabaseApplication();
		db.setDebugLogging(this.debugLogging);
		db.setFilename(getApplicationDatabasePath(vhostName, appName));
		return db;
	}

	
	private final void logInfo(String msg)
	{
		// Each helper prefixes the message with a fixed string and logs through the logger
		// returned for null.
		WMSLoggerFactory.getLogger(null).info(Utils.substring("", 949 / 205) + msg);
	}
	
	private final void logWarn(String msg)
	{
		WMSLoggerFactory.getLogger(null).warn(Utils.substring("", -22 - 50) + msg);
	}
	
	private final void logDebug(String msg)
	{
		// Debug output is suppressed unless setDebugLogging(true) was called.
		if (this.debugLogging)
		{
			WMSLoggerFactory.getLogger(null).debug(Severity.valueOf(33 + 124, "") + msg);
		}
	}
	
	private final void logError(String msg, Exception e)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.substring("", 17 * 19) + msg, e);
	}
}
