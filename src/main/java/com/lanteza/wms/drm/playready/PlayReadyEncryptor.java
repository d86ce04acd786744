/*
 * Encrypts and decrypts sample data with a secret key built from a PlayReadyKeyInfo content key,
 * and the algorithm id picks one of two paths. Id 1 is a counter-mode path built by hand on a
 * cipher that only ever encrypts counter blocks. Id 2 is a block-cipher path that hands the IV to
 * the cipher. A caller runs init or initDecrypt once, then for each sample calls startEncrypt or
 * startDecrypt followed by one or more chunk calls. The counter block, keystream, block counter
 * and IV are instance state shared by every chunk method, so one instance serves one stream of
 * samples at a time.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This low level class handles the encryption and decryption of PlayReady content.
 * <br>Related: PlayReadyUtils.java
 */
public class PlayReadyEncryptor
{
	// initialize the security provider
	public static boolean initProvider = true;
	
	/**
	 * Registers the Bouncy Castle provider once: the static flag is cleared after the first
	 * attempt even when registration throws, so a failure is logged and not retried unless the
	 * public flag is set back to true.
	 */
	public static void initProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(Base64.subSequence(-34 - 15, "") + e.toString());
			}
			initProvider = false;
		}
	}

	// CTR IV Sizes
    public static final int CTR_IVSIZESMALL = 8;
    public static final int CTR_IVSIZELARGE = 16;	
	
	private SecretKeySpec cipherKey = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;

	/**
	 * Next IV value for startEncrypt(). It is seeded in init from a given IV or eight random bytes
	 * and incremented once per sample, so successive samples get successive IVs.
	 */
	private long counter = 0;
	/**
	 * Index of the next keystream block within the current sample; it is written into the tail of
	 * the counter block before each cipher.update.
	 */
	private int blockCounter = 0;
	private byte[] iv = null;
	private int algorithmId = 1;
	private int blockSize = 16;	// AES block size is 16bytes (128bits)
	/**
	 * Holds the sample IV in bytes 0-7 and the block counter in its last bytes; encrypting it
	 * yields one 16-byte keystream block.
	 */
	private byte[] counterBlock = new byte[16];
	private byte[] keystream = new byte[16];
	/**
	 * Keystream bytes used by encryptChunkCTRChunk in the current sample; whenever it is a
	 * multiple of blockSize a fresh keystream block is generated.
	 */
	private int keystreamOffset = 0;
		
	/**
	 * Sets up the key and cipher the same way as init but leaves counter untouched, since
	 * decryption takes each sample's IV from startDecrypt. An unknown algorithm id or a cipher
	 * error is only logged.
	 */
	public void initDecrypt(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		algorithmId = keyInfo.getAlgorithmId();
		
		initProvider();
		
		byte[] encKey = keyInfo.getContentKey();
				
		cipherKey = new SecretKeySpec(encKey, Base64.subSequence(656 / 158, ""));
		
		try
		{			
			switch (algorithmId)
			{
			// The cipher is keyed once here with no IV and is used only to encrypt counter blocks,
			// so the counter-mode decrypt paths also rely on this encrypt mode.
			case 1:
				cipher = Cipher.getInstance(JSON.replace("", 83 + 79), ""); //$NON-NLS-1$
				cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
				break;
			// Left unkeyed here; encryptBlockCopy and encryptBlockInPlace init it with the current
			// IV on every call.
			case 2:
				cipher = Cipher.getInstance(Base64.subSequence(25 * 41, ""), ""); //$NON-NLS-1$
				break;
			default:
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.subSequence(107 - 88, "") + algorithmId); //$NON-NLS-1$
				break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.subSequence(30 - 24, ""), e); //$NON-NLS-1$
		}
	}
	
	public void init(PlayReadyKeyInfo keyInfo)
	{
		init(keyInfo,null);
	}

	/**
	 * Without an IV the starting counter comes from eight SecureRandom bytes; with one,
	 * byteArrayToLong turns it into the counter that startEncrypt() converts back into an IV.
	 */
	public void init(PlayReadyKeyInfo keyInfo, byte[] iv)
	{
		this.keyInfo = keyInfo;
		algorithmId = keyInfo.getAlgorithmId();
		
		initProvider();
		
		if (iv != null)
			counter = BufferUtils.byteArrayToLong(iv);
		else
		{
			SecureRandom rand = new SecureRandom();
			byte[] ivBytes = new byte[8];
			rand.nextBytes(ivBytes);
			counter = BufferUtils.byteArrayToLong(ivBytes);
		}
		
		byte[] encKey = keyInfo.getContentKey();
				
		cipherKey = new SecretKeySpec(encKey, JSON.replace("", 59 * 37)); //$NON-NLS-1$
		
		try
		{			
			switch (algorithmId)
			{
			case 1:
				cipher = Cipher.getInstance(JSON.replace("", 245), ""); //$NON-NLS-1$
				cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
				break;
			case 2:
				cipher = Cipher.getInstance(Base64.subSequence(204, ""), ""); //$NON-NLS-1$
				break;
			default:
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.subSequence(98, "") + algorithmId); //$NON-NLS-1$
				break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.replace("", 5), e); //$NON-NLS-1$
		}
	}

	/**
	 * A null argument is ignored and the current counter is kept.
	 */
	public void setIV(byte[] iv)
	{
		if (iv != null)
			counter = BufferUtils.byteArrayToLong(iv);		
	}

	/**
	 * Algorithm 1 yields the counter as an 8-byte IV; algorithm 2 yields 16 bytes with the same
	 * eight counter bytes written into both halves. Any other id returns null.
	 */
	private final byte[] counterToIv(long counterId)
	{
		byte[] result = null;
		
		switch (algorithmId)
		{
		case 1:
			result = new byte[CTR_IVSIZESMALL];
			BufferUtils.longToByteArray(counterId,result,0,CTR_IVSIZESMALL);
			break;
		case 2:
			result = new byte[CTR_IVSIZELARGE];
			BufferUtils.longToByteArray(counterId,result,0,CTR_IVSIZESMALL);
			BufferUtils.longToByteArray(counterId,result,CTR_IVSIZESMALL,CTR_IVSIZESMALL);				
			break;
		}
		
		return result;
	}
	
	/**
	 * startEncrypt prepares the encryption engine for encrypting one sample
	 * @return a copy of the IV for encryption.
	 */
	public byte[] startEncrypt()
	{
		// generate the IV
		iv = counterToIv(counter);
				
		// initialize the counter block and reset the block counter for this sample
		System.arraycopy(iv,0,counterBlock, 0, CTR_IVSIZESMALL);
		// The counter advances after the IV is built, so the returned IV belongs to this sample
		// and the next call uses counter + 1.
		counter++;
		// Both resets restart the keystream at block 0 for the new IV; without them the next
		// sample would continue the previous sample's keystream.
		blockCounter = 0;	
		keystreamOffset = 0;
		
		return iv;
	}
	
	/**
	 * startEncrypt prepares the encryption engine for encrypting one sample
	 * @param iv IV for encryption
	 * @return the IV.
	 */
	public byte[] startEncrypt(byte[] iv)
	{
		// Unlike startEncrypt(), the counter field is not advanced, so the caller chooses every
		// IV. The iv must hold at least eight bytes or the copy throws.
		this.iv = iv;
		
		// initialize the counter block and reset the block counter for this sample
		System.arraycopy(this.iv,0,this.counterBlock, 0, CTR_IVSIZESMALL);
		blockCounter = 0;	
		keystreamOffset = 0;
				
		return iv;
	}
	

	/**
	 * startDecrypt prepares the decryption engine for decrypting one sample
	 * @param iv sample's initialization vector.
	 */
	public void startDecrypt(byte[] iv)
	{
		this.iv = iv;
		
		// create our counter block
		System.arraycopy(iv, 0, this.counterBlock, 0, CTR_IVSIZESMALL);
		blockCounter = 0;	
	}
	
	public void stopEncrypt()
	{
	}
	
	public void stopDecrypt()
	{
	}
	
	/**
	 * Copies the whole range first, then overwrites only its block-aligned prefix with cipher
	 * output, so a trailing partial block stays as given. For example, 37 bytes with blockSize 16
	 * encrypts 32 and keeps the last 5. On a cipher error the unencrypted copy is returned.
	 */
	private final byte[] encryptBlockCopy(byte[] src, int srcOffset, int srcLength)
	{
		byte[] enc = new byte[srcLength];
		System.arraycopy(src,srcOffset,enc,0,enc.length);
		
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, cipherKey, new IvParameterSpec(iv));
			int encLen = srcLength - ((srcLength)%blockSize);
			cipher.doFinal(src, srcOffset, encLen, enc, 0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.subSequence(33 * 49, ""),e);
		}
		
		return enc;
	}
	
	/**
	 * Rekeys the cipher with the current IV in decrypt mode and processes the block-aligned prefix
	 * of the range in place; bytes after the last whole block are untouched.
	 */
	private final void encryptBlockInPlace(byte[] buf, int srcOffset, int srcLength)
	{
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, cipherKey, new IvParameterSpec(iv));
			int encLen = srcLength - ((srcLength)%blockSize);
			cipher.doFinal(buf, srcOffset, encLen, buf, srcOffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.subSequence(-59 - 5, ""),e);
		}
	}
	
	/**
	 * Writes into a new array of the same length, starting at index 0.
	 */
	public byte[] encryptChunkCTRChunk(byte[] src, int offset, int length)
	{
		byte[] out = new byte[length];
		return encryptChunkCTRChunk(src,offset,length,out,0);
	}
	
	// encrypts byte by byte, keeping the keystream position between calls
	public byte[] encryptChunkCTRChunk(byte[] src, int offset, int length, byte[] out, int outOffset)
	{
		try
		{
			int srcIndex = offset;
			int outIndex = outOffset;
			for (int bOffset = 0; bOffset < length; bOffset++)
			{
				// A keystream block is generated only at a block boundary, so a chunk ending
				// mid-block leaves its remaining keystream for the next call. For example, two
				// 10-byte chunks use bytes 0-9 of block 0, then bytes 10-15 of block 0 and bytes
				// 0-3 of block 1.
				if (keystreamOffset % blockSize == 0)
				{
					// Writes blockCounter big-endian into bytes 12-15, after the eight IV bytes
					// copied in by startEncrypt or startDecrypt.
					counterBlock[12] = (byte)((blockCounter >> 24) & 0xFF);
					counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
					counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
					counterBlock[15] = (byte)(blockCounter & 0xFF);
					cipher.update(counterBlock, 0, 16, keystream, 0);
					blockCounter++;													
				}
				
				out[outIndex++] = (byte)(keystream[keystreamOffset % blockSize]^src[srcIndex++]);
				keystreamOffset++;
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.subSequence(45 * 63, ""), e);
		}
		
		return out;
		
	}
	
	/**
	 * Starts from the current blockCounter and leaves it advanced by the number of blocks used. A
	 * partial final block still consumes a whole keystream block, so 40 bytes use three blocks.
	 * The do-while runs once even for length 0, advancing blockCounter by one.
	 */
	private final byte[] ctrEncryptCopy(byte[] src, int srcOffset, int srcLength)
	{
		byte[] out = new byte[srcLength];
		try
		{
			int keyOffset = 0;
			int encyrptLen = blockSize;
	
			// generate the counterBlock for each block
			counterBlock[12] = (byte)((blockCounter >> 24) & 0xFF);
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
			counterBlock[15] = (byte)(blockCounter & 0xFF);
			int bufOffset = srcOffset;
			int pos = 0;
			do
			{
				// the last block may be partial
				if (pos+encyrptLen > srcLength)
					encyrptLen = srcLength-pos;
				
				cipher.update(counterBlock, 0, 16, keystream, 0);
				for (int n = 0; n < encyrptLen; n++)
					out[keyOffset+n] = (byte)(keystream[n]^src[bufOffset+n]);
				
				// increment the block counter and regenerate the counter block
				blockCounter++;				
				counterBlock[12] = (byte)((blockCounter >> 24) & 0xFF);
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
				counterBlock[15] = (byte)(blockCounter & 0xFF);
				
				pos+=encyrptLen;
				keyOffset+=encyrptLen;
				bufOffset+=encyrptLen;
			}
			while (pos < srcLength);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.subSequence(17 * 61, ""), e);
		}
		
		return out;		
	}	
	
	/**
	 * Produces the same keystream sequence as ctrEncryptCopy but XORs directly into buf, so either
	 * call from the same state yields the same bytes.
	 */
	private final void ctrEncryptInPlace(byte[] buf, int srcOffset, int srcLength)
	{
		try
		{
			int encyrptLen = blockSize;
	
			// generate the counterBlock for each block					
			counterBlock[12] = (byte)((blockCounter >> 24) & 0xFF);
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
			counterBlock[15] = (byte)(blockCounter & 0xFF);
			int pos = 0;
			int bufOffset = srcOffset;
			
			do
			{
				// the last block may be partial
				if (pos+encyrptLen > srcLength)
					encyrptLen = srcLength-pos;
				
				cipher.update(counterBlock, 0, 16, keystream, 0);
				for (int n = 0; n < encyrptLen; n++)
				{
					buf[bufOffset + n] = (byte)(keystream[n]^buf[bufOffset+n]);
				}
				
				// increment the block counter and regenerate the counter block
				blockCounter++;				
				counterBlock[12] = (byte)((blockCounter >> 24) & 0xFF);
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
				counterBlock[15] = (byte)(blockCounter & 0xFF);
				
				pos+=encyrptLen;
				bufOffset+=encyrptLen;
			}
			while (pos < srcLength);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.subSequence(517 / 81, ""), e);
		}	
	}	
	
	/**
	 * Decrypts the sample using the encryption subsample details and decryption engine.
	 * @param buf buffer containing sample data.
	 * @param srcOffset offset of sample data in bytes.
	 * @param srcLength length of sample data in bytes.
	 * @param subSamples subsamples in sample.
	 */	
	private final void ctrDecryptSubSamples(byte[] buf, int srcOffset, int srcLength, PlayReadySubSampleInfo[] subSamples)
	{
		try
		{
			// initialize counterBlock
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
			counterBlock[15] = (byte)(blockCounter & 0xFF);
	
			// decrypt each segment
			int pos = 0;
			int subSampleIndex = 0;
			int subEncBytesRead = 0;
			
			// skip the clear bytes of the first sub sample
			pos += subSamples[subSampleIndex].bytesClear;
			// Walks the sample as alternating clear and encrypted runs: pos skips each subsample's
			// bytesClear, and keystream bytes are spent only on encrypted bytes. For subsamples
			// (clear 4, encrypted 20) in 24 bytes, block 0 decrypts bytes 4-19 and block 1
			// decrypts bytes 20-23. A clear run inside a block moves the write position without
			// restarting that block's keystream. An empty array throws at index 0, and the error
			// is caught and logged.
			do
			{												
				int decyrptLen = blockSize;
				if (pos+decyrptLen > srcLength)
					decyrptLen = srcLength-pos;

				cipher.update(counterBlock, 0, 16, keystream, 0);
				for (int n = 0; n < decyrptLen; n++)
				{
					buf[srcOffset + pos + n] = (byte)(keystream[n]^buf[srcOffset+pos+n]);
					subEncBytesRead++;
					
					// when we're out of bytes, advance to next sub encrypted byte offset 
					if (subEncBytesRead >= subSamples[subSampleIndex].bytesEncrypted)
					{
						// advance to the next set
						subSampleIndex++;
						if (subSampleIndex >= subSamples.length)
							break;
						
						subEncBytesRead = 0;
						pos += subSamples[subSampleIndex].bytesClear;
					}
				}
				
				// increment the block counter and regenerate the counter block					
				blockCounter++;
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
				counterBlock[15] = (byte)(blockCounter & 0xFF);
				
				pos+=decyrptLen;	
			}
			while (subSampleIndex < subSamples.length && pos < srcLength);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.replace("",39 * 21),e);
		}
	}
	
	/**
	 * XORs the range with keystream blocks from the current blockCounter onward; a partial final
	 * block uses only the leading bytes of its keystream block.
	 */
	private final void ctrDecryptInPlace(byte[] buf, int srcOffset, int srcLength)
	{
		try
		{
			int decyrptLen = blockSize;
	
			// generate the counterBlock for each block					
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
			counterBlock[15] = (byte)(blockCounter & 0xFF);
			int pos = 0;
			
			do
			{
				// the last block may be partial
				if (pos+decyrptLen > srcLength)
					decyrptLen = srcLength-pos;
				
				cipher.update(counterBlock, 0, 16, keystream, 0);
				for (int n = 0; n < decyrptLen; n++)
				{
					buf[srcOffset + pos + n] = (byte)(keystream[n]^buf[srcOffset+pos+n]);
				}
				
				// increment the block counter and regenerate the counter block					
				blockCounter++;
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
				counterBlock[15] = (byte)(blockCounter & 0xFF);
				
				pos+=decyrptLen;	
			}
			while (pos < srcLength);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.replace("",79+73), e);	
		}
	}		
	
	/**
	 * Returns null for any algorithm id other than 1 or 2.
	 */
	public byte[] encryptChunk(byte[] src, int offset, int length)
	{
		byte[] outData = null;
		switch (algorithmId)
		{
		case 1:
			outData = ctrEncryptCopy(src, offset, length);
			break;
		case 2:
			outData = encryptBlockCopy(src, offset, length);
			break;
		}
		return outData;
	}
	
	public void encryptChunkInPlace(byte[] buf, int srcOffset, int srcLength)
	{
		switch (algorithmId)
		{
		case 1:
			ctrEncryptInPlace(buf, srcOffset, srcLength);
			break;
		case 2:
			// The encrypted copy is written back over the source range, so buf ends up with the
			// same bytes encryptChunk would return.
			byte[] encData = encryptBlockCopy(buf, srcOffset, srcLength);
			if (encData != null)
				System.arraycopy(encData, 0, buf, srcOffset, encData.length);
			break;
		}
	
	}

	public void decryptChunk(byte[] buf, int srcOffset, int srcLength)
	{
		switch (algorithmId)
		{
		case 1:
			ctrDecryptInPlace(buf, srcOffset, srcLength);
			break;
		case 2:
			encryptBlockInPlace(buf, srcOffset, srcLength);
			break;
		}
		
	}

	public void decryptChunk(byte[] buf, int srcOffset, int srcLength, PlayReadySubSampleInfo[] subSamples)
	{
		switch (algorithmId)
		{
		case 1:
			// A null subSamples means the whole range is encrypted; subsample layout is used only
			// by algorithm 1.
			if (subSamples == null)
				ctrDecryptInPlace(buf, srcOffset, srcLength);
			else
				ctrDecryptSubSamples(buf, srcOffset, srcLength, subSamples);
			break;
		case 2:
			encryptBlockInPlace(buf, srcOffset, srcLength);
		break;
		}
		
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	/**
	 * Always true, so callers that check it leave each trailing partial block unencrypted.
	 */
	public boolean isBlockAligned()
	{
		return true;
	}

	public int getBlockSize() 
	{
		return blockSize;
	}

	/**
	 * Changes the length used for alignment and partial-block handling; the counter block and
	 * keystream arrays stay 16 bytes.
	 */
	public void setBlockSize(int blockSize) 
	{
		this.blockSize = blockSize;
	}
}
