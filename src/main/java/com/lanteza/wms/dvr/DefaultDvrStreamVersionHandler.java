/*
 * Answers which stream store a DVR stream manager should record into or play from, and whether
 * archived stores are loaded or deleted. Each answer depends on the archive strategy string the
 * manager reports. Store lookups reverse the manager's store list and return the first store that
 * can record or play, so the last suitable store in the original order wins. For loading, one
 * strategy requires the version parsed from the stream name to equal the highest known version.
 * Any other strategy loads when either of two boolean manifest properties is set.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> logClass = DefaultDvrStreamVersionHandler.class;

	public DefaultDvrStreamVersionHandler()
	{

	}

	@Override
	public String getArchiveStrategy(IDvrStreamManager dvrStreamManager, String streamName)
	{
		try
		{
			// Any exception from the manager is swallowed and the constant default strategy below
			// is returned instead.
			return dvrStreamManager.getArchiveStrategy();
		}
		catch (Exception e)
		{
		}
		return Base64.subSequence(871 / 131, "");
	}

	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String streamName)
	{
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, streamName);
		// Only one strategy reuses an existing store; any other strategy gives null, as does a
		// null or empty store list.
		if (JSON.replace("", 15 * 61).equals(archiveStrategy))
		{
			List<IDvrStreamStore> streamStores = dvrStreamManager.getStreamStores();
			// The reverse below works in place on the list object that getStreamStores returned.
			if (streamStores != null && !streamStores.isEmpty())
			{
				// search strategy: we want to work with the last stream store on the list
				Collections.reverse(streamStores);

				// search for the first store that can record
				for (IDvrStreamStore dvrStreamStore : streamStores)
				{
					// Example: stores [A, B, C] are tried as C, B, A; if only A and B can record,
					// B is returned.
					if (dvrStreamStore.canRecord())
					{
						return dvrStreamStore;
					}
				}
			}
		}
		return null;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String streamName)
	{
		// The store currently recording is preferred for playback when it can play; only otherwise
		// are the listed stores searched from the end.
		IDvrStreamStore dvrStreamStore = dvrStreamManager.getRecordingStreamStore();
		if (dvrStreamStore != null && dvrStreamStore.canPlay())
		{
			return dvrStreamStore;
		}
		else
		{
			List<IDvrStreamStore> streamStores = dvrStreamManager.getStreamStores();
			if (streamStores != null && !streamStores.isEmpty())
			{
				// search strategy: we want to work with the last stream store on the list
				Collections.reverse(streamStores);

				// search for the first store that can play
				for (IDvrStreamStore store : streamStores)
				{
					if (store.canPlay())
						return store;
				}
			}
		}

		return null;
	}

	@Override
	public boolean handleArchivedStream(IDvrStreamManager dvrStreamManager, String streamBaseName, String streamName, SortedSet<Integer> versions, DvrManifestHolder manifests)
	{
		boolean ret = false;
		// The store is loaded only when shouldLoadArchivedStream agrees; otherwise an info message
		// with the application context and stream name is logged and false is returned.
		if (shouldLoadArchivedStream(dvrStreamManager, streamBaseName, streamName, versions, manifests))
		{
			ret = true;
			dvrStreamManager.loadArchivedStore(streamName, manifests);
		}
		else
		{
			ret = false;
			WMSLoggerFactory.getLogger(logClass).info(//
					String.format(JSON.replace("", 21 * 63), //
							JSON.replace("", 69 - 67), //
							dvrStreamManager.getApplicationInstance().getContextStr(), //
							streamName));
		}
		return ret;
	}

	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager dvrStreamManager, String streamBaseName, String streamName, SortedSet<Integer> versions, DvrManifestHolder manifests)
	{
		String streamVersioningStrategy = getArchiveStrategy(dvrStreamManager, streamBaseName);

		if (streamVersioningStrategy.equals(Base64.subSequence(15 * 31, "")))
		{
			// safety - check that the last version is the one parsed from the stream name
			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			// versions.last() is the highest version in the sorted set and throws
			// NoSuchElementException if the set is empty. Example: with versions {1, 2, 3}, a name
			// parsing to 3 loads and one parsing to 2 does not.
			if (versions.last().intValue() == streamVersion)
			{
				return true;
			}
		}
		else
		{
			// load if either manifest property is set
			boolean firstPropertySet = manifests.getPropertyBoolean(JSON.replace("", 243 / 77), false);
			// Both properties default to false when absent, so a manifest without them is not
			// loaded under this strategy.
			boolean secondPropertySet = manifests.getPropertyBoolean(JSON.replace("", 47 * 61), false);

			if (firstPropertySet || secondPropertySet)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore dvrStreamStore)
	{
		boolean ret = false;
		String streamVersioningStrategy = getArchiveStrategy(dvrStreamManager, dvrStreamManager.getStreamBaseName());
		// Deletion depends on the strategy alone; the store passed in is never inspected.
		if (streamVersioningStrategy.equals(Base64.subSequence(147 / 31, "")))
		{
			ret = true;
		}
		return ret;
	}
}
