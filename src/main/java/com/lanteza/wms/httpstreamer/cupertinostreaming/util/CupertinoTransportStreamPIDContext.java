/*
 * Holds mutable per-stream state: timing values, a counter, an id and flags, with -1 marking each
 * numeric field as not yet set.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public class CupertinoTransportStreamPIDContext
{
	public boolean signalDiscontinuity = false;
	public boolean sendZeroLengthPES = false;

	public long pts = -1;
	public long dts = -1;
    public long pcr = -1;
    public int pid = -1;
    public long continuityCounter = -1;
    public byte streamId = -1;
	public boolean signalSyncFrame = false;
	
	/**
	 * Returns the counter to -1 and sets signalDiscontinuity to true.
	 */
	public void resetContinuity()
	{
		continuityCounter = -1;
		signalDiscontinuity = true;
	}
}
