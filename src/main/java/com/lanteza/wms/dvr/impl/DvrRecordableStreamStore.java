package com.lanteza.wms.dvr.impl;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The stream store of a live stream being recorded: chunks go to the dvr file system of the application
 * (one folder per stream version), every manifest entry is appended to the persisted manifest, and chunks
 * older than the dvr window are purged from the manifest and the file system.
 */
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> logClass = DvrRecordableStreamStore.class;

	public DvrRecordableStreamStore(IDvrStreamManager streamManager, String streamName)
	{
		super(streamManager, streamName);
	}

	protected void initializeStorageSystem()
	{
		IApplicationInstance appInstance = dvrManager.getApplicationInstance();
		// With no application instance, the container is the bare stream name instead of
		// "<context>/<stream>".
		String container = (appInstance == null ? "" : appInstance.getContextStr() + IDvrFileSystem.separator) + streamName;
		fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrManager.getDvrFileSystemClass(), dvrManager.getDvrStorageDir(), container);
		// Without a file system no manifest writer is made. Persisting, chunk reads and artifact
		// removal then all do nothing.
		if (fileSystem == null)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrRecordableStreamStore.initializeStorageSystem[" + getContextStr() + "]: no file system: " + dvrManager.getDvrFileSystemClass());
			return;
		}
		// The storage is created on first use only, so an existing recording is kept.
		if (!fileSystem.doesFileSystemExist())
			fileSystem.createFileSystem();

		manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, DvrManifestPersister.class.getName(), fileSystem, this);
	}

	protected void initPurgeController()
	{
		purgeController = new PurgeController();
	}

	/**
	 * Replaces the manifest with an empty one. The true is the persister's updateIfExists
	 * argument.
	 */
	public void createManifest()
	{
		manifest = new DvrInternalManifest(getContextStr());
		if (manifestWriter != null)
			manifestWriter.persistMainManifest(true);
	}

	/** Adds the entries to the manifest and appends them to the persisted manifest. */
	public void addManifestEntries(List<DvrManifestEntry> manifestEntries)
	{
		// The in-memory manifest is updated first. A null or empty list persists nothing.
		super.addManifestEntries(manifestEntries);
		if (manifestWriter != null && manifestEntries != null && !manifestEntries.isEmpty())
			manifestWriter.persistManifestRecord(manifestEntries);
	}

	/**
	 * The path is "container/artifact". Returns null when the entry has no artifact or there is no
	 * file system.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
	{
		DvrChunkArtifact artifact = entry.getDvrArtifact();
		if (artifact == null || fileSystem == null)
			return null;
		String path = artifact.container + IDvrFileSystem.separator + artifact.artifact;
		return DvrChunkReaderUtils.retrieveChunk(this, dvrManager.getApplicationInstance(), path);
	}

	/**
	 * Entries that are not chunks, or have no artifact, are skipped. The TreeSet gathers each
	 * touched container once, sorted, so its individual manifest is purged once after all deletes.
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry> removedChunks)
	{
		if (removedChunks == null || fileSystem == null)
			return;
		SortedSet<String> containers = new TreeSet<String>();
		for (DvrManifestEntry entry : removedChunks)
		{
			if (!(entry instanceof DvrManifestChunkEntry))
				continue;
			DvrChunkArtifact artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			if (artifact == null)
				continue;
			fileSystem.delete(artifact.container, artifact.artifact);
			containers.add(artifact.container);
		}
		if (manifestWriter != null && !containers.isEmpty())
			manifestWriter.purgeIndividualManifests(containers);
	}

	/** Purges what falls out of the dvr window each time the store's dvr time moves on (a window of 0 keeps everything). */
	class PurgeController implements IDvrPurgeController
	{
		private long currentTime = 0L;
		private long lastPurgeTime = 0L;

		public synchronized long getCurrentTime()
		{
			return currentTime;
		}

		public synchronized long getLastPurgeTime()
		{
			return lastPurgeTime;
		}

		/**
		 * The window is in seconds and the times in milliseconds: a 60 s window at time 200,000
		 * expires everything before 140,000. A purge runs only when the expiry passes the last
		 * one, so repeated or earlier times do nothing. The check and the update of lastPurgeTime
		 * share the lock, so each expiry is claimed once, while the purge itself runs outside it.
		 */
		public void setCurrentDvrTime(long currentDvrTime)
		{
			long expireTime;
			synchronized (this)
			{
				currentTime = currentDvrTime;
				// A window of 0 or less still records the time.
				if (dvrWindowSeconds <= 0)
					return;
				expireTime = currentDvrTime - dvrWindowSeconds * 1000L;
				if (expireTime <= lastPurgeTime)
					return;
				lastPurgeTime = expireTime;
			}
			if (manifest == null)
				return;
			DvrManifestEntryRangeGroup rangeGroup = manifest.getEntriesToPurge(expireTime);
			if (rangeGroup != null && !rangeGroup.isEmpty())
				purgeEntries(rangeGroup);
		}
	}
}
