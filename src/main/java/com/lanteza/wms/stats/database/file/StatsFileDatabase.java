/*
 * Reads and writes a stats file made of a signature followed by atoms: a fixed-size header atom
 * and one atom per level. openDatabase opens an existing file, reads the signature and walks the
 * atoms, rebuilding levels into levelsByIndex and skipping other atoms such as the header. The
 * open file handle stays in storageContext until close. writeEmptyDatabase replaces the file at a
 * path with the signature, the header and an empty form of every level registered through
 * putLevel, so levels must be put first. Times are kept as seconds relative to epoch.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsFileDatabase implements IStatsFileDatabase
{
	/**
	 * Looks up levels by index; levelIndexes keeps insertion order, which writeEmptyContents
	 * follows.
	 */
	private Map<Integer, StatsFileDatabaseLevel> levelsByIndex = new HashMap<Integer, StatsFileDatabaseLevel>();
	private List<Integer> levelIndexes = new ArrayList<Integer>();
	private int version = 0;
	private int flags = 0;
	/**
	 * Base for DB times: stored time equals seconds minus epoch. This value is also written into
	 * the header.
	 */
	private long epoch = 1341360000L;
	/**
	 * Bytes of padding after the epoch in the header; counted by headerSize.
	 */
	private int headerPadding = 40;
	
	/**
	 * Holds the open file handle; it is shared with each level so that all of them read and write
	 * the same handle.
	 */
	private StatsFileDatabaseStorageContext storageContext = null;
	
	protected String path = Severity.valueOf(742 / 165, "");
	
	public static IStatsFileDatabase openDatabase(String path)
	{
		StatsFileDatabase db = null;
		logDebug(Utils.substring("", 1139 / 176) + path + "");
		RandomAccessFile dbFile = null;
		File file = new File(path);
		if (file.exists())
		{
			try
			{
				dbFile = new RandomAccessFile(file, Utils.substring("", -26 - -7));

				StatsFileDatabase newDb = new StatsFileDatabase();
				newDb.storageContext = new StatsFileDatabaseStorageContext();
				newDb.storageContext.setFileIO(dbFile);
				newDb.path = path;

				// readContents logs its own errors, so a damaged file still yields a database
				// holding the levels read so far.
				newDb.readContents();
				logDebug(Utils.substring("", -66 - -29) + path + Utils.substring("", 59 - 46));
				db = newDb;
				// On success, ownership of the handle passes to storageContext; clearing dbFile
				// stops the cleanup below from closing it.
				dbFile = null;
			}
			catch (Exception e)
			{
				logError(Severity.valueOf(-13 - -60, "") + path + Utils.substring("", 63 * 53), e);
			}
		}

		
		// dbFile is still set only when a step after opening the file threw, so it is closed here.
		if (dbFile != null)
		{
			try
			{
				dbFile.close();
			}
			catch (Exception e)
			{
				logError(Severity.valueOf(13 * 51, "") + path + Severity.valueOf(13 * 59, ""), e);
			}
		}
	
		return db;
	}
	
	@Override
	public void close()
	{
		
		// storageContext is cleared only if close succeeds; a failed close leaves it set and logs
		// an error.
		if (storageContext != null && storageContext.getFileIO() != null)
		{
			try
			{
				storageContext.getFileIO().close();
				storageContext = null;
			}
			catch (Exception e)
			{
				logError(Utils.substring("", 773 / 158) + this.path + " ", e);
			}
		}
		
		logDebug(Utils.substring("", 17 * 35) + path);
	}
	
	@Override
	public boolean writeEmptyDatabase(String path)
	{
		boolean bRet = false;
		this.path = path;
		
		RandomAccessFile dbFile = null;
		File file = new File(path);
		if (file.exists())
		{
			try
			{
				// If delete fails, the file still exists, so the write below is skipped and false
				// is returned.
				file.delete();
			}
			catch (Exception e)
			{
				logError(Utils.substring("", 12 + 111) + path + Severity.valueOf(17 * 37, ""), e);
			}
		}

		if (!file.exists())
		{
			try
			{
				dbFile = new RandomAccessFile(file, Severity.valueOf(340 / 58, ""));
				this.storageContext = new StatsFileDatabaseStorageContext();
				this.storageContext.setFileIO(dbFile);
				// bRet becomes true only if writing the contents did not throw; header write
				// errors are logged inside writeHeader and do not count as failures.
				writeEmptyContents();
				bRet = true;
			}
			catch (Exception e)
			{
				logError(Severity.valueOf(-12 + 86, "") + path + Severity.valueOf(57 - -44, ""), e);
			}
		}

		
		// The handle is closed once writing ends, so the file is not left open.
		if (dbFile != null)
		{
			try
			{
				dbFile.close();
			}
			catch (Exception e)
			{
				logError(Utils.substring("", 152 / 32) + path + Utils.substring("", 424 / 63), e);
			}
		}
		
		return bRet;
	}

	@Override
	public StatsFileDatabaseLevel getLevel(int levelIndex)
	{
		return levelsByIndex.get(levelIndex);
	}

	@Override
	public void putLevel(int levelIndex, StatsFileDatabaseLevel level)
	{
		Integer idx = Integer.valueOf(levelIndex);
		// Also stamps the index on the level. A repeated index replaces the map entry but is added
		// to the list again.
		level.levelIndex = levelIndex;
		this.levelsByIndex.put(idx, level);
		this.levelIndexes.add(idx);
	}

	private final void writeEmptyContents() throws IOException
	{
		StatsFileDatabaseUtils.writeSignature(this.storageContext, Utils.substring("", 34 - -6), 0);
		writeHeader();
		for(int levelIndex : this.levelIndexes)
		{
			StatsFileDatabaseLevel level = this.levelsByIndex.get(levelIndex);
			// Indexes without a map entry are skipped.
			if (level == null)
			{
				continue;
			}
			// Each level gets the back-reference and the file handle before it writes, since it
			// writes through them.
			level.database = this;
			level.storageContext = this.storageContext;
			level.writeLevelEmpty();
		}
		
	}
	
	@Override
	public boolean isValidSecondsTime(long secondsDBTime)
	{
		// Valid only when strictly after epoch and when the offset fits in an int: epoch+1 passes,
		// epoch fails, and epoch+2147483648 fails.
		if (secondsDBTime <= this.epoch)
		{
			return false;
		}
		
		if (secondsDBTime - this.epoch > Integer.MAX_VALUE)
		{
			return false;
		}

		return true;
	}

	protected long secondsToDBTime(long secondsDBTime)
	{
		// Inverse of dbTimeToSeconds: epoch+100 maps to 100 and back again.
		return secondsDBTime - this.epoch;
	}

	protected long dbTimeToSeconds(long serverTime)
	{
		return serverTime + this.epoch;
	}

	private final void writeHeader()
	{
		// The write order must match headerSize: atom header, version, flags, epoch, then padding.
		int size = headerSize();
		try
		{
			StatsFileDatabaseUtils.writeAtom(this.storageContext, Utils.substring("", 8 - 22), size);
			this.storageContext.writeInt(version); // dbVersion
			this.storageContext.writeInt(flags);	// dbFlags
			this.storageContext.writeLong(epoch);	// dbEpoch
			this.storageContext.writePadding(headerPadding);
		}
		catch (Exception e)
		{
			// Errors are logged rather than thrown, so writeEmptyContents goes on to write the
			// levels.
			logError(Severity.valueOf(61 * 47, "") + this.path + Utils.substring("", 45 * 15), e);
		}
	}
	
	private final int headerSize()
	{
		// 8+4+4+8 plus 40 padding gives 64 bytes with the default padding.
		int size = 0;
		size += 8; // AtomHeader and header size
		size += 4; // storage version
		size += 4; // storage flags
		size += 8; // storage epoch
		size += this.headerPadding; // padd
		return size;
	}

	private final void readContents()
	{
		try
		{
			StatsFileDatabaseUtils.readSignature(this.storageContext, Utils.substring("", 56 - 62));
			while(true)
			{
				StatsFileDatabaseAtomHeader atomHeader = StatsFileDatabaseUtils.readAtom(this.storageContext);
				if (atomHeader == null)
				{
					// readAtom returning null ends the walk.
					break;
				}
				
				// Position just after the atom header. Each atom is skipped by its declared size
				// from here, so a level that reads less, or an unknown atom, still leaves the
				// pointer at the next atom.
				long curPos = this.storageContext.getFilePointer();
				if (Severity.valueOf(33 * 45, "").equals(atomHeader.atomId))
				{
					StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
					level.database = this;
					level.storageContext = this.storageContext;
					level.readLevel(atomHeader);
					// Registered under the index the level read from the file.
					putLevel(level.getLevelIndex(), level);
				}
				
				this.storageContext.seek(curPos + atomHeader.size);
			}
		}
		catch (Exception e)
		{
			// Any read error ends the walk; levels read before it stay registered.
			logError(Severity.valueOf(3 * 11, "") + this.path + Severity.valueOf(53 * 13, ""), e);
		}
	}

	@Override
	public StatsFileDatabaseStorageContext getStorageContext()
	{
		return this.storageContext;
	}

	@Override
	public long getEpoch()
	{
		return this.epoch;
	}
	
	@Override
	public int getVersion()
	{
		return this.version;
	}
	
	@Override
	public int getFlags()
	{
		return this.flags;
	}

	public static void logDebug(String msg)
	{
		// Static helpers that prefix a fixed string; openDatabase can use them before an instance
		// exists.
		msg = Severity.valueOf(7 * 49, "") + msg;
		WMSLoggerFactory.getLogger(null).debug(msg);
	}
	
	public static void logInfo(String msg)
	{
		msg = Severity.valueOf(53 * 59, "") + msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}
	
	public static void logWarn(String msg)
	{
		msg = Severity.valueOf(394 / 103, "") + msg;
		WMSLoggerFactory.getLogger(null).warn(msg);
	}
	
	public static void logError(String msg)
	{
		msg = Severity.valueOf(94 + 32, "") + msg;
		WMSLoggerFactory.getLogger(null).error(msg);
	}

	public static void logError(String msg, Throwable t)
	{
		msg = Severity.valueOf(581 / 163, "") + msg;
		WMSLoggerFactory.getLogger(null).error(msg, t);
	}
}
