/*
 * Builds an in-memory manifest from a recording's file system. The primary manifest is parsed
 * first, and only if it exists is each listed container parsed. The entry holders are then turned
 * into chunk, codec, onMetadata or time-map entries according to their numeric type code. Each
 * load replaces manifest and mainManifest. The verification flag must be set before loading,
 * because it decides whether chunk and onMetadata entries whose files are missing are kept. After
 * all containers are added, entries are purged when the recorded actual and expected start times
 * differ by more than 10000.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * DvrManifestReader provides the utility to read all the manifest files required to load the
 * artifacts for a DVR recording from a manifest stored in {@link IDvrFileSystem}<br><br>
 * 
 * The loaded manifest stored as an {@link IDvrManifest} instance, and can be retrieved using {@link #getManifest()}
 *
 */
public class DvrManifestReader
{
	private final static Class<DvrManifestReader>	loggerClass						= DvrManifestReader.class;

	private IDvrFileSystem							fileSystem						= null;
	private IApplicationInstance					appInstance						= null;
	/**
	 * Never set to null, so getManifest returns an empty manifest before any load or after a
	 * failed one.
	 */
	private IDvrManifest							manifest						= new DvrInternalManifest();
	private DvrManifestHolder						mainManifest					= null;
	private boolean									verifyArtifactExistence			= true;

	public DvrManifestReader(IDvrFileSystem fs, IApplicationInstance ai)
	{
		this.fileSystem = fs;
		this.appInstance = ai;
	}

	/**
	 * Returns the manifest that was loaded from the {@link IDvrFileSystem}.
	 */
	public IDvrManifest getManifest()
	{
		return manifest;
	}

	/**
	 * Returns an instance of {@link DvrManifestHolder} which contains information found within the
	 * main manifest.
	 */
	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifest;
	}

	/**
	 * Only affects later calls to loadManifestFromFileSystem; entries already loaded are not
	 * re-checked.
	 */
	public void setVerifyArtifactExistenceOnLoad(boolean yesno)
	{
		verifyArtifactExistence = yesno;
	}

	/**
	 * Reads the primary manifest and its container manifests from the supplied {@link IDvrFileSystem} instance.
	 * The resulting manifest can be retrieved using {@link #getManifest()}
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean result = false;
		// Both are reset so that repeated loads do not merge with earlier results. If a later step
		// throws, mainManifest may already be set while the method returns false.
		manifest = new DvrInternalManifest();
		mainManifest = null;
		try
		{
			DvrPrimaryManifestParser mpp = new DvrPrimaryManifestParser(appInstance, fileSystem);
			mainManifest = mpp.retrieveManifest();
			// Without a primary manifest, no container is read and the method returns false.
			if (mainManifest != null)
			{
				DvrManifestContainerParser parser = new DvrManifestContainerParser(appInstance, fileSystem);
				String[] containers = fileSystem.listContainers();
				if (containers != null && containers.length > 0)
				{
					for (int i = 0; i < containers.length; i++)
					{
						String container = containers[i];
						List<DvrEntryHolder> mEntries = parser.retrieveContainerManifest(container);
						// A container whose manifest cannot be read is skipped; the other
						// containers still load.
						if (mEntries != null)
						{
							List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
							for (DvrEntryHolder mEntry : mEntries)
							{
								DvrManifestEntry entry = null;
								// Codes 8, 9 and 18 share the chunk path, 999 is codec info, 0 is
								// onMetadata and 998 is a time map. Any other code is logged and
								// dropped.
								switch (mEntry.type)
								{
									// chunk entries
									case 8:
									case 9:
									case 18:
									{
										if ((!verifyArtifactExistence) || doesArtifactExist(container, mEntry.path))
										{
											DvrChunkArtifact artifact = new DvrChunkArtifact(container, mEntry.path, mEntry.size);
											entry = new DvrManifestChunkEntry(mEntry.type, mEntry.index, mEntry.start, mEntry.stop, mEntry.packetTime, mEntry.utcTime, artifact);
											// Encryption info is attached only when the encoded
											// attribute was present in the manifest.
											if (mEntry.encBase64 != null) {
												DvrEncryptionInfoHolder encInfo = new DvrEncryptionInfoHolder();
												encInfo.deserializeBase64(mEntry.encBase64);
												((DvrManifestChunkEntry)entry).setEncryptions(encInfo);
											}
										}
									}
									break;
									// codec info entry
									case 999:
									{
										MediaCodecInfoAudio mca = null;
										byte[] audioBytes = Base64.decode(mEntry.audioCodec);
										// An absent or empty decode leaves that codec null, so a
										// codec entry may carry only audio or only video.
										if (audioBytes != null && audioBytes.length > 0)
										{
											mca = new MediaCodecInfoAudio();
											mca.deserialize(audioBytes, 0, audioBytes.length);
										}
										MediaCodecInfoVideo mcv = null;
										byte[] videoBytes = Base64.decode(mEntry.videoCodec);
										if (videoBytes != null && videoBytes.length > 0)
										{
											mcv = new MediaCodecInfoVideo();
											mcv.deserialize(videoBytes, 0, videoBytes.length);
										}
										entry = new DvrManifestCodecEntry(mEntry.index, mEntry.start, mEntry.packetTime, mEntry.utcTime, mca, mcv);
									}
									break;
									// onMetadata entry
									case 0:
									{
										if ((!verifyArtifactExistence) || doesArtifactExist(container, mEntry.path))
										{
											DvrChunkArtifact artifact = new DvrChunkArtifact(container, mEntry.path, mEntry.size);
											byte[] metadataBytes = Base64.decode(mEntry.metadata);
											entry = new DvrManifestOnMetadataEntry(mEntry.index, mEntry.start, mEntry.packetTime, mEntry.utcTime, artifact, metadataBytes);
										}
									}
									break;
									// time map entry
									case 998:
									{
										// Of all the types, only time-map entries use dvrTime,
										// chunkIndex and name.
										TimeMapRecord tmr = new TimeMapRecord(mEntry.dvrTime, mEntry.packetTime, mEntry.utcTime, mEntry.name);
										entry = new DvrManifestTimeMapEntry(mEntry.index, mEntry.chunkIndex, mEntry.start, mEntry.packetTime, mEntry.utcTime, tmr);
									}
									break;
									default:
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(JSON.replace("", -7-(-21))+mEntry);
									}
								}
								if (entry != null)
									entries.add(entry);
							}
							// Entries go in one batch per container, in the order they appeared in
							// its manifest file.
							manifest.addToManifest(entries);
						}
					}
				}
				long expStartTime = mainManifest.getPropertyLong(JSON.replace("", 21*33), 0L);
				if (expStartTime > 0L)
				{
					long actStartTime = mainManifest.getPropertyLong(Base64.subSequence(425 / 66, ""), 0L);
					// A purge happens only when both times are positive. For example, expected
					// 50000 and actual 65000 differ by 15000, so entries are purged from
					// expStartTime. Actual 58000 differs by 8000, so nothing is purged.
					if ((actStartTime > 0L) && (Math.abs(actStartTime - expStartTime) > 10000L))
					{
						DvrManifestEntryRangeGroup entryRanges = manifest.getEntriesToPurge(expStartTime);
						manifest.purgeEntries(entryRanges);
					}
				}
				// Set even when some containers were skipped, so true means only that the primary
				// manifest loaded.
				result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrManifestReader.loggerClass).error(String.format(
					JSON.replace("", 120-27),
					JSON.replace("", 1667 / 250)), e);
		}
		return result;
	}

	/**
	 * Returns false when there is no file system, so with verification on, every chunk and
	 * onMetadata entry is dropped.
	 */
	protected boolean doesArtifactExist(String container, String filename)
	{
		boolean exists = false;
		if (fileSystem != null)
			exists = fileSystem.exists(container, filename);
		return exists;
	}
}
