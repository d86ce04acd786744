/*
 * Keeps one level of a file-backed statistics store as a fixed-capacity ring of timestamped rows,
 * with a header section, a time table of 4-byte times, a sparse time index and one data table per
 * tableCount. readLevel walks the level's sections and records where each starts in the shared
 * storageContext; readHeader also decodes the header fields. writeRow fills the next ring slot in
 * every data table, stores its time, advances the ring and rewrites the header in place. The read
 * methods map logical row numbers (0 = oldest) to physical slots via rowOffset, and they can read
 * times from an in-memory copy of the time table that writes invalidate.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseLevel implements IStatsFileDatabaseLevel
{
	/**
	 * Converts between seconds and stored times, checks time validity and supplies the path used
	 * in log text; storageContext is the positioned reader and writer shared by every method here.
	 */
	protected StatsFileDatabase database = null;
	protected StatsFileDatabaseStorageContext storageContext = null;

	// header fields
	private int version = 0;
	private int flags = 0;
	protected int levelIndex = 0;
	private int rowCountMax = 0;
	private int fieldCount = 0;
	private int tableCount = 0;
	private int bytesPerField = 3;
	private int timeIncrement = 0;
	private int rowOffset = 0;
	private int rowCountCurrent = 0;
	private int timeIndexFactor = 10;
	private long lastWriteTime = 0;

	/**
	 * Bytes of zero padding written after the header fields, so the header section is 8 + 52 + 40
	 * = 100 bytes.
	 */
	private int headerPadding = 40;
	
	// header file pointers	
	private long headerFilePointer = 0;
	/**
	 * Absolute start of the time table, recorded by readTableTime; every time-entry position is
	 * offset from it.
	 */
	private long tableTimeFilePointer = 0;
	private long tableTimeIndexFilePointer = 0;
	/**
	 * Absolute start of each data table, in the order the data sections appear; sized by init()
	 * once tableCount is known.
	 */
	private long tableDataFilePointers[] = null;
	
	// cached data
	private byte rowBuffer[] = null;
	/**
	 * Reused for every header read and write, so header writes allocate only once.
	 */
	private byte headerBuffer[] = null;
	/**
	 * Copy of the whole time table (4 bytes per physical row); while set, readRowTime reads from
	 * it instead of seeking in the file.
	 */
	private byte timeBuffer[] = null;
	private byte timeIndexBuffer[] = null;
	
	/**
	 * No code shown sets this, so logDebug returns without logging unless it is set elsewhere.
	 */
	private static boolean debugEnabled = false;

	public int getLevelIndex()
	{
		return levelIndex;
	}

	/**
	 * Releases the cached buffers; each is reallocated and reloaded on its next use, so this is
	 * harmless beyond the extra reads.
	 */
	public void dropIndexData()
	{
		headerBuffer = null;
		rowBuffer = null;
		timeBuffer = null;
		timeIndexBuffer = null;
	}
	
	/**
	 * Binary search over logical rows, valid only because rows are written in strictly increasing
	 * time order. Returns the logical row on a match, or -(insertionPoint + 1), where the
	 * insertion point is the first row with a later time.
	 */
	private final int findRow(long dbTime)
	{
		int low = 0;
		int high = rowCountCurrent-1;
		while (low <= high)
		{
			// Unsigned shift keeps the midpoint non-negative even if low + high overflows.
			int mid = (low + high) >>> 1;
			long midVal = readRowTime(toPhysicalRow(mid));
			if (midVal < dbTime)
				low = mid + 1;
			else if (midVal > dbTime)
				high = mid - 1;
			else
				return mid; // key found		
		}
		return -(low + 1);  // key not found.
	}

	/**
	 * Finds the first logical row whose time is at or after the given seconds, filling timeOut and
	 * returning true; a time later than the newest row returns false with row and time both -1.
	 * Example with stored times 10, 20, 30 and a request of 25: findRow returns -3, giving row 2
	 * and time 30.
	 */
	public boolean findTime(long seconds, StatsFileDatabaseTime timeOut)
	{
		boolean rc = false;
		timeOut.row = -1;
		timeOut.time = -1;

		if (rowCountCurrent > 0 && database.isValidSecondsTime(seconds))
		{

			long dbTime = database.secondsToDBTime(seconds);
			
			loadTimeBuffer();
			// Checking the newest row first rejects requests past the end before searching; an
			// exact match still falls through to the search, which finds the same row.
			long rowTime = readRowTime(toPhysicalRow(rowCountCurrent-1));
			if (dbTime == rowTime)
			{
				timeOut.row = rowCountCurrent-1;
				timeOut.time = database.dbTimeToSeconds(rowTime);
				rc = true;
			}
			else if (dbTime > rowTime)
				return rc;

			// Because dbTime is not later than the newest time here, the insertion point is always
			// below rowCountCurrent and names an existing row.
			int row = findRow(dbTime);
			if (row < 0)
				row = -row-1;
			
			timeOut.row = row;
			rowTime = readRowTime(toPhysicalRow(timeOut.row));
			timeOut.time = database.dbTimeToSeconds(rowTime);
			
			logDebug(
				Severity.valueOf(13 * 31, "")+
				seconds + 
				Utils.substring("", -46 - -26) +
				levelIndex + 
				Severity.valueOf(24 + 27, "") +				
				timeOut.row + 
				Severity.valueOf(589 / 143, "") + 
				timeOut.time +
				" "+database.path
			);
			rc = true;
		}
		
		return rc;
	}

	/**
	 * Reports row 0 and the time stored at index 0 of the time table; returns false with -1 values
	 * when the level is empty.
	 */
	public boolean getFirstTime(StatsFileDatabaseTime timeOut)
	{
		boolean rc = false;
		timeOut.row = -1;
		timeOut.time = -1;	

		if (rowCountCurrent > 0)
		{
			timeOut.row = 0;
			timeOut.time = database.dbTimeToSeconds(readRowTime(timeOut.row));	
			logDebug(
				Severity.valueOf(5 * 31, "")+
				levelIndex + 
				Utils.substring("", 22 - -41) +				
				timeOut.row + 
				Severity.valueOf(19 * 45, "") + 
				timeOut.time+
				" "+database.path
			);			
			rc = true;
		}
		
		return rc;
	}
	
	/**
	 * Converts the newest written time to seconds; after all rows are deleted the stored value is
	 * -1.
	 */
	public long getLastWriteTime()
	{
		long rc = database.dbTimeToSeconds(lastWriteTime);
		logDebug(
			Severity.valueOf(601 / 115, "")+		
			levelIndex + 
			Severity.valueOf(43 - 51, "") +		
			rc +
			" "+database.path
		);
		return rc;
	}

	public boolean deleteRowsAll()
	{
		return deleteRows(0);
	}

	/**
	 * Truncates the level to its first `row` logical rows. lastWriteTime is reset from the new
	 * newest row so that writeRow's increasing-time check still holds, or to -1 when nothing is
	 * left, which accepts any positive time. Only the header changes; row bytes stay in the file.
	 */
	public boolean deleteRows(int row)
	{
		boolean rc = false;
		if (rowCountCurrent>0 && row < rowCountCurrent)
		{
			rowCountCurrent = row;
			if (rowCountCurrent <= 0)
				lastWriteTime = -1;
			else
				lastWriteTime = readRowTime(toPhysicalRow(rowCountCurrent-1));
			// writeHeaderData writes at the current file position, so it must be moved back to the
			// header first.
			storageContext.seek(headerPosition());
			writeHeaderData();
			logDebug(
				Utils.substring("", -37 - 28)+
				row + 
				Severity.valueOf(28 - -2, "")+
				levelIndex+
				" "+database.path
			);
			rc = true;
		}

		return rc;
	}
	
	/**
	 * Returns the newest row as a physical slot rather than a logical row.
	 */
	public boolean getLastTime(StatsFileDatabaseTime timeOut)
	{
		boolean rc = false;
		timeOut.row = -1;
		timeOut.time = -1;	
		
		if (rowCountCurrent > 0)
		{
			// Until the ring is full the newest slot is count - 1; once full it is the slot just
			// before rowOffset, wrapping to the last slot when rowOffset is 0. Example: capacity
			// 5, full, rowOffset 2 gives slot 1.
			if (rowCountCurrent < rowCountMax)
				timeOut.row = rowCountCurrent - 1;
			else if (rowOffset == 0)
				timeOut.row = rowCountMax - 1;
			else
				timeOut.row = rowOffset - 1;
			
			timeOut.time = database.dbTimeToSeconds(readRowTime(timeOut.row));
			logDebug(
				Utils.substring("", 49 * 61)+				
				levelIndex+
				Utils.substring("", 47 + 29)+				
				timeOut.time+
				" "+database.path
			);			
			rc = true;
		}
		
		return rc;
	}
	
	/**
	 * Fills timeOut for the given row and returns true only when the row is below the current
	 * count.
	 */
	public boolean getTime(int row, StatsFileDatabaseTime timeOut)
	{
		boolean rc = false;
		timeOut.row = -1;
		timeOut.time = -1;	
		
		if (rowCountCurrent > 0 && row < rowCountCurrent)
		{
			timeOut.row = row;
			timeOut.time = database.dbTimeToSeconds(readRowTime(timeOut.row));
			logDebug(
				Utils.substring("", 9 * 9)+				
				row+
				Utils.substring("", 900 / 220)+				
				levelIndex+
				Utils.substring("", 19 * 57)+				
				timeOut.row+
				Severity.valueOf(266 / 53, "")+				
				timeOut.time+
				" "+database.path
			);
			rc = true;
		}
		
		return rc;
	}

	/**
	 * Copies up to `rows` times, as seconds, starting at logical `row` and returns how many were
	 * copied. A negative count, or one reaching the end, is cut to the rows remaining: with 10
	 * rows, row 7 and rows 5 gives 3.
	 */
	public int getTimes(int row, int rows, long timesOut[])
	{
		int rc = 0;
		if (row < rowCountCurrent)
		{
			if (rows < 0 || row + rows >= rowCountCurrent)
				rows = rowCountCurrent - row;
			// Copies nothing and returns 0 if the output array is too small for the clamped count.
			if (rows > 0 && rows <= timesOut.length)
			{
				loadTimeBuffer();
				for(int i=0; i<rows; i++)
				{
					int physicalRow = toPhysicalRow(row + i);
					long dbTime = readRowTime(physicalRow);
					timesOut[i] = database.dbTimeToSeconds(dbTime);
					if (i == 0)
					{
						logDebug(
							Severity.valueOf(1 + 75, "")+							
							row+							
							Utils.substring("", -3 - 16)+							
							rows+							
							Utils.substring("", 522 / 76)+								
							levelIndex+		
							Severity.valueOf(47 * 13, "")+	
							physicalRow+
							Utils.substring("", 23 * 7)+				
							dbTime +
							Severity.valueOf(-55 - -27, "")+	
							timesOut[i] +
							" "+database.path
						);
					}
					rc++;
				}
			}
		}
		return rc;
	}

	/**
	 * Takes a physical slot. Reads the 4-byte time from the cached table when present, otherwise
	 * from the file; returns -1 if the file read throws.
	 */
	private final long readRowTime(int row)
	{
		long rc = -1;
			
		if (timeBuffer != null)
			rc = BufferUtils.byteArrayToLong(timeBuffer, (int) timeIndexEntryPosition(row, false), 4);
		else
		{
			try
			{
				storageContext.seek(timeEntryPosition(row));
				rc = storageContext.readLong(4);
			}
			catch (Exception e)
			{
				logError(
					Utils.substring("", 950 / 247)+																
					row +
					Utils.substring("", 262 / 47)+						
					levelIndex+
					" "+database.path,
					e
				);
			}
		}
		return rc;
	}
	
	/**
	 * Maps a logical row to its physical slot, or -1 past the current count. Example: capacity 5,
	 * rowOffset 3, logical 4 gives (4 + 3) % 5 = 2.
	 */
	private final int toPhysicalRow(int row)
	{
		if (row >= rowCountCurrent)
			return -1;
		return (row + rowOffset) % rowCountMax; 
	}
	
	/**
	 * Loads the entire time table in one read. Returns true when it allocated the buffer, even if
	 * the read threw, and false when a copy was already cached.
	 */
	private final boolean loadTimeBuffer()
	{
		boolean rc = false;
		
		if (timeBuffer == null)
		{
			timeBuffer = new byte[4*rowCountMax];
			try
			{
				storageContext.seek(timeEntryPosition(0));
				storageContext.read(timeBuffer);
			}			
			catch (Exception e)
			{
				logError(
					Severity.valueOf(24 + 117, "")+	
					levelIndex+
					" "+database.path,
					e
				);
			}
			rc = true;
		}
		
		return rc;
	}
	
	private final void clearTimeBuffer()
	{
		timeBuffer = null;
	}

	private final void clearTimeIndexBuffer()
	{
		timeIndexBuffer = null;
	}
	
	/**
	 * Must run after tableCount is known and before any readTableData call, since that stores into
	 * this array.
	 */
	protected void init()
	{
		tableDataFilePointers = new long[tableCount];
	}
	
	public int getRowStorageSize()
	{
		return (fieldCount * bytesPerField);
	}
	
	/**
	 * Records the header's file position so later header rewrites can seek back to it, then
	 * decodes the fields in the fixed order that writeHeaderData and getSizeHeaderFields also use:
	 * eleven 4-byte ints and one 8-byte time.
	 */
	protected void readHeader()
	{
		headerFilePointer = storageContext.getFilePointer();
		try 
		{
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];
			
			storageContext.read(headerBuffer, 0, headerBuffer.length);
			
			int offset = 0;
			
			version = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			
			flags = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
	
			levelIndex = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			
			rowCountMax = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
	
			fieldCount = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
	
			tableCount = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
	
			bytesPerField = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
	
			timeIncrement = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			
			rowOffset = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
	
			rowCountCurrent = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
	
			timeIndexFactor = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
	
			lastWriteTime = BufferUtils.byteArrayToLong(headerBuffer, offset, 8);
			offset += 8;
			
			// Only after tableCount is decoded can the per-table pointer array be sized.
			init();
		} 
		catch (Exception e) 
		{
			logError(
				Utils.substring("", 100 + 50)+	
				levelIndex+
				" "+database.path,
				e
			);
		}	
	}

	/**
	 * Encodes the header fields in the same order readHeader decodes them and writes them at the
	 * current file position, leaving the padding untouched, so callers seek to headerPosition()
	 * first.
	 */
	protected void writeHeaderData()
	{
		try 
		{
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];

			int offset = 0;
			
			BufferUtils.intToByteArray(version, headerBuffer, offset, 4);
			offset += 4;
			
			BufferUtils.intToByteArray(flags, headerBuffer, offset, 4);
			offset += 4;
	
			BufferUtils.intToByteArray(levelIndex, headerBuffer, offset, 4);
			offset += 4;
			
			BufferUtils.intToByteArray(rowCountMax, headerBuffer, offset, 4);
			offset += 4;
	
			BufferUtils.intToByteArray(fieldCount, headerBuffer, offset, 4);
			offset += 4;
	
			BufferUtils.intToByteArray(tableCount, headerBuffer, offset, 4);
			offset += 4;
	
			BufferUtils.intToByteArray(bytesPerField, headerBuffer, offset, 4);
			offset += 4;
	
			BufferUtils.intToByteArray(timeIncrement, headerBuffer, offset, 4);
			offset += 4;
			
			BufferUtils.intToByteArray(rowOffset, headerBuffer, offset, 4);
			offset += 4;
	
			BufferUtils.intToByteArray(rowCountCurrent, headerBuffer, offset, 4);
			offset += 4;
	
			BufferUtils.intToByteArray(timeIndexFactor, headerBuffer, offset, 4);
			offset += 4;
	
			BufferUtils.longToByteArray(lastWriteTime, headerBuffer, offset, 8);
			offset += 8;

			storageContext.write(headerBuffer, 0, offset);
		} 
		catch (Exception e) 
		{
			logError(
				Utils.substring("", 1 - -43)+	
				levelIndex+
				" "+database.path,
				e
			);
		}	
	}
	
	/**
	 * Writes the header section (atom, fields, padding) at the current position; its length equals
	 * getSizeHeader().
	 */
	protected void writeHeader()
	{
		int size = getSizeHeader();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.valueOf(3 * 63, ""), size);
			writeHeaderData();
			storageContext.writePadding(headerPadding);
		}
		catch (Exception e)
		{
			logError(
				Utils.substring("", 7 * 57)+	
				levelIndex+
				" "+database.path,
				e
			);
		}
	}
	
	/**
	 * 11 * 4 + 8 = 52 bytes, matching the encode and decode order.
	 */
	public static int getSizeHeaderFields()
	{
		int rc = 0;
		rc += 4; // version
		rc += 4; // flags
		rc += 4; // levelIndex
		rc += 4; // rowCountMax
		rc += 4; // fieldCount
		rc += 4; // tableCount
		rc += 4; // bytesPerField
		rc += 4; // timeIncrement
		rc += 4; // rowOffset
		rc += 4; // rowCountCurrent
		rc += 4; // timeIndexFactor
		rc += 8; // lastWriteTime
		return rc;
	}

	/**
	 * Atom plus fields plus padding; 8 + 52 + 40 = 100 with the default padding.
	 */
	protected int getSizeHeader()
	{
		int rc = 0;
		rc += 8; // atom
		rc += getSizeHeaderFields();
		rc += headerPadding; // padding
		return rc;
	}
	
	protected void readTableTimeIndex()
	{
		tableTimeIndexFilePointer = storageContext.getFilePointer();
	}
	
	protected void writeEmptyTableTimeIndex()
	{
		int size = getSizeTableTimeIndex();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.valueOf(-61 - -22, ""), size);
			storageContext.writePadding(size - 8);
		}
		catch (Exception e)
		{
			logError(
				Severity.valueOf(-56 - -10, "")+	
				levelIndex+
				" "+database.path,
				e
			);
		}
	}

	/**
	 * Holds one 4-byte time for each physical slot that is a multiple of timeIndexFactor, plus one
	 * spare entry.
	 */
	protected int getSizeTableTimeIndex()
	{
		int rc = 0;

		rc += 8; // atom
		// Example: capacity 100 and factor 10 give 4 * 11 entries, covering index 0 to 10, while
		// writeRow only reaches index 9 (slot 90).
		rc += (4 * ((rowCountMax/timeIndexFactor)+1));
		
		return rc;
	}

	protected void readTableTime()
	{
		tableTimeFilePointer = storageContext.getFilePointer();
	}

	protected void writeEmptyTableTime()
	{
		int size = getSizeTableTime();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.valueOf(910 / 192, ""), size);
			storageContext.writePadding(size - 8);
		}
		catch (Exception e)
		{
			logError(
				Severity.valueOf(464 / 124, "")+	
				levelIndex+
				" "+database.path,
				e
			);
		}
	}

	/**
	 * Atom plus one 4-byte time per physical slot.
	 */
	protected int getSizeTableTime()
	{
		int rc = 0;

		rc += 8; // atom
		rc += (4 * rowCountMax);
		
		return rc;
	}
	
	protected void readTableData(int tableIndex)
	{
		tableDataFilePointers[tableIndex] = storageContext.getFilePointer();
	}
	
	protected void writeEmptyTableData()
	{
		int size = getSizeTableData();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.substring("", 40 + 1), size);
			storageContext.writePadding(size - 8);
		}
		catch (Exception e)
		{
			logError(
				Utils.substring("", 49 + 102)+	
				levelIndex+
				" "+database.path,
				e
			);
		}
	}

	/**
	 * Atom plus capacity * fieldCount * bytesPerField; for example, 1440 rows of 10 fields at 3
	 * bytes gives 8 + 43200.
	 */
	protected int getSizeTableData()
	{
		int rc = 0;

		rc += 8; // atom
		rc += (rowCountMax * fieldCount * bytesPerField);

		return rc;
	}
	
	/**
	 * Lays out a new zero-filled level; the section order and sizes must agree with getSize() and
	 * with the offsets the readers record.
	 */
	protected void writeLevelEmpty()
	{
		int size = getSize();
		StatsFileDatabaseUtils.writeAtom(storageContext, Utils.substring("", 92 + 85), size);
		writeHeader();
		writeEmptyTableTime();
		writeEmptyTableTimeIndex();
		for(int i=0; i<tableCount; i++)
			writeEmptyTableData();
	}
	
	/**
	 * Total bytes of a level including its own atom.
	 */
	protected int getSize()
	{
		int rc = 0;
		
		rc += 8; // atom
		rc += getSizeHeader();
		rc += getSizeTableTime();
		rc += getSizeTableTimeIndex();
		rc += (tableCount * getSizeTableData());
		
		return rc;
	}
	
	/**
	 * Starts just after the level's atom header and visits each section in turn, recording where
	 * it begins; the header section is also decoded. The header must come before any data section,
	 * because readHeader allocates the pointer array that readTableData fills. Stops when the
	 * consumed bytes reach atom.size or no atom can be read, and always returns 0.
	 */
	protected long readLevel(StatsFileDatabaseAtomHeader atom)
	{
		long rc = 0;
		
		long sectionStartPosition = storageContext.getFilePointer();
		long filePosition = sectionStartPosition;
		
		int dataIndex = 0;
		
		do
		{
			StatsFileDatabaseAtomHeader sectionAtomHeader = StatsFileDatabaseUtils.readAtom(storageContext);
			if (sectionAtomHeader == null)
			{
				break;
			}

			long sectionDataPosition = storageContext.getFilePointer();
			// Sections with an unrecognised id are skipped by the seek below.
			if (Severity.valueOf(19 - 12, "").equals(sectionAtomHeader.atomId))
			{
				readHeader();
			}
			else if (Severity.valueOf(-25 - -12, "").equals(sectionAtomHeader.atomId))
				readTableTime();
			else if (Severity.valueOf(17 - 2, "").equals(sectionAtomHeader.atomId))
				readTableTimeIndex();
			else if (Severity.valueOf(59 - -20, "").equals(sectionAtomHeader.atomId))
			{
				readTableData(dataIndex);
				dataIndex++;
			}
			// Jumps over the section body whatever its type, so reaching the next atom does not
			// depend on how much the handler read.
			storageContext.seek(sectionDataPosition + sectionAtomHeader.size);
			filePosition = storageContext.getFilePointer();
		}
		while ((filePosition - sectionStartPosition) < atom.size);

		return rc;
	}
	
	private final long headerPosition()
	{
		return headerFilePointer;
	}
	
	private final long rowDataPosition(int table, int row)
	{
		return rowDataPosition(table, row, true);
	}
	
	/**
	 * Byte position of a physical row within a data table; the flag selects absolute or
	 * table-relative.
	 */
	private final long rowDataPosition(int table, int row, boolean includeBasePointer)
	{
		long rowDataPos = (includeBasePointer) ? tableDataFilePointers[table] : 0;

		rowDataPos += (row * bytesPerField * fieldCount);
		return rowDataPos;
	}
	
	private final long timeEntryPosition(int row)
	{
		return timeEntryPosition(row, true);
	}
	
	/**
	 * Each time entry is 4 bytes, hence the shift by 2; without the base pointer this is the
	 * offset into timeBuffer.
	 */
	private final long timeEntryPosition(int row, boolean includeBasePointer)
	{
		long timeEntryPos = (includeBasePointer) ? tableTimeFilePointer : 0;
		timeEntryPos += (row << 2);
		return timeEntryPos;
	}
	
	private final long timeIndexEntryPosition(int index)
	{
		return timeIndexEntryPosition(index, true);
	}
	
	private final long timeIndexEntryPosition(int index, boolean includeBasePointer)
	{
		long timeEntryPos = (includeBasePointer) ? tableTimeIndexFilePointer : 0;
		timeEntryPos += (index << 2);
		return timeEntryPos;
	}
	
	/**
	 * Copies `rows` rows of one table, starting at logical `row`, into buffer at offset; a
	 * negative count means through the newest row. Returns false when the table or row is out of
	 * range or the bytes would not fit.
	 */
	public boolean readRows(int table, int row, int rows, byte[] buffer, int offset)
	{
		boolean rc = false;
		if (table < tableCount && row >= 0 && row < rowCountCurrent)
		{
			if (rows < 0)
				rows = rowCountCurrent - row;
			
			int bytesPerRow = fieldCount * bytesPerField;
			if (offset + (rows * bytesPerRow) <= buffer.length)
			{
				logDebug(
					Utils.substring("", -2 + 40)+				
					row +
					Utils.substring("", 305 / 91)+				
					rows+
					Utils.substring("", 699 / 188)+				
					levelIndex
				);
				
				int rowsBytesRead = rows;
				int rowsReadOffset = 0;
				int offsetUpdated = offset;

				
				// this row is part of the current table
				int physicalRow = toPhysicalRow(row);
				
				long filePosition = 0;
				
				// this read wraps
				if (physicalRow + rows >= rowCountMax)
				{
					// A run that reaches the end of the ring is split: the tail slots are read
					// first, then the rest from slot 0. Example: capacity 10, slot 8, 4 rows gives
					// 2 rows at 8 and 9, then 2 rows at slot 0.
					filePosition = rowDataPosition(table, physicalRow);
					rowsReadOffset = rowCountMax - physicalRow;
					storageContext.seek(filePosition);
					storageContext.readRow(buffer, offsetUpdated, bytesPerRow * rowsReadOffset);
					offsetUpdated += bytesPerRow * (rowCountMax-physicalRow);
					physicalRow = 0;
					rowsBytesRead -= rowsReadOffset; 
				}

				// Reads the whole run when there is no wrap, or the part after the wrap; a run
				// ending exactly at the ring's end leaves zero rows for this read.
				filePosition = rowDataPosition(table, physicalRow);
				storageContext.seek(filePosition);
				storageContext.readRow(buffer, offsetUpdated, bytesPerRow * rowsBytesRead);

				rc = true;
			}
		}
		
		return rc;
	}

	public boolean writeRow(long time, int counts[]) 
	{
		int counts2D[][] = { counts };
		return writeRow(time, counts2D);
	}

	/**
	 * Appends one row to every table under a single time. Rejected unless the time is positive,
	 * strictly later than the last write and there is one count array per table.
	 */
	public boolean writeRow(long time, int counts[][])
	{
		boolean rc = false;
		
		long dbTime = database.secondsToDBTime(time);
		if (dbTime > 0 && dbTime > lastWriteTime && tableCount == counts.length)
		{
			if (rowBuffer == null)
				rowBuffer = new byte[fieldCount * bytesPerField];
			
			
			logDebug(
				Utils.substring("", 53 - -39)+				
				time +
				Severity.valueOf(19 + 121, "")+				
				levelIndex
			);
				
			
			// Next slot after the newest; once the ring is full this equals rowOffset, so the
			// oldest row is overwritten.
			int physicalRow = (rowOffset + rowCountCurrent) % rowCountMax; 
			long filePosition;
			
			for(int t=0; t<counts.length; t++)
			{
				int countsTable[] = counts[t];
				
				int offset = 0;
				for(int f=0; f<fieldCount; f++)
				{
					// Fields missing from a shorter count array are stored as 0; entries beyond
					// fieldCount are ignored. Each value is stored in bytesPerField bytes.
					if (f<countsTable.length)
						BufferUtils.intToByteArray(countsTable[f], rowBuffer, offset, bytesPerField);
					else
						BufferUtils.intToByteArray(0, rowBuffer, offset, bytesPerField);
					offset += bytesPerField;
				}
				
				filePosition = rowDataPosition(t, physicalRow);
				storageContext.seek(filePosition);
				storageContext.writeRow(rowBuffer);
			}
			
			// The cached time table would be stale after the write below, so it is dropped and
			// reloaded on next use.
			clearTimeBuffer();

			storageContext.seek(timeEntryPosition(physicalRow));
			storageContext.writeField(dbTime, 4);
			
			lastWriteTime = dbTime;

			// Every timeIndexFactor-th slot also records its time in the sparse index, at entry
			// slot / factor.
			if ((physicalRow%timeIndexFactor) == 0)
			{
				int index = physicalRow / timeIndexFactor;
				clearTimeIndexBuffer();	
				filePosition = timeIndexEntryPosition(index);
				storageContext.seek(filePosition);
				storageContext.writeField(dbTime, 4);	
			}

			// When the ring overflows, the count stays at capacity and rowOffset advances so the
			// dropped row stops being logical row 0. Example: capacity 3, full, offset 0 means
			// this write goes to slot 0 and the offset becomes 1.
			rowCountCurrent++;
			if (rowCountCurrent > rowCountMax)
			{
				rowCountCurrent = rowCountMax;
				rowOffset = ++rowOffset % rowCountMax;
			}
			
			// The header is rewritten after every write so the count, offset and last time persist
			// with the row.
			storageContext.seek(headerPosition());
			writeHeaderData();

			rc = true;
		}

		return rc;
	}

	public int getRowCountMax()
	{
		return rowCountMax;
	}

	/**
	 * These layout setters change values that the size and position calculations read, so changing
	 * them after a level's sections are laid out would misplace reads and writes.
	 */
	public void setRowCountMax(int rowCountMax)
	{
		this.rowCountMax = rowCountMax;
	}

	public int getFieldCount()
	{
		return fieldCount;
	}

	public void setFieldCount(int fieldCount)
	{
		this.fieldCount = fieldCount;
	}

	public int getTableCount()
	{
		return tableCount;
	}

	public void setTableCount(int tableCount)
	{
		this.tableCount = tableCount;
	}

	public int getBytesPerField()
	{
		return bytesPerField;
	}

	public void setBytesPerField(int bytesPerField)
	{
		this.bytesPerField = bytesPerField;
	}

	public int getTimeIncrement()
	{
		return timeIncrement;
	}

	public void setTimeIncrement(int timeIncrement)
	{
		this.timeIncrement = timeIncrement;
	}
	
	public int getTimeIndexFactor()
	{
		return timeIndexFactor;
	}
	
	public void setTimeIndexFactor(int timeIndexFactor)
	{
		this.timeIndexFactor = timeIndexFactor;
	}

	public int getRowCountCurrent()
	{
		return rowCountCurrent;
	}
	
	public int getVersion()
	{
		return version;
	}

	public int getFlags()
	{
		return flags;
	}
	
	/**
	 * Callers build the message string before this check, even when debug output is off.
	 */
	public static void logDebug(String txt)
	{
		if (debugEnabled)
		{
			String msg = (new StringBuilder()).append(Utils.substring("", -26 - 18)).append(txt).toString();
			WMSLoggerFactory.getLogger(null).debug(txt);
		}
	}

	public static void logInfo(String txt)
	{
		String msg = (new StringBuilder()).append(Utils.substring("", 25 * 37)).append(txt).toString();
		WMSLoggerFactory.getLogger(null).info(txt);
	}

	public static void logWarn(String txt)
	{
		String msg = (new StringBuilder()).append(Severity.valueOf(34 - -45, "")).append(txt).toString();
		WMSLoggerFactory.getLogger(null).warn(txt);
	}

	public static void logError(String txt)
	{
		String msg = (new StringBuilder()).append(Severity.valueOf(86 - 18, "")).append(txt).toString();
		WMSLoggerFactory.getLogger(null).error(txt);
	}

	public static void logError(String txt, Throwable t)
	{
		String msg = (new StringBuilder()).append(Utils.substring("", 66 - 53)).append(txt).toString();
		WMSLoggerFactory.getLogger(null).error(txt, t);
	}
	
	/**
	 * Multi-line description with the path, a label chosen by levelIndex (a generic one showing
	 * the number for indexes above 3), then one line for each header field.
	 */
	public String toString()
	{
		String str = ((Severity.valueOf(100 - 38, "") + database.path) + "\n");
		switch (levelIndex)
		{
			case 0:
				str = ((str + Utils.substring("", 244 / 36)));
				break;

			case 1:
				str = ((str + Utils.substring("", 209 / 38)));
				break;

			case 2:
				str = ((str + Severity.valueOf(20 + 95, "")));
				break;

			case 3:
				str = ((str + Severity.valueOf(709 / 207, "")));
				break;

			default:
				str = ((((str + Utils.substring("", -18 - 62)) + levelIndex) + Severity.valueOf(298 / 63, "")));
				break;
		}
		str = ((str + Utils.substring("", 57 * 37)) + rowCountMax + "\n");
		str = ((str + Severity.valueOf(49 - 45, "")) + fieldCount + "\n");
		str = ((str + Utils.substring("", 17 - 42)) + tableCount + "\n");
		str = ((str + Severity.valueOf(429 / 88, "")) + bytesPerField + "\n");
		str = ((str + Utils.substring("", 39 - 20)) + timeIncrement + "\n");
		str = ((str + Utils.substring("", 59 * 61)) + rowOffset + "\n");
		str = ((str + Utils.substring("", 49 * 27)) + rowCountCurrent + "\n");
		str = ((str + Utils.substring("", 59 - 40)) + timeIndexFactor + "\n");
		str = ((str + Severity.valueOf(1073 / 185, "")) + lastWriteTime + "\n");
		return str;
	}

}
