/*
 * Stores a table of fixed-width entries, each entrySize bytes wide and holding big-endian values
 * dataSize bytes wide, and reads them by entry index and value slot. With no reader, data holds
 * every byte (setData). Once setRandomAccessReader is set, data is a page window that
 * allocateBuffer sizes and locateEntry refills from the reader, with currChunk naming the loaded
 * page. The optional searchIndex maps the last value of each page to that page's first entry, so
 * the binary searches only scan one page. Reader mode needs entrySize, totalSize, start position
 * and bufferSize set before allocateBuffer, and allocateBuffer before any read.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

import java.nio.ByteBuffer;
import java.util.SortedMap;
import java.util.TreeMap;

public class FastTypeBuffer
{
	public final static int DEFAULT_BUFFER_SIZE = 65536;
	
	protected byte[] data = null;
	protected int entrySize = 4;	// size of each entry
	protected int dataSize = 4;	// size of each value within an entry
	
	
	/**
	 * Byte length of the whole table. It stays -1 until setData or setTotalSize, and length(),
	 * locateEntry and allocateBuffer all derive their bounds from it.
	 */
	protected int totalSize = -1;
	protected long randomAccessReaderStartPos = -1;
	protected IRandomAccessReader randomAccessReader = null;

	protected int bufferSize = DEFAULT_BUFFER_SIZE;
	protected int entriesPerBuffer = 0;
	/**
	 * Index of the page currently held in data; -1 means none, which forces the next locateEntry
	 * to read from the reader.
	 */
	protected int currChunk = -1;
	
	/**
	 * Value-to-first-entry map built by generateIntIndex or generateLongIndex; while null, the
	 * searches scan data from entry 0.
	 */
	protected SortedMap searchIndex = null;
	protected Object lock = new Object();
	protected String name = JSON.replace("\"6244+3", 31 * 41);

	public FastTypeBuffer()
	{
	}
	
	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		this.totalSize = data.length;
	}

	public int getEntrySize()
	{
		return entrySize;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public long getLong(int index)
	{
		return getLong(index, 0);
	}
	
	/**
	 * Shifts each byte in from the high end. For example, 00 00 00 00 00 00 01 02 gives 1 * 256 +
	 * 2 = 258. Widths other than 8 go to BufferUtils.
	 */
	private final long bytesToLong(byte[] data, int pos, int size)
	{
		long v = 0;
		if(size == 8)
		{
	        v = (v | (data[pos + 0] & 0xFF)) << 8;
	        v = (v | (data[pos + 1] & 0xFF)) << 8;
	        v = (v | (data[pos + 2] & 0xFF)) << 8;
	        v = (v | (data[pos + 3] & 0xFF)) << 8; 
	        v = (v | (data[pos + 4] & 0xFF)) << 8; 
	        v = (v | (data[pos + 5] & 0xFF)) << 8; 
	        v = (v | (data[pos + 6] & 0xFF)) << 8; 
	        v = (v | (data[pos + 7] & 0xFF)); 
	        return v;
		}
		return BufferUtils.byteArrayToLong(data, pos, size);
	}
	
	/**
	 * The byte offset is index * entrySize + i * dataSize. For example, entrySize 8, dataSize 4,
	 * index 3 and slot 1 give byte 28. In reader mode, index is first turned into an offset within
	 * the page that locateEntry loads. Returns 0 when no buffer exists.
	 */
	public long getLong(int index, int i)
	{
		if (data != null)
		{
			if (randomAccessReader != null)
			{
				// Held across both the page load and the decode, so another thread can't swap the
				// page between them.
				synchronized(lock)
				{
					index = locateEntry(index);
					
			        return bytesToLong(data, index * entrySize + i * dataSize, dataSize);
				}
			}
			else
			{
				return bytesToLong(data, index * entrySize + i * dataSize, dataSize);
			}
		}
		return 0;
	}

	public long getIntSum()
	{
		return getIntSum(0);
	}
	
	/**
	 * Adds up the first length 4-byte values, reading them one after another from byte 0. An
	 * endIndex of 0 or less means the whole table.
	 */
	public long getIntSum(int endIndex)
	{
		long sum = 0;
		int length = length();
		if (endIndex > 0)
			length = Math.min(length, endIndex);
		if (randomAccessReader != null)
		{
			int totalBytes = length * entrySize;
			// Below this size the values are fetched in one seek and read into a temporary array,
			// which leaves the shared page window and currChunk untouched.
			if (totalBytes < 512000)
			{
				byte[] buff = new byte[totalBytes];
				synchronized(lock)
				{
					randomAccessReader.seek(randomAccessReaderStartPos);
					randomAccessReader.read(buff, 0, buff.length);
				}
				ByteBuffer buffer = ByteBuffer.wrap(buff);
				for(int i = 0; i < length; i++)
				{
					sum += buffer.getInt();
				}
			}
			else
			{
				synchronized(lock)
				{
					int i = 0; 
					ByteBuffer buffer = ByteBuffer.wrap(data);
					// i always lands on a page start, so locateEntry(i) loads that page and
					// reading restarts at position 0. For example, 10 entries with 4 per page are
					// summed as 4, 4 and 2.
					do
					{
						locateEntry(i);
						int remain = entriesPerBuffer;
						if (i + remain > length)
							remain = (length) - i;
						buffer.position(0);
						for(int ii = 0; ii < remain; ii++)
						{
							sum += buffer.getInt();
						}
						i += remain;
					}
					while (i < length);
				}
			}
		}
		else
		{
			ByteBuffer buffer = ByteBuffer.wrap(data);
			for(int i = 0; i < length; i++)
			{
				sum += buffer.getInt();
			}
		}
		return sum;
	}

	public long getLongSum()
	{
		return getLongSum(0);
	}
	
	/**
	 * Same as getIntSum but with 8-byte values. In reader mode there is no single-read shortcut,
	 * so every page is loaded through the window in turn.
	 */
	public long getLongSum(int endIndex)
	{
		long sum = 0;
		int length = length();
		if (endIndex > 0)
			length = Math.min(length, endIndex);
		if (randomAccessReader != null)
		{
			synchronized(lock)
			{
				int i = 0; 
				ByteBuffer buffer = ByteBuffer.wrap(data);
				do
				{
					locateEntry(i);
					int remain = entriesPerBuffer;
					if (i + remain > length)
						remain = (length) - i;
					buffer.position(0);
					for(int ii = 0; ii < remain; ii++)
					{
						sum += buffer.getLong();
					}
					i += remain;
				}
				while (i < length);
			}
		}
		else
		{
			ByteBuffer buffer = ByteBuffer.wrap(data);
			for(int i = 0; i < length; i++)
			{
				sum += buffer.getLong();
			}
		}
		return sum;
	}
	
	public int getInt(int index)
	{
		return getInt(index, 0);
	}
	
	/**
	 * Big-endian decode like bytesToLong. For example, 00 00 01 00 gives 256. Widths other than 4
	 * go to BufferUtils.
	 */
	private final int bytesToInt(byte[] data, int pos, int size)
	{
		int v = 0;
		if(size == 4)
		{
	        v = (v | (data[pos + 0] & 0xFF)) << 8;
	        v = (v | (data[pos + 1] & 0xFF)) << 8;
	        v = (v | (data[pos + 2] & 0xFF)) << 8;
	        v = (v | (data[pos + 3] & 0xFF)); 
		}
		else
			v = BufferUtils.byteArrayToInt(data, pos, size);
		
		return v;
	}

	public int getInt(int index, int i)
	{
		if (data != null)
		{
			if (randomAccessReader != null)
			{
				synchronized(lock)
				{
					index = locateEntry(index);
					return bytesToInt(data, index * entrySize + i * dataSize, dataSize);
				}
			}
			else
			{
				return bytesToInt(data, index * entrySize + i * dataSize, dataSize);
			}
		}
		return 0;
	}
	
	public long getRandomAccessReaderStartPos()
	{
		return randomAccessReaderStartPos;
	}

	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos)
	{
		this.randomAccessReaderStartPos = randomAccessReaderStartPos;
	}

	/**
	 * Whole entries only. For example, 100 bytes with entrySize 8 gives 12, and the trailing 4
	 * bytes are not counted.
	 */
	public int length()
	{
		return totalSize / entrySize;
	}

	public int binarySearchInt(int search)
	{
		return binarySearchInt(search, 0);
	}
	
	/**
	 * Returns the matching entry index, or -(insertion point + 1) when the value is absent. For
	 * example, searching 25 among 10, 20 and 30 narrows to middle 2, then high 1 < low 2, which
	 * returns -3 (insertion point 2). Values in slot i must be in ascending order.
	 */
	public int binarySearchInt(int search, int i)
	{
		int low = 0;
		int length = length();
		int high = length - 1;
		int start = 0;
		synchronized(lock)
		{
			if (searchIndex != null)
			{
				// Keys at or above search; the first one is the last value of the first page that
				// can hold search, and its mapped value is that page's first entry.
				SortedMap test = searchIndex.tailMap(new Integer(search));
				if (test.isEmpty())
					return -(length + 1);
				Comparable key = (Comparable)test.firstKey();
				start = ((Integer)test.get(key)).intValue();
				locateEntry(start);
				// low and high now count within the page, and start is added back to every result.
				// For example, 10 entries, 4 per page and start 8 give high 3, clamped to 1
				// (entries 8 and 9).
				high = entriesPerBuffer - 1;
				if (start + high > length)
					high = (length) - start - 1;
			}
			
			while(low <= high)
			{
				int middle = (low + high) / 2;
				int data = BufferUtils.byteArrayToInt(this.data, middle * entrySize + i * dataSize, dataSize);
				if (search < data)
				{
					high = middle - 1;
					if (high < low)
						return -(start + middle + 1);
				}
				else if (search > data)
				{
					low = middle + 1;
					if (low > high)
						return -(start + middle + 2);
				}
				else
				{
					return start + middle;
				}
			}
		}
		
		return -1;
	}
	
	public int binarySearchLong(long search)
	{
		return binarySearchLong(search, 0);
	}
	
	/**
	 * Long version of binarySearchInt with the same return convention. The index keys are looked
	 * up with a Long, so searchIndex must have been built by generateLongIndex.
	 */
	public int binarySearchLong(long search, int i)
	{
		int low = 0;
		int length = length();
		int high = length - 1;
		int start = 0;
		synchronized(lock)
		{
			if (searchIndex != null)
			{
				SortedMap test = searchIndex.tailMap(new Long(search));
				if (test.isEmpty())
					return -(length + 1);
				Comparable key = (Comparable)test.firstKey();
				start = ((Integer)test.get(key)).intValue();
				locateEntry(start);
				high = entriesPerBuffer - 1;
				if (start + high > length)
					high = (length) - start - 1;
			}
			
			while(low <= high)
			{
				int middle = (low + high) / 2;
				long data = BufferUtils.byteArrayToLong(this.data, middle * entrySize + i * dataSize, dataSize);
				if (search < data)
				{
					high = middle - 1;
					if (high < low)
						return -(start + middle + 1);
				}
				else if (search > data)
				{
					low = middle + 1;
					if (low > high)
						return -(start + middle + 2);
				}
				else
				{
					return start + middle;
				}
			}
		}
		
		return -1;
	}

	public IRandomAccessReader getRandomAccessReader()
	{
		return randomAccessReader;
	}

	/**
	 * Using the reader as the lock makes every buffer that shares this reader serialize its
	 * seek-and-read pairs, since a seek from one thread between another's seek and read would read
	 * the wrong bytes.
	 */
	public void setRandomAccessReader(IRandomAccessReader randomAccessReader)
	{
		this.randomAccessReader = randomAccessReader;
		if (this.randomAccessReader != null)
			lock = this.randomAccessReader;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}
	
	public void generateIntIndex()
	{
		generateIntIndex(0);
	}
	
	/**
	 * For each page, reads only the page's last entry into the start of data and maps its value in
	 * slot i to the page's first entry index. For example, 10 entries, 4 per page and entrySize 8
	 * read entries 3, 7 and 9 at bytes 24, 56 and 72. This needs allocateBuffer and a reader
	 * first.
	 */
	public void generateIntIndex(int i)
	{
		searchIndex = new TreeMap();
		int pos = 0;
		int offset = 0;
		int totalSrc = length();
		synchronized(lock)
		{
			do
			{
				int remain = entriesPerBuffer - 1;
				if (offset + remain >= totalSrc)
					remain = (totalSrc - offset) - 1;
				randomAccessReader.seek(randomAccessReaderStartPos + pos + remain * entrySize);
				randomAccessReader.read(data, 0, entrySize);
				
				int val = BufferUtils.byteArrayToInt(data, i * dataSize, dataSize);
				searchIndex.put(new Integer(val), new Integer(offset));
				offset += entriesPerBuffer;
				pos += data.length;
			}
			while(pos < totalSize);
			// data was overwritten by the index reads, so no page is counted as loaded.
			currChunk = -1;
		}
	}

	public void generateLongIndex()
	{
		generateLongIndex(0);
	}
	
	/**
	 * Same as generateIntIndex but with Long keys, which binarySearchLong expects.
	 */
	public void generateLongIndex(int i)
	{
		searchIndex = new TreeMap();
		int pos = 0;
		int offset = 0;
		int totalSrc = length();
		synchronized(lock)
		{
			do
			{
				int remain = entriesPerBuffer - 1;
				if (offset + remain >= totalSrc)
					remain = (totalSrc - offset) - 1;
				randomAccessReader.seek(randomAccessReaderStartPos + pos + remain * entrySize);
				randomAccessReader.read(data, 0, entrySize);
				
				long val = BufferUtils.byteArrayToLong(data, i * dataSize, dataSize);
				searchIndex.put(new Long(val), new Integer(offset));
				offset += entriesPerBuffer;
				pos += data.length;
			}
			while(pos < totalSize);
			currChunk = -1;
		}
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
	
	public int itemsPerChunk()
	{
		if (data != null)
			return data.length / entrySize;
		return totalSize / entrySize;
	}

	/**
	 * Ceiling division. For example, 10 entries at 4 per page give 2 full pages plus 1 partial
	 * page, so 3. entriesPerBuffer is 0 until allocateBuffer runs, and dividing by it throws
	 * ArithmeticException.
	 */
	public int chunkCount()
	{
		int pos = (totalSize / entrySize) / entriesPerBuffer;
		if (((totalSize / entrySize) % entriesPerBuffer) > 0)
			pos += 1;
		return pos;
	}

	/**
	 * Maps a table-wide index to an index within the page. For example, with 4 entries per page,
	 * index 9 becomes page 2, offset 1. A page is read only when it differs from currChunk, and
	 * without a reader the index is returned as is.
	 */
	private final int locateEntry(int index)
	{
		if (randomAccessReader != null)
		{
			int nextChunk = index / entriesPerBuffer;
			index = index % entriesPerBuffer;
			if (currChunk != nextChunk)
			{
				int len = data.length;
				// Clamps the last page's read. For example, a 32-byte window over 80 bytes reads
				// only 16 bytes for page 2 (64 + 32 > 80).
				if ((nextChunk * data.length) + len > totalSize)
					len = totalSize - (nextChunk * data.length);
					
				randomAccessReader.seek(randomAccessReaderStartPos + nextChunk * data.length);
				randomAccessReader.read(data, 0, len);
				
				currChunk = nextChunk;
			}
		}
		return index;
	}
	
	/**
	 * Rounds bufferSize down to whole entries and caps it at totalSize. For example, 65536 with
	 * entrySize 12 gives 5461 entries, or 65532 bytes, while totalSize 100 gives a 100-byte window
	 * of 8 entries.
	 */
	public void allocateBuffer()
	{
		int pos = bufferSize / entrySize;
		pos *= entrySize;
		if (pos > totalSize)
			pos = totalSize;
		data = new byte[pos];
		entriesPerBuffer = pos / entrySize;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

}
