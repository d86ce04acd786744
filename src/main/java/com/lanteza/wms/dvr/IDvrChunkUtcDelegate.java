package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/** Lets an application choose the utc time of a chunk group from the audio and video utc times the store found. */
public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);
	/**
	 * Parameters starting with a are audio and v are video: a utc basis, a first utc time and a
	 * first packet each.
	 */
	public long determineUtcTime(long utcTime, long aUtcBasis, long aUtcTimeFirst, AMFPacket aFirstPacket, long vUtcBasis, long vUtcTimeFirst, AMFPacket vFirstPacket);
}
