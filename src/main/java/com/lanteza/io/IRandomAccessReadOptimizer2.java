package com.lanteza.io;

public interface IRandomAccessReadOptimizer2 extends IRandomAccessReadOptimizer
{
	/**
	 * Flushes like flushReads but reports a boolean result.
	 */
	public boolean flushReads2();

	public String getContextStr();

	public void setContextStr(String contextStr);

	public int getBufferSize();

	public void setBufferSize(int bufferSize);

	public void setDebugLog(boolean debugLog);
}
