package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	String getArchiveStrategy(IDvrStreamManager dvrStreamManager, String streamName);
	/**
	 * Stores are looked up separately for recording and for playing, so the two can differ.
	 */
	IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String streamName);
	IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String streamName);
	/**
	 * Both archived-stream calls take the base name, the stream name, every version found and
	 * their manifests.
	 */
	boolean handleArchivedStream(IDvrStreamManager dvrStreamManager, String streamBaseName, String streamName, SortedSet<Integer> versions, DvrManifestHolder manifests);
	boolean shouldLoadArchivedStream(IDvrStreamManager dvrStreamManager, String streamBaseName, String streamName, SortedSet<Integer> versions, DvrManifestHolder manifests);
	boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore dvrStreamStore);
}
