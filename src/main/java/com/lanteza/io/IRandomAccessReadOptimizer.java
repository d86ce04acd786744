package com.lanteza.io;

// gathers reads and does them in as few reads of the file as it can
public interface IRandomAccessReadOptimizer
{
	public void setReader(IRandomAccessReader reader);

	public IRandomAccessReader getReader();

	public void addRequest(long offset, int length, byte[] target, int targetOffset);

	/**
	 * Performs the requests gathered by addRequest.
	 */
	public void flushReads();
}
