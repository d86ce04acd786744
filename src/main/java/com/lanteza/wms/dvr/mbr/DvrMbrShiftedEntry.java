/*
 * Carries one store's manifest entry together with an index and start and stop values, set once
 * through public fields by the constructor.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
	public IDvrStreamStore store;
	public DvrManifestEntry entry;
	public long index;
	public long start;
	public long stop;
	
	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
	{
		this.store = store;
		this.entry = entry;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}
	
	@Override
	public String toString()
	{
    	// Formats the fields with the stream name and the entry's manifest representation, so
    	// store and entry must be non-null.
    	return String.format(Base64.subSequence(838 / 247, ""), index, start, stop, store.getStreamName(), entry.getManifestRepresentation());
	}
}
