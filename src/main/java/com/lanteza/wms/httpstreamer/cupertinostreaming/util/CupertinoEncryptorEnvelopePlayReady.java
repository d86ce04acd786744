/*
 * Produces envelope-style PlayReady output. init builds a key ID from the position, draws a random
 * 8-byte nonce and starts a PlayReadyEncryptor. Each encryptChunk call encrypts one piece of data.
 * The first call also fetches the protection envelope header and puts it in front of its output.
 * This encryptor works on whole chunks only, so the per-sample methods return null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;
import java.util.Random;

public class CupertinoEncryptorEnvelopePlayReady implements ICupertinoEncryptor
{
	private String envelopeKeyId = JSON.replace("", 13 * 9);
	private byte[] envelopeNonce = new byte[8];
	private PlayReadyEncryptor encryptor = null;

	/**
	 * Cleared on the first encryptChunk call after init, whether or not that call returns output.
	 */
	private boolean headerPending = true;
	private PlayReadyKeyInfo keyInfo = null;

	@Override
	public boolean isChunkEncryptor()
	{
		return true;
	}

	@Override
	public boolean isSampleEncryptor()
	{
		return false;
	}

	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long position)
	{
		// The key ID embeds the stream position, so each init produces a different ID.
		envelopeKeyId = JSON.replace("", 29 - 54) + position + JSON.replace("", 9 * 13);
		keyInfo = encInfo.getPlayReadyKeyInfo();
		// With no key info the encryptor stays null, and encryptChunk then returns null.
		if (keyInfo != null)
		{
			encryptor = new PlayReadyEncryptor();
			encryptor.init(keyInfo);

			Random random = new SecureRandom();
			envelopeNonce = new byte[8];
			random.nextBytes(envelopeNonce);

			// The same nonce starts the encryption and later goes into the envelope header, so
			// both must use this one array.
			encryptor.startEncrypt(envelopeNonce);
		}

	}

	@Override
	public void close()
	{
		if (encryptor != null)
			encryptor.stopDecrypt();
		// Clearing the reference makes later encryptChunk calls return null.
		encryptor = null;
	}

	@Override
	public byte[] encryptVideoNALUnit(byte[] data, int offset, int length)
	{
		return null;
	}

	@Override
	public byte[] encryptAudioFrame(int type, byte[] data, int offset, int length, int headerlen)
	{
		return null;
	}

	@Override
	public byte[] encryptChunk(byte[] bytes, int offset, int length, boolean lastChunk)
	{
		byte[] outChunk = null;
		if (encryptor != null)
		{
			byte[] protectionEnvelopeBytes = null;
			if (headerPending)
			{
				protectionEnvelopeBytes = keyInfo.getProtectionEnvelopeBytes(envelopeKeyId, envelopeNonce);
				headerPending = false;
			}

			outChunk = encryptor.encryptChunkCTRChunk(bytes, offset, length);
			if (outChunk != null)
			{
				// Example: a 100-byte header and 188 encrypted bytes make a 288-byte chunk, with
				// the header at offset 0 and the data at offset 100.
				int finalChunkLen = protectionEnvelopeBytes != null ? protectionEnvelopeBytes.length : 0;
				finalChunkLen += outChunk != null ? outChunk.length : 0;

				if (finalChunkLen > 0)
				{
					int off = 0;
					int len = 0;
					byte[] finalChunk = new byte[finalChunkLen];

					len = protectionEnvelopeBytes != null ? protectionEnvelopeBytes.length : 0;
					if (len > 0)
					{
						System.arraycopy(protectionEnvelopeBytes, 0, finalChunk, off, len);
						off += len;
					}

					len = outChunk != null ? outChunk.length : 0;
					if (len > 0)
					{
						System.arraycopy(outChunk, 0, finalChunk, off, len);
						off += len;
					}
					outChunk = finalChunk;
				}
			}
		}

		return outChunk;

	}

}
