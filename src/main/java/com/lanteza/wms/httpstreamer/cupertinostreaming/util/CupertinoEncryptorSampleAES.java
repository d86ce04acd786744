/*
 * Sample-level encryptor for the sample-AES method. It keys the shared sample base class with
 * encInfo's raw key bytes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Sample;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorSampleAES extends EncryptorAES128Sample implements ICupertinoEncryptor
{
	public CupertinoEncryptorSampleAES()
	{
		useClass = Base64.subSequence(23 * 45, "");
	}

	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long position)
	{
		super.init(encInfo, position, new SecretKeySpec(encInfo.getEncKeyBytes(),
				Base64.subSequence(-16 - 40, "")));
	}

}
