/*
 * Wraps a javax.crypto Cipher that encrypts one chunk in pieces. init builds a key from the
 * encryption info and an IV from the chunk index. encryptChunk then feeds data through update
 * calls ending in one doFinal, and close drops the key and cipher. Failures in init or encryption
 * are logged, not thrown.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Static flag shared by every instance: the provider is registered only on the first init, and
	 * the flag is cleared even if registration throws.
	 */
	public static boolean initProvider = true;
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public void init(SanJoseEncInfo encInfo, int index) 
	{
		if(initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(-30-7, "") + e.toString());
			}
			initProvider = false;
		}
		
		// The 16-byte IV is zero except for the index, which BufferUtils.longToByteArray writes
		// into bytes 8 to 15, so chunks with different indexes get different IVs under the same
		// key.
		byte[] ivBytes = new byte[16];
		BufferUtils.longToByteArray(index, ivBytes, 8, 8);
		IvParameterSpec iv = new IvParameterSpec(ivBytes);
	    try
		{
	    	keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.replace("", 94+45));
	    	cipher = Cipher.getInstance(JSON.replace("", -61-41), "");
	    	cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
		}
	    catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.replace("", 10 - 3), e);
		}
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	/**
	 * inLen is passed to the cipher as the input offset and dataLen as the byte count. Pass last
	 * as true on the final piece so doFinal flushes the remaining buffered output; earlier pieces
	 * use update, which can return fewer bytes than given, or null. After an exception cipher is
	 * null, so later calls fail into the same catch and return null.
	 */
	public byte[] encryptChunk(byte[] inBytes, int inLen, int dataLen, boolean last)
	{
		byte[] outBytes = null;
	    try
		{
			if (last)
			{
				outBytes = cipher.doFinal(inBytes, inLen, dataLen);
			}
			else
			{
				outBytes = cipher.update(inBytes, inLen, dataLen);
			}
		} 
	    catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.replace("", 81-41), e);
			cipher = null;
		}
	    
	    return outBytes;
	}
}
