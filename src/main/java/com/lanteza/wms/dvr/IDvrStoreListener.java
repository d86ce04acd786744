package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/** Told by the stream manager when a store is created, initialized, destroyed, loaded or its storage deleted. */
public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore store);
	public void dvrStreamStoreInit(IDvrStreamStore store);
	public void dvrStreamStoreDestroy(IDvrStreamStore store);
	public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean forceDelete);
	/**
	 * Unlike the other callbacks, this one gets the manager as well as the store.
	 */
	public void dvrStreamStorageLoaded(IDvrStreamManager storageManager, IDvrStreamStore dvrStreamStore);
}
