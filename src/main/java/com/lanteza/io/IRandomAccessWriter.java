package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

// writes the data at the reader's position straight to an output stream
public interface IRandomAccessWriter
{
	/**
	 * In ScheduledRandomAccessReaderWrapper, padding is the byte count copied and -1 means end of
	 * file.
	 */
	public int write(IFasterByteArrayOutputStream outstream, int offset, int padding, int chunkSize, int direction);
}
