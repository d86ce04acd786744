package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

public class SmoothStreamingPendingDataFragment
{
	/**
	 * -1 marks no start time yet.
	 */
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
