package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// a table of fixed size entries of int values, in memory or read in pieces from a file
public interface IFastIntBuffer
{
	public int get(int index);

	public int get(int index, int i);

	/**
	 * The sum is a long, so adding int entries cannot overflow it.
	 */
	public long getIntSum();

	public long getIntSum(int endIndex);

	public int binarySearch(int search);

	public int binarySearch(int search, int i);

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
