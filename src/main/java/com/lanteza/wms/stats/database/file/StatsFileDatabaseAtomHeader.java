package com.lanteza.wms.stats.database.file;

/**
 * An atom's id and size, and the file pointer where it sits.
 */
public class StatsFileDatabaseAtomHeader
{
	public String atomId = null;
	public int size = 0;
	public long filePointer = 0;
}
