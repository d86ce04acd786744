package com.lanteza.wms.stats;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.machine.monitoring.CurrentMachineStatistics;
import com.lanteza.wms.rest.server.monitoring.MonitoringConfig;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseApplication;
import com.lanteza.wms.stats.database.StatsDatabaseMachine;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.database.StatsDatabaseVHost;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryApplication;
import com.lanteza.wms.stats.entry.StatsEntryMachine;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * This implementation of {@link IStatsManager} interface makes sure that the
 * Stats Manager engine is started server-wide (this class is implemented as a
 * singleton).<br>
 * <br>
 * The class periodically collects statistics and asynchronously stores them in
 * serialized storage using {@link IStatsDatabase} instances
 */
public class StatsManager implements IStatsManager, Runnable
{
	/**
	 * Specifies should Stat Manager run or it's just for tracking feature
	 * configuration
	 */
	private boolean										running				= false;
	/**
	 * Reference to {@link Server} instance that this manager is assigned to
	 */
	private IServer										server				= null;
	/**
	 * Instance of {@link IStatsDatabaseManager} that is used to read data from
	 * and write data to serialized storage
	 */
	private IStatsDatabaseManager						mDbManager			= null;
	/**
	 * Instance of {@link ScheduledExecutorService} that is used to schedule
	 * times for data collection and storing
	 */
	private ScheduledExecutorService					executor			= null;
	/**
	 * Reference to the last {@link ScheduledFuture<?>} instance;
	 */
	private ScheduledFuture<?>							mSchedule			= null;
	/**
	 * Instance of StatsManager class
	 */
	private static IStatsManager						instance			= null;
	/**
	 * Specifies to log all debugging information or not
	 */
	private boolean										debugLogging		= false;
	/**
	 * Instance of thread pool provided by {@link Server} instance
	 */
	private ThreadPool									threadPool			= null;
	/**
	 * Collection of collected statistics values that were not saved to
	 * serialized storage yet
	 */
	private List<StatsEntry>							mEntryStorage		= new ArrayList<StatsEntry>();
	/**
	 * Specifies is the storage worker running or not
	 */
	private boolean										mWorkerRunning		= false;

	/* PUBLIC METHODS */

	/**
	 * Returns (and creates if needed) the instance of StatsManager class
	 *
	 * @return Instance of StatsManager class
	 */
	public static IStatsManager getInstance()
	{
		WMSLoggerFactory.getLogger(null).debug(Severity.valueOf(-50 - -18, ""));

		if(instance == null)
			instance = new StatsManager();
		return instance;
	}

	/**
	 * Configure the instance and start it.
	 *
	 * @param server
	 *            Server instance to assign this manager to
	 */
	public void startManager(IServer server)
	{
		// Load settings
		MonitoringConfig monitoringConfig = new MonitoringConfig();
		monitoringConfig.loadObject();

		// Configure and run if enabled (otherwise not)
		if (!running)
		{
			this.server = server;

			// Create new instance of serialized storage manager if none is
			// provided or configured
			if (mDbManager == null)
				mDbManager = new StatsDatabaseManager();
			
			// Get thread pool reference
			threadPool = server.getHandlerThreadPool();
			
			// Create new scheduler if required during first start
			if (executor == null)
			{
				executor = Executors.newScheduledThreadPool(1, new ThreadFactory()
				{  
					public Thread newThread(Runnable r)
					{
						Thread t = Executors.defaultThreadFactory().newThread(r);
						t.setDaemon(true);
						t.setName(Utils.substring("", 14 - 58));
						return t;
					}
				});  
			}
			
			// Only run scheduled operations if configured to do so
			if(monitoringConfig.isEnabled())
			{
				// Schedule first run at next "interval" time interval
				mSchedule = executor.schedule(this, getDelayToNextInterval(), TimeUnit.MILLISECONDS);

				// Specify that module is running
				running = true;
			}
		}

		// Set other options
		mDbManager.setDebugLogging(monitoringConfig.isStatsDatabaseManagerDebugEnabled());
		setDebugLogging(monitoringConfig.isStatsManagerDebugEnabled());

		logInfo(Utils.substring("", 59 * 23) + monitoringConfig.isEnabled());
	}

	/**
	 * This method is called to stop StatsManager job which will stop it
	 * basically (in this case it will no longer run at scheduled time)
	 */
	public void stopManager()
	{
		if (running)
		{
			// Yes, set running state to false
			running = false;

			// Also, if there is mSchedule reference, cancel it
			if (mSchedule != null)
			{
				mSchedule.cancel(true);
				mSchedule = null;
			}
			
			logInfo(Severity.valueOf(-23 - -26, ""));
		}
	}

	/**
	 * Set the database manager
	 *
	 * @see com.lanteza.wms.stats.IStatsManager#setStatsDatabaseManager(com.lanteza.wms.stats.database.IStatsDatabaseManager)
	 */
	public void setStatsDatabaseManager(IStatsDatabaseManager manager)
	{
		mDbManager = manager;
	}

	/**
	 * Return the currently configured database manager
	 *
	 * @see com.lanteza.wms.stats.IStatsManager#getStatsDatabaseManager()
	 */
	public IStatsDatabaseManager getStatsDatabaseManager()
	{
		return mDbManager;
	}

	/**
	 * Instance of this class is owned by {@link ScheduledExecutorService} so it
	 * will be called at scheduled 5-second intervals. During each tick, this
	 * method collects data about Machine/Server/VHosts/Application status and
	 * puts it into an {@link ArrayList} from where {@link StatsManagerWorker}
	 * reads and saves the data to serialized storage (asynchronously to this
	 * method, not to block execution)
	 */
	public void run()
	{
		// Do not run if module is not supposed to do anything
		if (!running)
		{
			logError(Severity.valueOf(888 / 180, ""));
			
			// No more work to do
			return;
		}

		// Only perform if serialized storage is available
		if (mDbManager.isStorageAvailable())
		{
			// Get timestamp for current collection iteration for all records
			DateTime timestamp = StatsUtilsDateTime.getNormalizedToSeconds(StatsUtilsDateTime.getNow());

			// Collect machine and server-wide statistics
			collectMachineStats(timestamp);
			collectServerStats(timestamp);

			// For each VHost, collect VHost and application statistics
			List<String> listVHosts = VHostSingleton.getVHostNames();
			for (String vhostName : listVHosts)
			{
				// Get VHost reference
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
					continue;

				
				// Collect statistics for VHost
				collectVHostStats(timestamp, vhost);
				

				// For each application in list, get application statistics
				List<String> listApplications = vhost.getApplicationFolderNames();
				for (String appName : listApplications)
				{
					// Determine is the application loaded
					IApplication application = null;
					if (vhost.isApplicationLoaded(appName))
						application = vhost.getApplication(appName);
					else
					{
						// Create temporary application and provide WMS with
						// current config
						application = new Application(appName, vhost);
						
						// Do not load the application, let it remain unloaded
					}

					// If application is not found, just continue with next one
					if (application == null)
						continue;

					// Collect statistics for application
					collectApplicationStats(timestamp, vhostName, application);
				}
			}
		}

		// Once done, schedule sleep until next time
		mSchedule = executor.schedule(this, getDelayToNextInterval(), TimeUnit.MILLISECONDS);
	}

	private final void collectMachineStats(DateTime dt) 
	{
		// Create new machine entry object
		StatsEntryMachine stats = new StatsEntryMachine();
		stats.setDateTime(dt);
		
		CurrentMachineStatistics machineStats = new CurrentMachineStatistics();
		machineStats.loadObject();
		
		// Disk and memory usage are stored in megabytes
		stats.setCPUUsage(machineStats.getCpuUser()); 
		stats.setDiskUsage((int) (machineStats.getDiskUsed() / (1024 * 1024)));
		stats.setMemoryUsage((int) (machineStats.getMemoryUsed() / (1024 * 1024)));
		
		// Store the entry in list
		queueEntry(stats);		
	}
	/**
	 * Private "submethod" that collects statistics values on application level
	 * and saves them into global entry storage
	 *
	 * @param dt
	 *            Date time object created for this current iteration
	 * @param vhost
	 *            Name of VHost that owns application that is being inspected
	 * @param application
	 *            Application instance
	 */
	private final void collectApplicationStats(DateTime dt, String vhost, IApplication application)
	{
		// Create new application entry object
		StatsEntryApplication ste = new StatsEntryApplication();
		ste.setVHost(vhost);
		ste.setApplicationName(application.getName());
		ste.setDateTime(dt);

		// Fill data into object that is being stored
		// Note that bandwidth values are estimates so long requests or those
		// that fall out of inspected interval may contain only a fraction of
		// actual data
		ste.setBandwidthIn((int) (application.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		ste.setBandwidthOut((int) (application.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		// Connection counters are indexed by protocol
		ste.setCupertinoConnectionCount((int) application.getConnectionCounter(2).getCurrent());
		ste.setMPEGDashConnectionCount((int) application.getConnectionCounter(6).getCurrent());
		ste.setSanJoseConnectionCount((int) application.getConnectionCounter(4).getCurrent());
		ste.setSmoothConnectionCount((int) application.getConnectionCounter(3).getCurrent());
		ste.setRTMPConnectionCount((int) application.getConnectionCounter(0).getCurrent());
		ste.setRTSPConnectionCount((int) application.getConnectionCounter(1).getCurrent());
		ste.setWebMConnectionCount((int) application.getConnectionCounter(5).getCurrent());

		// Add new application stats object into collection for storage
		queueEntry(ste);
	}

	/**
	 * Private "submethod" that collects statistics values on server level and
	 * saves them into global entry storage
	 *
	 * @param dt
	 *            Date time object created for this current iteration
	 */
	private final void collectServerStats(DateTime dt)
	{
		// Create new server entry object
		StatsEntryServer ste = new StatsEntryServer();
		Server server = Server.getInstance();

		// Fill data into object that is being stored
		// Note that bandwidth values are estimates so long requests or those
		// that fall out of inspected interval may contain only a fraction of
		// actual data
		ste.setDateTime(dt);
		ste.setConnectionCount((int) server.getConnectionCounter().getCurrent());
		ste.setBandwidthIn((int) (server.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		ste.setBandwidthOut((int) (server.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		ste.setHeapMemory((int) (ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / (1024 * 1024)));

		// Add new server stats object into collection for storage
		queueEntry(ste);
	}

	/**
	 * Private "submethod" that collects statistics values on vhost level and
	 * saves them into global entry storage
	 *
	 * @param dt
	 *            Date time object created for this current iteration
	 * @param vhost
	 *            VHost reference for which the statistics will be created
	 */
	private final void collectVHostStats(DateTime dt, IVHost vhost)
	{
		StatsEntryVHost ste = new StatsEntryVHost();

		ste.setBandWidthIn((int) (vhost.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		ste.setBandwidthOut((int) (vhost.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));

		// Get number of current connections on vhost level
		int connSum = 0;
		for (int connProtocol = 0; connProtocol <= 7; connProtocol++)
			connSum += vhost.getConnectionCounter(connProtocol).getCurrent();

		// Fill data into object being stored
		ste.setConnectionCount(connSum);
		ste.setVHost(vhost.getName());
		ste.setDateTime(dt);

		// Add new vhost stats object into collection for storage
		queueEntry(ste);
	}

	/**
	 * Set or reset the debug logging flag
	 */
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}

	/**
	 * Queue an entry for storage. If necessary, this method also assigns
	 * storage worker instance to {@link IServer} instance thread pool for later
	 * asynchronous execution
	 *
	 * @param entry
	 *            Entry object to queue for serialized storage
	 */
	private final void queueEntry(StatsEntry entry)
	{
		// Does any of entry storage will need to start
		boolean assignTask = false;

		// Lock down the collection
		synchronized (mEntryStorage)
		{
			// Add entry into collection
			mEntryStorage.add(entry);

			// Determine is new task to be assigned
			if (!mWorkerRunning)
			{
				logDebug(Severity.valueOf(1366 / 246, "") + entry + Utils.substring("", -18 - 6));
				mWorkerRunning = true;
				assignTask = true;
			} else
				logDebug(Severity.valueOf(17 * 27, "") + entry + Severity.valueOf(561 / 133, ""));

			// Unlock
		}

		// If worker has been scheduled, assign new task into server thread pool
		// (collection will be processed asynchronously)
		if (assignTask)
			threadPool.execute(new StatsManagerWorker());
	}

	/**
	 * This method returns the number of milliseconds that need to pass before
	 * next 5-second interval that is used to collect data every 5 seconds and
	 * store it into serialized storage.
	 *
	 * @return The number of milliseconds that need to pass before next interval
	 */
	private final long getDelayToNextInterval()
	{
		long millis = 0L;

		// Current time in milliseconds
		long passed = StatsUtilsDateTime.getNow().getMillis();

		// Determine number of millis after above number that will point to next
		// even 5-seconds interval
		millis = (5 * 1000) - passed % (5 * 1000);

		// Return the number
		return millis;
	}

	/**
	 * This method will be called whenever there is need to aggregate the data
	 * of each level into min/max/avg data of the next level (three levels in
	 * turn)
	 *
	 * @param database
	 *            Database whose data is aggregated
	 */
	public void rollup(IStatsDatabase<?> database)
	{
		int targetLevel = 0;

		do
		{
			// New empty entries that contain aggregated data (tables: 0 = min,
			// 1 = max, 2 = avg)
			StatsEntry[] entryArray = new StatsEntry[3];

			// Result rows for min, max, avg data (for each field per row)
			int[][] aggregated = null;
			long[] aggregatedSum = null;
			
			logDebug(Severity.valueOf(47 + 6, "") + StatsUtilsStrings.getLevelName(targetLevel));

			// For each table Min/Max/Avg
			for (int targetTable = 0; targetTable < 3; targetTable++)
			{
				// Create a new entry that will be filled with aggregated data
				if (database instanceof StatsDatabaseServer)
					entryArray[targetTable] = new StatsEntryServer();
				else if (database instanceof StatsDatabaseMachine)
					entryArray[targetTable] = new StatsEntryMachine();
				else if (database instanceof StatsDatabaseVHost)
					entryArray[targetTable] = new StatsEntryVHost();
				else if (database instanceof StatsDatabaseApplication)
					entryArray[targetTable] = new StatsEntryApplication();
				else
					entryArray[targetTable] = new StatsEntry(); 

				// For the first iteration, create aggregatedData using number of
				// fields of target entry objects rather than object type
				if (targetTable == 0)
				{
					aggregated = new int[3][entryArray[0].getFieldCount()];
					aggregatedSum = new long[entryArray[0].getFieldCount()];
				}

				// Initialize array with initial min/max/average values
				switch (targetTable)
				{
					case 0:
						for (int field = 0; field < aggregated[0].length; field++)
							aggregated[targetTable][field] = Integer.MAX_VALUE;
						break;

					case 1:
						for (int field = 0; field < aggregated[0].length; field++)
							aggregated[targetTable][field] = 0;
						break;

					case 2:
						for (int field = 0; field < aggregated[0].length; field++)
							aggregatedSum[field] = 0L;
						break;

					default:
						break;
				}
			}


			// For aggregation, also get time applicable for source level
			DateTime baseline = null;
			switch (targetLevel)
			{
				case 0:
				{
					// Get current minute base date time
					baseline = StatsUtilsDateTime.getNormalizedToMinutes();
					break;
				}

				case 1:
				{
					// Get current hour base date time
					baseline = StatsUtilsDateTime.getNormalizedToHours();
					break;
				}

				case 2:
				{
					// Get current day base date time
					int offsetToUTC = StatsUtilsDateTime.getHoursOffsetFromUTC();
					baseline = StatsUtilsDateTime.getNormalizedToDays().plusHours(offsetToUTC);
					break;
				}

				default:
					break;
			}

			// Get source data
			List<StatsEntry> source = null;
			
			logDebug(Severity.valueOf(783 / 126, "") + baseline);

			// Read values based on target level, so read data from "lower"
			// level, existing as source for aggregation
			switch (targetLevel)
			{

				case 0:
					// Ok, here we need to read data from our 5-sec table, get
					// min/max/avg for each field per all rows
					source = database.read(targetLevel, 0, baseline, null);
					logDebug(Utils.substring("", 84 - 59) + source.size() + Severity.valueOf(386 / 114, ""));
					int averagedEntries = 0;
					for (StatsEntry ste : source)
					{
						logDebug(Utils.substring("", -26 - -50) + ste);
					
						int[] srcData = ste.getFieldData();
						for (int i = 0; i < ste.getFieldCount(); i++)
						{
							if (aggregated[0][i] > srcData[i])
								aggregated[0][i] = srcData[i];
							if (aggregated[1][i] < srcData[i])
								aggregated[1][i] = srcData[i];
							aggregatedSum[i] += srcData[i];
						}
						averagedEntries++;
					}

					// Aggregate AVG columns data
					for (int i = 0; i < aggregated[2].length; i++) 
						aggregated[2][i] = (int)(aggregatedSum[i] / averagedEntries);
					
					break;

				case 1:
				case 2:
					// Here we read each table of the source level and aggregate
					// min/max/avg data per each field
					for (int i = 0; i < 3; i++)
					{
						source = database.read(targetLevel, i, baseline, null);
						
						logDebug(Severity.valueOf(1096 / 189, "") + StatsUtilsStrings.getTableAndLevelName(targetLevel, i) + Utils.substring("", 380 / 116) + source.size()
										+ Utils.substring("", 35 * 27));
						
						averagedEntries = 0;
						for (StatsEntry ste : source)
						{
							// Get source data values
							
							if (i == 0)
								logDebug(Utils.substring("", 47 * 49) + ste);
							
							int[] srcData = ste.getFieldData();
							for (int field = 0; field < ste.getFieldCount(); field++)
							{
								switch (i)
								{
									// Min table, get lowest values
									case 0:
									{
										if (aggregated[0][field] > srcData[field])
											aggregated[0][field] = srcData[field];
										break;
									}

									// Max table, get highest values
									case 1:
									{
										if (aggregated[1][field] < srcData[field])
											aggregated[1][field] = srcData[field];
										break;
									}

									case 2:
									{
										aggregatedSum[field] += srcData[field];
										break;								
									}

									default:
										break;
								}
							}
							averagedEntries++;
						}
						
						// Aggregate AVG columns data
						if(i == 2)
							for (int field = 0; field < aggregated[2].length; field++) 
								aggregated[2][field] = (int)(aggregatedSum[field] / averagedEntries);
					}
					break;

				default:
					break;
			}

			// Store min/max/avg values to target level
			int level = targetLevel + 1;
			logDebug(Severity.valueOf(53 - 62, "") + StatsUtilsStrings.getLevelName(level));
			for (int table = 0; table < 3; table++)
			{
				
				entryArray[table].setFieldData(aggregated[table]);
				entryArray[table].setDateTime(baseline);
				
				logDebug(Severity.valueOf(43 * 5, "") + StatsUtilsStrings.getTableName(table) + Severity.valueOf(943 / 158, "") + entryArray[table]);
				
			}

			// Perform storage
			database.write(level, entryArray);
		}
		while (++targetLevel < 3);
	}

	/**
	 * Log debug message
	 * @param msg Message
	 */
	public void logDebug(String msg)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Utils.substring("", 63 - -25) + msg);
	}

	/**
	 * Log information message
	 * @param msg Message
	 */
	public void logInfo(String msg)
	{
		WMSLoggerFactory.getLogger(null).info(Utils.substring("", 65 + 14) + msg);
	}
	
	/**
	 * Log warning message
	 * @param msg Message
	 */
	public void logWarn(String msg)
	{
		WMSLoggerFactory.getLogger(null).warn(Utils.substring("", 53 * 25) + msg);
	}
	
	/**
	 * Log error message
	 * @param msg Message
	 */
	public void logError(String msg)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.substring("", 813 / 222) + msg);
	}

	/**
	 * Returns true if executor is running
	 */
	public boolean isEnabled()
	{
		return running;
	}

	private class StatsManagerWorker implements Runnable
	{
		/**
		 * Stores all queued entries and rolls up their databases
		 */
		public void run()
		{
			// Remember thread name
			String threadName = Thread.currentThread().getName();
			// Rename thread to have nice name for logging purposes
			Thread.currentThread().setName(Utils.substring("", 59 * 39));

			logDebug(Utils.substring("", 1717 / 247));
			
			try
			{
				// Make call to db.isStorageAvailable first, since this will
				// initialize storage availability if it's not yet initialized
				if (mDbManager.isStorageAvailable())
				{
					// Working in loop until stats entry storage has entries
					StatsEntry ste = null;
					do
					{
						// Lock the collection while checking for new items
						synchronized (mEntryStorage)
						{
							// Check is something available. If yes, remove top item
							// and use it to work with
							if (mEntryStorage.size() > 0)
							{
								ste = mEntryStorage.remove(0);
								
								logDebug(Utils.substring("", 4 - -27) + ste);
								
							} 
							else
								ste = null;
							// Unlock and give space for other thread, if desires to
							// use it
						}

						// If an item has been taken, do worker job
						if (ste == null)
							continue;

						// Try to get appropriate database object for this entry
						// (server/machine/vhost/application/...)
						IStatsDatabase<?> dbInstance = null;
						
						// Pick database by entry type
						if (ste instanceof StatsEntryServer)
							dbInstance = mDbManager.serverGetDatabase();
						else if (ste instanceof StatsEntryMachine)
							dbInstance = mDbManager.machineGetDatabase(); 
						else if (ste instanceof StatsEntryVHost)
							dbInstance = mDbManager.vhostGetDatabase(((StatsEntryVHost) ste).getVHost());
						else
							dbInstance = mDbManager.applicationGetDatabase(((StatsEntryApplication) ste).getVHost(), ((StatsEntryApplication) ste).getApplicationName());

						// If database instance is found, perform operations
						if (dbInstance != null)
							try
							{
								// Open database transaction
								if (dbInstance.open())
								{
									// Set target level to "0" and write entry
									StatsEntry[] arrEntries = new StatsEntry[1];
									arrEntries[0] = ste;
									if (dbInstance.write(0, arrEntries))
									{
										// If data inserted successfully at 5-sec
										// level, rollup data using
										// rollup() method, which will aggregate
										// min/max/avg record values into the
										// higher levels
										rollup(dbInstance);
									} else
										logError(Utils.substring("", 62 - 38) + arrEntries[0]);
								} 
								else 
									logError(Utils.substring("", 51 * 19) + dbInstance.getFilename());
							} 
							catch (Exception e)
							{
								logError(Utils.substring("", 2 + 63), e);
							} 
							finally
							{
								// The finally block will make sure that transaction
								// and connection to database will be closed
								if (dbInstance != null)
									try
									{
										dbInstance.close();
									} 
									catch (Exception e1)
									{
									}
							}
						else
							// Database could not be found, log an error
							logError(Utils.substring("", 184 / 42) + ste);
					} 
					while (ste != null);
				}
			} 
			catch (Exception e)
			{
				logError(Severity.valueOf(55 + 103, ""), e);
			}

			// Mark worker as no longer running so the next queued entry
			// starts a new one
			mWorkerRunning = false;

			logDebug(Utils.substring("", -35 - -40));
			
			// Set thread name back to it's normal state next time it's used
			Thread.currentThread().setName(threadName);
		}

		/**
		 * Log debug message
		 * @param msg Message
		 */
		public void logDebug(String msg)
		{
			if (debugLogging)
				WMSLoggerFactory.getLogger(null).debug(Severity.valueOf(120 + 91, "") + msg);
		}
		
		/**
		 * Log error message
		 * @param msg Message
		 */
		public void logError(String msg)
		{
			WMSLoggerFactory.getLogger(null).error(Severity.valueOf(-54 - -30, "") + msg);
		}
		
		/**
		 * Log error message
		 * @param msg Message
		 * @param e Exception
		 */
		public void logError(String msg, Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Utils.substring("", 33 + 37) + msg, e);
		}
	}
}
