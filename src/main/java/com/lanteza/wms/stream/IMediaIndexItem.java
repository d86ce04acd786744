package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

public interface IMediaIndexItem
{
	public boolean isHitEnd();
	public int getExtent();
	public String getChecksum();
	public void setChecksum(String checksum);
	public void setChecksum(IRandomAccessReader inputReader);
	public long getLastAccessed();
	public void setLastAccessed(long lastAccessed);
	public void touch();
	/**
	 * Declared public so items can be copied through this interface, since Object's own clone is
	 * protected.
	 */
	public IMediaIndexItem clone();
}
