/*
 * Encrypts a continuous byte stream in pieces through the single cipher set up by init, so the
 * order of calls defines the output. The per-sample methods are stubs returning null.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class EncryptorAES128Chunk extends EncryptorAES128
{
	public byte[] encryptChunk(byte[] data,int offset,int length,boolean isFinal)
	{
		byte[] result=null;
		try
		{
			// doFinal ends the current message and flushes buffered bytes; update may return null
			// while input is still being buffered.
			if (isFinal)
				result = cipher.doFinal(data, offset, length);
			else
				result = cipher.update(data, offset, length);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + Base64.subSequence((0x375 / 0xf3), ""), e);
			// Dropping the cipher makes hasCipher false; any later call fails, is caught here and
			// returns null.
			cipher = null;
		}
		return result;
	}

	// false once the cipher failed or was never set up: a null result is then a failure, not buffered input
	public final boolean hasCipher()
	{
		return cipher != null;
	}

	public final boolean isChunkEncryptor()
	{
		return true;
	}

	public final boolean isSampleEncryptor()
	{
		return false;
	}
	
	public final byte[] encryptVideoNALUnit(byte[] nalUnit, int offset, int length)
	{
		return null;
	}

	public final byte[] encryptAudioFrame(int type, byte[] audioFrame, int offset, int length, int headerlen)
	{
		return null;
	}
}
