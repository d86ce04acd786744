package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Hands the dvr players the encryption information of a chunk; by default the one of the requested
 * encryption type (1 HLS, 2 PlayReady, ...) recorded with the chunk's manifest entry.
 */
public class DvrBaseEncryptionInfoDelegate
{
	/**
	 * Returns null for entries that are not chunk entries or that have no recorded encryptions.
	 * Otherwise it returns whatever the holder has for encryptionType.
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkId, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore recStore)
	{
		if (!(manifestEntry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)manifestEntry).getEncryptions();
		if (encryptions == null || encryptions.isEmpty())
			return null;
		return encryptions.getEncryption(encryptionType);
	}
}
