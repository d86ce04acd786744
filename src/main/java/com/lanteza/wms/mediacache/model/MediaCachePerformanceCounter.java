package com.lanteza.wms.mediacache.model;

import java.util.concurrent.atomic.AtomicLong;

/** Byte counters of a media cache (or one of its sources): where reads were served from and why they missed. */
public class MediaCachePerformanceCounter
{
	/**
	 * AtomicLong lets reader and writer threads add without a lock, but reading several getters in
	 * a row gives no consistent snapshot as a whole.
	 */
	private AtomicLong hitPendingWrites = new AtomicLong();
	private AtomicLong hitStore = new AtomicLong();
	private AtomicLong missNotInCache = new AtomicLong();
	private AtomicLong missStoreFull = new AtomicLong();
	private AtomicLong missWriteFull = new AtomicLong();
	private AtomicLong readCache = new AtomicLong();
	private AtomicLong readSource = new AtomicLong();

	/**
	 * Adds count bytes; a negative count is not rejected and lowers the counter.
	 */
	public void incHitPendingWrites(long count) { hitPendingWrites.addAndGet(count); }
	public void incHitStore(long count) { hitStore.addAndGet(count); }
	public void incMissNotInCache(long count) { missNotInCache.addAndGet(count); }
	public void incMissStoreFull(long count) { missStoreFull.addAndGet(count); }
	public void incMissWriteFull(long count) { missWriteFull.addAndGet(count); }
	public void incReadCache(long count) { readCache.addAndGet(count); }
	public void incReadSource(long count) { readSource.addAndGet(count); }

	public long getHitPendingWrites() { return hitPendingWrites.get(); }
	public long getHitStore() { return hitStore.get(); }
	public long getMissNotInCache() { return missNotInCache.get(); }
	public long getMissStoreFull() { return missStoreFull.get(); }
	public long getMissWriteFull() { return missWriteFull.get(); }
	public long getReadCache() { return readCache.get(); }
	public long getReadSource() { return readSource.get(); }
}
