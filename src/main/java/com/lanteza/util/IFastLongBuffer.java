package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// a table of fixed size entries of long values, in memory or read in pieces from a file
public interface IFastLongBuffer
{
	public long get(int index);

	public long get(int index, int i);

	/**
	 * The sum is a long like its entries, so large totals can overflow.
	 */
	public long getLongSum();

	public long getLongSum(int endIndex);

	public int binarySearch(long search);

	public int binarySearch(long search, int i);

	public int length();

	public void generateIndex();

	public byte[] getData();

	public void setData(byte[] data);

	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setTotalSize(int totalSize);

	/**
	 * A reader and start position let entries be read from a file in pieces instead of held whole
	 * by setData.
	 */
	public void setRandomAccessReader(IRandomAccessReader randomAccessReader);

	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos);

	public void allocateBuffer();
}
