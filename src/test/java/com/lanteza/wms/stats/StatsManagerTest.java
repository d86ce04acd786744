package com.lanteza.wms.stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseVHost;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class StatsManagerTest
{
	// levels x tables (min, max, avg) of entries, in memory: the file database's temp file prefix, atom ids and
	// charset are hidden strings, so its storage is never available and nothing is written to it
	static class MemoryVHostDatabase extends StatsDatabaseVHost
	{
		/**
		 * Indexed as levels[level][table]; four levels of three tables each.
		 */
		List<List<List<StatsEntry>>> levels = new ArrayList<List<List<StatsEntry>>>();

		MemoryVHostDatabase()
		{
			for (int level = 0; level < 4; level++)
			{
				levels.add(new ArrayList<List<StatsEntry>>());
				for (int table = 0; table < 3; table++)
					levels.get(level).add(new ArrayList<StatsEntry>());
			}
		}

		public boolean open()
		{
			return true;
		}

		public void close()
		{
		}

		public synchronized List read(int levelNum, int tableNum, DateTime startTime, DateTime endTime)
		{
			// Returns a copy so callers can poll its size while the stats thread keeps writing;
			// the time bounds are ignored.
			return new ArrayList<StatsEntry>(levels.get(levelNum).get(tableNum));
		}

		public synchronized boolean write(int levelNum, StatsEntry[] statsEntries)
		{
			// keeps the first sample only: the server's own 5-second schedule may sample again meanwhile
			if (levelNum == 0 && levels.get(0).get(0).size() >= 3)
				return true;
			// At level 0 every entry goes to table 0; higher levels add one entry per table, in
			// min, max, avg order.
			for (int table = 0; table < statsEntries.length; table++)
				levels.get(levelNum).get(levelNum == 0 ? 0 : table).add(statsEntries[table]);
			return true;
		}

		synchronized int[] connectionCounts(int level)
		{
			int[] counts = new int[3];
			for (int table = 0; table < 3; table++)
			{
				List<StatsEntry> entries = levels.get(level).get(table);
				// The last entry of each table is the latest rollup; an empty table throws
				// IndexOutOfBoundsException.
				counts[table] = entries.get(entries.size() - 1).getFieldData()[StatsEntryVHost.DATA_CONN_COUNT];
			}
			return counts;
		}
	}

	private static StatsEntryVHost entry(int connectionCount)
	{
		StatsEntryVHost entry = new StatsEntryVHost();
		entry.setVHost("statshost");
		entry.setConnectionCount(connectionCount);
		return entry;
	}

	@Test
	public void aSampleOfEachVHostIsWrittenToItsDatabaseAndRolledUpIntoMinMaxAndAverage() throws Exception
	{
		final MemoryVHostDatabase database = new MemoryVHostDatabase();
		// Two samples of 2 and 10 connections go in before the server's own sample.
		database.write(0, new StatsEntry[] {entry(2), entry(10)});
		IStatsDatabaseManager memoryManager = new StatsDatabaseManager()
		{
			{
				storageAvailable = true;
			}

			public IStatsDatabase<?> vhostGetDatabase(String vhostName)
			{
				// Only statshost has a database; server and machine stats get null.
				return vhostName.equals("statshost") ? database : null;
			}

			public IStatsDatabase<?> serverGetDatabase()
			{
				return null;
			}

			public IStatsDatabase<?> machineGetDatabase()
			{
				return null;
			}
		};

		// The server home must be set before Server.getInstance.
		System.setProperty(Bootstrap.PROP_SERVERHOME, new File("home").getAbsolutePath());
		Server server = Server.getInstance();
		StatsManager statsManager = (StatsManager)StatsManager.getInstance();
		// Kept so finally can put it back for later tests.
		IStatsDatabaseManager fileManager = statsManager.getStatsDatabaseManager();
		server.startServer();
		// The vhost has no connections, so its sample counts 0.
		VHostSingleton.getInstance("statshost", true);
		try
		{
			statsManager.setStatsDatabaseManager(memoryManager);
			statsManager.run();
			// Up to 50 polls of 100 ms, 5 seconds in all, for the third level-0 entry.
			for (int i = 0; i < 50 && database.read(0, 0, null, null).size() < 3; i++)
				Thread.sleep(100);
			// Index 2 is the server's sample, after the two written above.
			assertEquals(0, ((StatsEntryVHost)database.read(0, 0, null, null).get(2)).getFieldData()[StatsEntryVHost.DATA_CONN_COUNT]);
			// Waits for level 3's average table; the average of 0, 2 and 10 is (0 + 2 + 10) / 3 =
			// 4.
			for (int i = 0; i < 50 && database.read(3, 2, null, null).isEmpty(); i++)
				Thread.sleep(100);
			// min, max and average of 2, 10 and the sampled 0, carried up through every level
			for (int level = 1; level < 4; level++)
				assertArrayEquals(new int[] {0, 10, 4}, database.connectionCounts(level));
		}
		finally
		{
			// Restores the file manager even when an assertion fails.
			statsManager.setStatsDatabaseManager(fileManager);
			VHostSingleton.remove("statshost");
			server.stopServer();
		}
	}
}
