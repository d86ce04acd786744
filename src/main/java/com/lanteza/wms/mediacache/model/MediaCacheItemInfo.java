package com.lanteza.wms.mediacache.model;

/** A snapshot of a media cache item's state, taken to decide whether the item may be dropped from the cache. */
public class MediaCacheItemInfo
{
	/**
	 * Plain values with no link back to the item, so the snapshot goes stale as soon as the item
	 * changes.
	 */
	private boolean active = false;
	private boolean inStore = false;
	private long length = 0;
	private long lastRelease = 0;
	private int readerSize = 0;
	private long pendingWriteCount = 0;
	private int pendingReadAheadCount = 0;
	/**
	 * This class does no unit conversion; lastRelease and the time-to-live values carry whatever
	 * units the filler used.
	 */
	private long minTimeToLive = 0;
	private long maxTimeToLive = 0;

	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public boolean isInStore() { return inStore; }
	public void setInStore(boolean inStore) { this.inStore = inStore; }
	public long getLength() { return length; }
	public void setLength(long length) { this.length = length; }
	public long getLastRelease() { return lastRelease; }
	public void setLastRelease(long lastRelease) { this.lastRelease = lastRelease; }
	public int getReaderSize() { return readerSize; }
	public void setReaderSize(int readerSize) { this.readerSize = readerSize; }
	public long getPendingWriteCount() { return pendingWriteCount; }
	public void setPendingWriteCount(long pendingWriteCount) { this.pendingWriteCount = pendingWriteCount; }
	public int getPendingReadAheadCount() { return pendingReadAheadCount; }
	public void setPendingReadAheadCount(int pendingReadAheadCount) { this.pendingReadAheadCount = pendingReadAheadCount; }
	public long getMinTimeToLive() { return minTimeToLive; }
	public void setMinTimeToLive(long minTimeToLive) { this.minTimeToLive = minTimeToLive; }
	public long getMaxTimeToLive() { return maxTimeToLive; }
	public void setMaxTimeToLive(long maxTimeToLive) { this.maxTimeToLive = maxTimeToLive; }
}
