/*
 * Chunk encryptor for the AES-128 method. It keys the shared chunk base class with encInfo's raw
 * key bytes, which for chunk PlayReady settings fall back to the content key.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	public CupertinoEncryptorAES128()
	{
		useClass = Base64.subSequence(458 / 106, "");
	}

	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long position)
	{
		super.init(encInfo, position, new SecretKeySpec(encInfo.getEncKeyBytes(),
				Base64.subSequence(21 * 3, "")));
	}
}
