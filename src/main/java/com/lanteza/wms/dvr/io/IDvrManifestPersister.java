package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import java.util.List;
import java.util.SortedSet;

/**
 * Persists a store's manifest: the main manifest, appended entry records, and per-container
 * manifests purged when their chunks go.
 */
public interface IDvrManifestPersister
{
	void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
	void purgeIndividualManifests(SortedSet<String> chunkGroups);
	void persistMainManifest(boolean updateIfExists);
	void persistManifestRecord(List<DvrManifestEntry> records);
}
