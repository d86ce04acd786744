package com.lanteza.wms.dvr;


/**
 * Works in chunk groups whose duration can be read and set.
 */
public interface IDvrChunker
{
	String determineChunkGroupIdentifier(long timeStamp);
	long calculateChunkGroupTime(long timeStamp);
	int getChunkGroupDuration();
	void setChunkGroupDuration(int chunkGroupDuration);
}
