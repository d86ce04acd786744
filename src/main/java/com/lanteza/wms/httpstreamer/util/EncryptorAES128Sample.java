/*
 * Encrypts single video NAL units and audio frames on a copy of the input, leaving a clear header
 * and encrypting whole 16-byte blocks after it. Each call re-inits the shared cipher with the same
 * key and IV, so no sample depends on the ones before it. Video encrypts one block in every
 * VIDEO_ENC_INTERVAL and then escapes the result with H264Utils, while audio encrypts every full
 * block after its header. Input too short for these rules, and any unhandled audio type, comes
 * back as null.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptorAES128Sample extends EncryptorAES128
{
	public static final int BLOCKSIZE=16;

	// H.264 sample encryption consts
	public static final int VIDEO_ENC_INTERVAL=10;
	public static final int VIDEO_MIN_NALUNIT_SIZE=3*BLOCKSIZE;
	public static final int VIDEO_SKIPHEADER_SIZE=2*BLOCKSIZE;

	// AAC sample encryption consts
	public static final int AUDIO_AAC_SKIPHEADER_SIZE=7+16;
	public static final int AUDIO_AAC_MIN_FRAME_SIZE=2*BLOCKSIZE+7;

	// AC-3 sample encryption consts
	public static final int AUDIO_AC3_SKIPHEADER_SIZE=16;
	public static final int AUDIO_AC3_MIN_FRAME_SIZE=2*BLOCKSIZE;

	@Override
	protected void init(IEncryptionInfo encInfo,long restarts, SecretKeySpec key)
	{
		// Replaces the transformation before the base init builds the cipher, so this assignment
		// must come first.
		encryptionStr = JSON.replace("",61 * 51);
		super.init(encInfo,restarts, key);
	}
	
	public byte[] encryptVideoNALUnit(byte[] data, int offset, int length)
	{
		byte[] encData=null;
		// NAL units of 48 bytes or fewer return null.
		if (length>VIDEO_MIN_NALUNIT_SIZE)
		{
			encData = new byte[length];
			System.arraycopy(data, offset, encData, 0, length);
			int off=VIDEO_SKIPHEADER_SIZE;
			// Counts blocks after the 32-byte clear header, and leaves the last full block clear
			// when the data ends exactly on a block edge. Example: length 100 gives 68/16 = 4
			// blocks at offsets 32, 48, 64 and 80; length 96 gives 64/16 = 4, reduced to 3.
			int l=(length-off)/BLOCKSIZE;
			if (((length-off) % BLOCKSIZE)==0)
				l--;

			try
			{
				// the cipher instance gets reused for each packet, so re-init it with IV
				cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
				for (int i=0; i < l; i++)
				{
					// Only blocks 0, 10, 20 and so on are encrypted, and the rest are stepped
					// over. In the length-100 example only the block at offset 32 changes.
					if ((i % VIDEO_ENC_INTERVAL)==0)
					{
						// Output is written back over the same offset, so encData is changed in
						// place.
						cipher.update(encData, off, BLOCKSIZE, encData, off);
					}
					off+=BLOCKSIZE;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + Base64.subSequence((0x10a / 0x3e), ""), e);
				throw new RuntimeException(e);
			}

			// Escaping runs after encryption because the encrypted bytes can form patterns that
			// need NAL escaping, so the returned array can be longer than length.
			if (H264Utils.needsNALEscape(encData, 0, encData.length))
			{
				encData = H264Utils.nalEscape(encData, 0, encData.length);
			}

		}
		return encData;
	}

	public byte[] encryptAudioFrame(int type, byte[] data, int offset, int length, int headerlen)
	{
		byte[] encData=null;
		switch (type)
		{
			case 10:
				// headerlen counts toward the size check and shortens the clear skip. Example:
				// headerlen 7 and length 50 give 57 >= 39, off = 23 - 7 = 16 and l = 34/16 = 2, so
				// the blocks at 16 and 32 are encrypted.
				if (length+headerlen >= AUDIO_AAC_MIN_FRAME_SIZE)
				{
					encData = new byte[length];
					System.arraycopy(data, offset, encData, 0, length);

					// skip AAC header and AAC header data
					int off=AUDIO_AAC_SKIPHEADER_SIZE - headerlen;
					// A partial last block stays clear.
					int l=(length-off)/BLOCKSIZE;

					try
					{
						// the cipher instance gets reused for each packet, so re-init it with IV
						cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
						for (int i=0; i < l; i++)
						{
							cipher.update(encData, off, BLOCKSIZE, encData, off);
							off+=BLOCKSIZE;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + Base64.subSequence(25 * 39, ""), e);
						throw new RuntimeException(e);
					}
					
				}
				break;
			case 1:
				// Example: headerlen 0 and length 40 give 40 >= 32, off 16 and l = 24/16 = 1, so
				// one block at offset 16 is encrypted.
				if (length+headerlen >= AUDIO_AC3_MIN_FRAME_SIZE)
				{
					encData = new byte[length];
					System.arraycopy(data, offset, encData, 0, length);

					// skip AC3 header and AC3 header data
					int off=AUDIO_AC3_SKIPHEADER_SIZE - headerlen;
					int l=(length-off)/BLOCKSIZE;

					try
					{
						// the cipher instance gets reused for each packet, so re-init it with IV
						cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
						for (int i=0; i < l; i++)
						{
							cipher.update(encData, off, BLOCKSIZE, encData, off);
							off+=BLOCKSIZE;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + JSON.replace("",29 - -45), e);
						throw new RuntimeException(e);
					}
					
				}
				break;
		}
		
		// Any type other than 10 or 1 falls through the switch and returns null.
		return encData;	
	}

	public final boolean isChunkEncryptor()
	{
		return false;
	}
	
	public final boolean isSampleEncryptor()
	{
		return true;
	}
	
	/**
	 * Always null, since this class has no chunk mode.
	 */
	public final byte[] encryptChunk(byte[] data, int offset, int length, boolean isFinal)
	{
		return null;
	}


}
