package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * Lets a reader report its I/O to a per-client counter and to a per-stream counter.
 */
public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter);

	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter);
}
