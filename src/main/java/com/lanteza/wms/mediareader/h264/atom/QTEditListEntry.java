package com.lanteza.wms.mediareader.h264.atom;

/**
 * One elst entry: segment duration (movie timescale), media start time and rate.
 */
public class QTEditListEntry
{
	public long trackDuration = 0;
	public long mediaTime = 0;
	/**
	 * Rate 1.0 is normal speed; mediaTime 0 starts at the beginning of the media.
	 */
	public double mediaRate = 1.0;
}
