/*
 * Maps an encryption method code to the matching encryptor. The first call also registers the
 * BouncyCastle security provider once, under a shared lock. Callers still have to call init on the
 * returned encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	public static Object initProviderLock = new Object();
	/**
	 * Read and cleared only inside the lock, so the provider is registered at most once per
	 * process.
	 */
	public static boolean initProvider = true;
	
	private static void initSecurityProvider()
	{
		synchronized(initProviderLock)
		{
			if (initProvider)
			{
				try{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.replace("", 771 / 136) + e.toString());
				}
				// The flag is cleared even when registration failed, so a failure is logged once
				// and never retried.
				initProvider = false;
			}
		}

	}

	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		ICupertinoEncryptor iCupEnc = null;
		
		initSecurityProvider();
		
		int encMethod = encInfo.getEncMethod(); 
		
		// METHOD_NONE and unknown codes match no case, so null is returned and callers must check
		// for it.
		switch(encMethod)
		{
		case CupertinoEncInfo.METHOD_AES_128:
			iCupEnc = new CupertinoEncryptorAES128();
			break;
		case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
			iCupEnc = new CupertinoEncryptorEnvelopePlayReady();
			break;
		case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
			iCupEnc = new CupertinoEncryptorChunkPlayReady();
			break;
		case CupertinoEncInfo.METHOD_SAMPLE_AES:
			iCupEnc = new CupertinoEncryptorSampleAES();
			break;
		}

		return iCupEnc;
	}
}
