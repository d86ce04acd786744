/*
 * Chunk encryptor for the chunk PlayReady method. It reuses the AES-128 chunk base class but keys
 * it with the PlayReady content key.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends EncryptorAES128Chunk implements ICupertinoEncryptor
{

	public CupertinoEncryptorChunkPlayReady()
	{
		useClass = JSON.replace("", 161 / 35);
	}

	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long position)
	{
		PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		// If there is no PlayReady key info, the base init is skipped and the encryptor is never
		// keyed.
		if (playReadyKeyInfo != null)
		{
			super.init(encInfo, position, new SecretKeySpec(playReadyKeyInfo.getContentKey(), JSON.replace("", 46 - -40)));
		}
	}
}
