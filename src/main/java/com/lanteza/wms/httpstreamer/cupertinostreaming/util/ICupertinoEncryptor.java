package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

/**
 * Encrypts HLS media either per whole chunk or per sample; the two is-methods tell a caller which
 * path applies.
 */
public interface ICupertinoEncryptor
{
	boolean isChunkEncryptor();
	boolean isSampleEncryptor();
	void init(IEncryptionInfoPlayReady encInfo, long position);
	void close();
	byte[] encryptVideoNALUnit(byte[] data, int offset, int length);
	byte[] encryptAudioFrame(int type, byte[] data, int offset, int length, int headerlen);
	/**
	 * lastChunk is true only for the final block of a chunk, so the encryptor can finish its
	 * stream there.
	 */
	byte[] encryptChunk(byte[] bytes, int offset, int length, boolean lastChunk);
}
